package com.sytatra.airserver.android.tv.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class InfoUtils
{
    /**
     * The package's versionName, or "" when the package can't be looked up.
     */
    public static String getAppVersion(Context context)
    {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * The Android system property, or null when it is unset or can't be read.
     */
    public static String getSystemProperty(String key)
    {
        try {
            String value = (String) Class.forName("android.os.SystemProperties")
                    .getMethod("get", String.class).invoke(null, key);
            return value == null || value.isEmpty() ? null : value;
        } catch (Throwable t) {
            return null;
        }
    }
}
