/*
 * Drives MainActivity through Robolectric's lifecycle and checks three effects: an error logged
 * through QLog keeps its thread prefix, the Hotspot singleton is registered as a receiver for
 * Wi-Fi Direct peer changes, and pausing the activity logs one Hotspot pause.
 */
package com.sytatra.airserver.android.tv.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.wifi.p2p.WifiP2pManager;

import com.sytatra.airserver.android.tv.service.Hotspot;
import com.sytatra.airserver.android.tv.utils.QLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startLoadsTheCoreAndSetsWifiDirectUpWithTheLifecycle() {
        // setup() runs onCreate, onStart and onResume in order, so QLog.setup and the Hotspot
        // setup and resume have all run before the checks below.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();

        // An error logged through the core keeps the thread prefix; android.util.Log's fallback drops it.
        QLog.e("MainActivityTest", "started");
        // The match is exact: the message must be the thread's name in brackets, one space, then
        // the text.
        assertTrue(ShadowLog.getLogsForTag("MainActivityTest").stream()
                .anyMatch(log -> log.msg.equals("[" + Thread.currentThread().getName() + "] started")));

        boolean hotspotListens = false;
        // Scans every receiver registered on the application; identity comparison picks Hotspot's
        // entry, and a later entry would overwrite an earlier result.
        for (ShadowApplication.Wrapper wrapper : shadowOf(controller.get().getApplication()).getRegisteredReceivers()) {
            if (wrapper.broadcastReceiver == Hotspot.instance()) {
                hotspotListens = wrapper.intentFilter.hasAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
            }
        }
        assertTrue(hotspotListens);

        // Only the pause step runs here, so exactly one line ending in "pause..." under the
        // Hotspot tag means onPause reached Hotspot once.
        controller.pause();
        assertEquals(1, ShadowLog.getLogsForTag("Hotspot").stream().filter(log -> log.msg.endsWith("pause...")).count());
    }
}
