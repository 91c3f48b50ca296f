/*
 * Checks how DisplayBridge turns the HDCP level that MediaDrm reports into a version string. A
 * MediaDrm shadow lets the test set the reported level. Without that shadow the DRM lookup fails,
 * and the version falls back to "1.0" with an error logged under CastDisplay.
 */
package com.sytatra.airserver.android.tv.cast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaDrm;

import com.sytatra.airserver.android.tv.utils.QLog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DisplayBridgeTest {

    /** A device with Widevine whose HDCP level the test chooses. */
    @Implements(MediaDrm.class)
    public static class WidevineDrm {
        /**
         * Static so the test can set it before each new DisplayBridge reads it.
         */
        static String hdcpLevel;

        @Implementation
        protected void native_setup(Object mediaDrm, byte[] uuid, String appPackageName) {
        }

        @Implementation
        protected String getPropertyString(String name) {
            // Only hdcpLevel is under the test's control; every other property returns a string
            // built from its name.
            return name.equals("hdcpLevel") ? hdcpLevel : "widevine-" + name;
        }
    }

    @Before
    public void loadCore() {
        QLog.setup(RuntimeEnvironment.getApplication());
    }

    @Test
    public void withoutWidevineTheHdcpVersionIsOnePointZero() {
        assertEquals("1.0", new DisplayBridge().getHdcpVersionString());
        assertTrue(ShadowLog.getLogsForTag("CastDisplay").stream().anyMatch(log -> log.msg.contains("Error looking up WideVine")));
    }

    @Test
    @Config(shadows = WidevineDrm.class)
    public void widevineHdcpLevelsAreMapped() {
        // Pairs of reported level and expected version: the 2.x levels keep their numbers,
        // "HDCP-1.x" becomes "1.4", and anything else, an unknown version included, becomes "1.0".
        String[][] levels = {{"HDCP-2.2", "2.2"}, {"HDCP-1.x", "1.4"}, {"HDCP-2.0", "2.0"}, {"HDCP-2.1", "2.1"},
                {"HDCP-2.3", "2.3"}, {"Unprotected", "1.0"}, {"Disconnected", "1.0"}, {"HDCP-9", "1.0"}};
        for (String[] level : levels) {
            WidevineDrm.hdcpLevel = level[0];
            // The reported level is the assertion message, so a failure names the level that was
            // mapped wrongly.
            assertEquals(level[0], level[1], new DisplayBridge().getHdcpVersionString());
        }
    }
}
