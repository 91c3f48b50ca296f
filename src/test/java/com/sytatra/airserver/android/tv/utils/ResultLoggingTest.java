/*
 * These tests check that BleAdvertiseCallback and SimpleLoggingWiFiP2pManagerActionListener log
 * each result with a readable name for its code. Known codes are expected to appear by their
 * constant name, and any other code by its number. Each test reads the lines back from ShadowLog
 * under the tag the class logs with, after stripping the thread prefix.
 */
package com.sytatra.airserver.android.tv.utils;

import static org.junit.Assert.assertEquals;

import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseSettings;
import android.net.wifi.p2p.WifiP2pManager;

import com.sytatra.airserver.android.tv.service.SimpleLoggingWiFiP2pManagerActionListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class ResultLoggingTest {

    @Before
    public void loadCore() {
        QLog.setup(RuntimeEnvironment.getApplication());
    }

    private static List<String> logged(String tag) {
        // QLog puts this "[thread name] " prefix before each message; it is removed so that the
        // asserts compare only the text.
        String prefix = "[" + Thread.currentThread().getName() + "] ";
        // replace drops every occurrence of the prefix, not only the leading one.
        return ShadowLog.getLogsForTag(tag).stream().map(log -> log.msg.replace(prefix, "")).collect(Collectors.toList());
    }

    @Test
    public void bleAdvertisingResultsAreLoggedByName() {
        BleAdvertiseCallback callback = new BleAdvertiseCallback();
        callback.onStartSuccess(new AdvertiseSettings.Builder().build());
        // 42 is not one of the named advertise failure codes, so it should take the numeric form
        // "BLE publish failed with code: 42".
        for (int code : new int[] {AdvertiseCallback.ADVERTISE_FAILED_ALREADY_STARTED, AdvertiseCallback.ADVERTISE_FAILED_DATA_TOO_LARGE,
                AdvertiseCallback.ADVERTISE_FAILED_FEATURE_UNSUPPORTED, AdvertiseCallback.ADVERTISE_FAILED_INTERNAL_ERROR,
                AdvertiseCallback.ADVERTISE_FAILED_TOO_MANY_ADVERTISERS, 42}) {
            callback.onStartFailure(code);
        }
        List<String> lines = logged("BleAdvertiseCallback");
        // The success line goes on to describe the settings, so only its start is checked.
        assertEquals(true, lines.get(0).startsWith("BLE onStartSuccess: "));
        assertEquals(List.of("BLE publish failed: ADVERTISE_FAILED_ALREADY_STARTED", "BLE publish failed: ADVERTISE_FAILED_DATA_TOO_LARGE",
                "BLE publish failed: ADVERTISE_FAILED_FEATURE_UNSUPPORTED", "BLE publish failed: ADVERTISE_FAILED_INTERNAL_ERROR",
                "BLE publish failed: ADVERTISE_FAILED_TOO_MANY_ADVERTISERS", "BLE publish failed with code: 42"), lines.subList(1, 7));
    }

    @Test
    public void p2pActionResultsAreLoggedByName() {
        SimpleLoggingWiFiP2pManagerActionListener listener = new SimpleLoggingWiFiP2pManagerActionListener("discoverPeers");
        listener.onSuccess();
        listener.onFailure(WifiP2pManager.BUSY);
        listener.onFailure(WifiP2pManager.NO_SERVICE_REQUESTS);
        listener.onFailure(WifiP2pManager.P2P_UNSUPPORTED);
        // 7 is not one of the named codes checked here, so it is expected as "p2p Unexpected error
        // (7)".
        listener.onFailure(7);
        // The whole list is compared, so the listener must log exactly one line per call under
        // this tag and nothing when it is constructed.
        assertEquals(List.of("discoverPeers completed successfully", "discoverPeers failed with error: BUSY",
                "discoverPeers failed with error: NO_SERVICE_REQUESTS", "discoverPeers failed with error: P2P_UNSUPPORTED",
                "discoverPeers failed with error: p2p Unexpected error (7)"), logged("P2pManagerListener"));
    }
}
