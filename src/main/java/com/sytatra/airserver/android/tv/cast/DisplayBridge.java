/*
 * Reports the HDCP version that the display link supports, for calls from WebView JavaScript.
 * getHdcpVersionString opens a Widevine MediaDrm session and reads its "hdcpLevel" property. It
 * logs the DRM vendor details, then maps the level through hdcpLevelStringToHdcpVersion to a
 * dotted version string. Every failure path returns "1.0": an unsupported scheme, a runtime error
 * or an unrecognised level.
 */
package com.sytatra.airserver.android.tv.cast;

import android.media.MediaDrm;
import android.media.UnsupportedSchemeException;
import android.os.Build;
import android.webkit.JavascriptInterface;

import com.sytatra.airserver.android.tv.utils.QLog;

import java.util.UUID;

public class DisplayBridge  {
    static final String TAG = "CastDisplay";
    // UUID for Widevine.
    public static final UUID WIDEVINE_UUID = UUID.fromString(
            "edef8ba9-79d6-4ace-a3c8-27dcd51d21ed");

    /**
     * Maps a MediaDrm HDCP level name to a version number by exact, case-sensitive comparison; for
     * example "HDCP-1.x" becomes "1.4", while "Disconnected", "Unprotected" and any unknown name
     * become "1.0".
     */
    private static String hdcpLevelStringToHdcpVersion(String hdcpLevel) {
        if (hdcpLevel.equals("Disconnected") || hdcpLevel.equals("Unprotected")) {
            return "1.0";
        } else if (hdcpLevel.equals("HDCP-1.x")) {
            return "1.4";
        } else if (hdcpLevel.equals("HDCP-2.0")) {
            return "2.0";
        } else if (hdcpLevel.equals("HDCP-2.1")) {
            return "2.1";
        } else if (hdcpLevel.equals("HDCP-2.2")) {
            return "2.2";
        } else if (hdcpLevel.equals("HDCP-2.3")) {
            return "2.3";
        } else {
            QLog.e(TAG,"Invalid hdcpLevel string: " + hdcpLevel);
            return "1.0";
        }
    }

    /**
     * Get HDCP version.
     */
    @JavascriptInterface
    public String getHdcpVersionString() {

        try {
            final MediaDrm widevine = new MediaDrm(WIDEVINE_UUID);
            try {
                final String hdcpLevel = widevine.getPropertyString("hdcpLevel");

                QLog.w(TAG, "MediaDrm: " + widevine.getPropertyString("vendor")
                        + ", " + widevine.getPropertyString("description")
                        + ", " + widevine.getPropertyString("version")
                        + ", algo: " + widevine.getPropertyString("algorithms")
                        + ", hdcpLevel: " + hdcpLevel);
                return hdcpLevelStringToHdcpVersion(hdcpLevel);
            } finally {
                // Close the MediaDrm object to reclaim its resources, also when a property read fails.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    widevine.close();
                } else {
                    widevine.release();
                }
            }
        } catch (UnsupportedSchemeException | RuntimeException e) {
            // Covers devices without Widevine and runtime errors from the property reads;
            // JavaScript then receives the lowest version, "1.0", rather than an exception.
            QLog.e(TAG, "Error looking up WideVine capabilities, returning HDCP_NONE", e);
            return "1.0";
        }
    }

}
