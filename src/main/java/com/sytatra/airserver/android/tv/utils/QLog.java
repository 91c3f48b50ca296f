/*
 * Routes app logging either to android.util.Log or, once setup has loaded the native library, to a
 * native logging function. setup must run first for native routing; until then, or if loading
 * fails, every message goes to android.util.Log. Each message is prefixed with its thread name,
 * has newlines flattened unless multi-line output is requested, and may carry a trimmed stack
 * trace.
 */
package com.sytatra.airserver.android.tv.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.sytatra.airserver.android.tv.activity.MainActivity;

public class QLog
{

    /**
     * Level codes passed to logThroughQt and to the fallback switch; any other value is logged as
     * an error.
     */
    private static final int DEBUG = 1;
    private static final int INFO = 2;
    private static final int WARNING = 3;
    private static final int ERROR = 4;

  /**
   * Set only by a successful library load in setup; while false, logMessage uses android.util.Log.
   */
  private static boolean foundQtLib = false;

  public static void setup(Context context)
  {
    PackageManager pm = context.getPackageManager();
    ActivityInfo ai;
    String lib_name = null;
    try {

      // The library name is read from the android.app.lib_name meta-data on MainActivity; without
      // meta-data nothing is loaded.
      ai = pm.getActivityInfo(new ComponentName(context, MainActivity.class), PackageManager.GET_META_DATA);
      Bundle b = ai.metaData;
      if (b != null) {
        lib_name = b.getString("android.app.lib_name");
        try
        {
          Log.i("QLog", "loading lib: " + lib_name);
          System.loadLibrary(lib_name);
            foundQtLib = true;
        }catch (UnsatisfiedLinkError e)
        {
            // fall back to ABI-suffixed library names
            for (String abi: Build.SUPPORTED_ABIS) {
                // Tries each supported ABI in the device's listed order, e.g. name_arm64-v8a,
                // stopping at the first that loads.
                String abiLibName = lib_name + "_" + abi;
                try {
                    Log.i("QLog", "loading lib: " + abiLibName);
                    System.loadLibrary(abiLibName);
                    foundQtLib = true;
                    break;
                }
                catch (UnsatisfiedLinkError _e)
                {
                    // Goes to android.util.Log, because foundQtLib is still false at this point.
                    QLog.w("Loader", abiLibName + " not found");
                }
            }
        }
      }
    } catch (PackageManager.NameNotFoundException e) {
      // If MainActivity is not found, the library stays unloaded and logging keeps using
      // android.util.Log.
      e.printStackTrace();
    }
  }


  public static void d(String tag, String message)
  {
      logMessage(DEBUG, tag, message, null, false);
  }

  public static void i(String tag, String message)
  {
      logMessage(INFO, tag, message, null, false);
  }

  /**
   * Newlines in the combined text are kept, unlike the single-line variants.
   */
  public static void i(String tag, String message, StringBuilder multLineMessage)
  {
    logMessage(INFO, tag, message + multLineMessage.toString(), null, true);
  }

  public static void w(String tag, String message)
  {
      logMessage(WARNING, tag, message, null, false);
  }

  public static void w(String tag, String message, StringBuilder multLineMessage)
  {
    logMessage(WARNING, tag, message + multLineMessage.toString(), null, true);
  }

  public static void e(String tag, String message)
  {
      logMessage(ERROR, tag, message, null, false);
  }

  public static void e(String tag, String message, Throwable t)
  {
      logMessage(ERROR, tag, message, t, false);
  }

  public static void logMessage(int level, String tag, String message, Throwable t, boolean allowMultiLine) {
      final String rawMessage = message;
      message = "[" + Thread.currentThread().getName() + "] "+ message;
      if (!allowMultiLine) {
          // For example "a\nb" logged on thread main becomes "[main] a, b".
          message = message.replaceAll("\n", ", ");
      }

      if(t != null) {
          String stackTrace = "";
          message += " " + t;
          if (t.getCause() != null)
              message += ", caused by: " + t.getCause();
          message += ", stackTrace: ";
          // Frames are collected up to and including the first whose class name contains the
          // literal, so deeper frames are dropped.
          for (StackTraceElement s : t.getStackTrace()) {
              stackTrace += s.toString() + "\n";
              if (s.getClassName().contains("airserver"))
                  break;
          }
          message += stackTrace;
      }

      if (foundQtLib) {
          logThroughQt(level, tag, message);
      } else {
          switch (level) {
              case DEBUG:
                  Log.d(tag, message);
                  break;
              case INFO:
                  Log.i(tag, message);
                  break;
              case WARNING:
                  Log.w(tag, message);
                  break;
              case ERROR:
              default:
                  // Logs rawMessage without the thread prefix or newline flattening and lets Log.e
                  // append the throwable itself; unknown levels land here too.
                  Log.e(tag, rawMessage, t);
                  break;
          }
      }
    }

  /**
   * Native sink used once foundQtLib is set; it receives the fully built message.
   */
  public static native void logThroughQt(int level, String tag, String message);

}
