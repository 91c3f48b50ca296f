/*
 * Checks that NetworkChangedReceiver turns network callbacks and Wi-Fi P2P broadcasts into
 * messages on the android.service.connectivity topic of AndroidMessageBus, and that
 * NetworkChangedListener reports to the core. A subscriber on the main looper records the what of
 * each message. start registers both the network callback and the broadcast receiver, and teardown
 * removes both.
 */
package com.sytatra.airserver.android.tv.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;
import android.os.Message;

import com.sytatra.airserver.android.tv.utils.AndroidMessageBus;
import com.sytatra.airserver.android.tv.utils.QLog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetwork;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NetworkChangedReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Integer> notices = new ArrayList<>();

    @Before
    public void loadCore() {
        QLog.setup(app);
    }

    @Test
    public void networkChangesReachTheConnectivityTopic() {
        AndroidMessageBus subscriber = new AndroidMessageBus("android.service.connectivity", Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                notices.add(msg.what);
            }
        };
        NetworkChangedReceiver receiver = new NetworkChangedReceiver(app);
        receiver.start();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The first registered callback is taken and driven by hand.
        ConnectivityManager.NetworkCallback callback = shadowOf(cm).getNetworkCallbacks().iterator().next();
        Network network = ShadowNetwork.newInstance(1);

        // A network becoming available posts nothing.
        callback.onAvailable(network);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(notices.isEmpty());

        // A lost network, changed link properties and a P2P state broadcast each post a message
        // with what 1.
        callback.onLost(network);
        callback.onLinkPropertiesChanged(network, new LinkProperties());
        app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(1, 1, 1), notices);

        // After teardown the P2P broadcast no longer reaches the topic, so the count stays at 3.
        receiver.teardown();
        assertTrue(shadowOf(cm).getNetworkCallbacks().isEmpty());
        app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, notices.size());
        // Closing the subscriber removes it from the topic, so later tests start without it.
        subscriber.close();
    }

    @Test
    public void theListenerReachesTheCore() {
        new NetworkChangedListener(42).networkChanged();
        assertTrue(ShadowLog.getLogsForTag("core").stream()
                .anyMatch(log -> log.msg.equals("NetworkChangedListener.onNetworkChanged()")));
    }
}
