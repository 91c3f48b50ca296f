/*
 * Turns connectivity changes into messages on a message bus. start registers a ConnectivityManager
 * callback and a broadcast receiver for Wi-Fi P2P device and state actions. Link-property changes,
 * network loss and any received broadcast each send a message with what = 1, without a payload.
 * teardown undoes both registrations and should follow start.
 */
package com.sytatra.airserver.android.tv.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;
import android.os.Message;

import com.sytatra.airserver.android.tv.utils.AndroidMessageBus;
import com.sytatra.airserver.android.tv.utils.QLog;

import java.util.Arrays;

public class NetworkChangedReceiver extends BroadcastReceiver {
    private static final String TAG = "NetworkChangedReceiver";
    private AndroidMessageBus mMessageBus = null;
    private ConnectivityManager.NetworkCallback mNetworkCallback = null;
    private Context mContext = null;
    private boolean mRegisteredReceiver = false;

    public NetworkChangedReceiver(final Context context) {
        mContext = context;
        // The bus is bound to the looper of the creating thread, or to the main looper if that
        // thread has none.
        Looper looper = Looper.myLooper();
        if (looper == null) {
            QLog.w(TAG, "myLooper is null - NetworkChangedReceiver should only be instantiated on an Android thread");
            looper = context.getMainLooper();
        }
        mMessageBus = new AndroidMessageBus("android.service.connectivity", looper);
    }

    public void start() {
        // setup listener for network changes
        mNetworkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                QLog.d(TAG, "new network available");
            }

            @Override
            public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
                QLog.d(TAG, "network capabilities changed");
            }

            @Override
            public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
                QLog.d(TAG, "onLinkPropertiesChanged, ifname: " + linkProperties.getInterfaceName() +
                        " addresses: " + Arrays.toString(linkProperties.getLinkAddresses().toArray()));
                onNetworkChanged();
            }

            @Override
            public void onLost(Network network) {
                QLog.d(TAG, "network lost");
                onNetworkChanged();
            }
        };
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Built without any customisation before being passed to registerNetworkCallback.
        NetworkRequest networkRequest = new NetworkRequest.Builder().build();
        cm.registerNetworkCallback(networkRequest, mNetworkCallback);

        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
        // Every intent received counts as a change, whatever its action.
        mContext.registerReceiver(this, intentFilter);
        // Records registration so teardown unregisters only once; unregisterReceiver throws
        // IllegalArgumentException for a receiver that is not registered.
        mRegisteredReceiver = true;
    }

    /**
     * Can be called more than once, because each step checks its field and then resets it.
     */
    public void teardown() {
        if (mNetworkCallback != null) {
            ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            cm.unregisterNetworkCallback(mNetworkCallback);
            mNetworkCallback = null;
        }
        if (mRegisteredReceiver && mContext != null) {
            mContext.unregisterReceiver(this);
            mRegisteredReceiver = false;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        onNetworkChanged();
    }

    private void onNetworkChanged() {
        Message msg = mMessageBus.obtainMessage();
        // 1 is the only code this class sends, and receivers get no further detail.
        msg.what = 1;
        mMessageBus.send(msg);
    }

}
