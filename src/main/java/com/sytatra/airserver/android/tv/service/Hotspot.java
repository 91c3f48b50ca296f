/*
 * Runs this device as a Wi-Fi Direct (P2P) Miracast sink and group owner, as one shared singleton.
 * System P2P broadcasts arrive in onReceive and are posted to a private hotspot thread, which is
 * also the looper of the P2P channel. The broadcast handlers, the channel callbacks and the static
 * entry points therefore change the shared state (connected sessions, search flag, retry counter,
 * SSID and passphrase) on that one thread. Group creation runs createGroup, then a
 * persistent-group query, then createGroupInternal, with timed retries when it fails. Miracast
 * listener callbacks are posted to a second thread. setup supplies the activity and system
 * services that getChannel and resume depend on, resume and pause come in pairs, and teardown ends
 * both threads.
 */
package com.sytatra.airserver.android.tv.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pWfdInfo;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import com.sytatra.airserver.android.tv.activity.MainActivity;
import com.sytatra.airserver.android.tv.utils.InfoUtils;
import com.sytatra.airserver.android.tv.utils.QLog;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * BroadcastReceiver for the P2P intents registered in resume. The private constructor means
 * instance() creates the only object, and every static entry point reaches it through instance().
 */
public class Hotspot extends BroadcastReceiver
{
    private static final String TAG = "Hotspot";

    /**
     * System services and the P2P channel, filled in by setup and getChannel. Each stays null
     * until then, or for good if the device lacks the service.
     */
    private WifiP2pManager mP2pManager = null;
    private MainActivity mMainActivity = null;
    private WifiP2pManager.Channel mChannel = null;
    private WifiManager mWifiManager = null;
    private ConnectivityManager mConnectivityManager = null;

    /**
     * Makes sure registerReceiver in resume and unregisterReceiver in teardown each run only once
     * per registration.
     */
    private boolean mRegisteredReceiver= false;

    /**
     * SSID and passphrase of the current group, set by updateGroupInfo and pushed to the hotspot
     * listener. Both are empty while no group is known.
     */
    private String mSsid = "";
    private String mPassphrase = "";

    /**
     * True when any peer in the last processed peer list was CONNECTED. A newly set hotspot
     * listener is sent this value.
     */
    private boolean mConnected = false;
    /**
     * Created lazily by the synchronized instance().
     */
    private static Hotspot sHotspot;
    /**
     * Maps each SSID seen to its passphrase. It is used only to log when a known SSID comes back
     * with a different passphrase.
     */
    private HashMap<String, String> mPassphraseMap = new HashMap<>();
    private HotspotListener mHotspotListener = null;
    private MiracastListener mMiracastListener = null;
    /**
     * Name saved by startMiracast. createGroupInternal builds the SSID from it, and
     * restartMiracast passes it back to startMiracast.
     */
    private String mMiracastDeviceName = null;
    /**
     * Runs state changes and is the looper of the P2P channel. mConnectThread carries the Miracast
     * listener callbacks, so that listener work runs apart from P2P handling. Both threads are
     * started in the constructor and quit in teardown.
     */
    private HandlerThread mHotspotThread = null;
    private HandlerThread mConnectThread = null;
    /**
     * When false, peer-list updates and setHotspotListenerInternal stop sending connection status
     * to the hotspot listener. updateGroupInfo still sends SSID and passphrase.
     */
    private boolean mShowConnectionStatus = true;
    /**
     * Sessions that were given ClientConnected, each a peer MAC read as a 48-bit number. While the
     * set is not empty, startListening does nothing. Any entry missing from a new peer list is
     * removed and reported with ClientDisconnected.
     */
    private HashSet<Long> mMiracastConnectedDevices = new HashSet<Long>();
    /**
     * Starts true, so the first persistent-group pass deletes existing groups and creates a fresh
     * one. It is cleared during that pass.
     */
    private boolean mRecreateP2pGroup = true;
    /**
     * Whether this device creates its own group. It becomes false after repeated create failures
     * while the station is on a 5GHz channel above 48. From then on createGroupInternal returns at
     * once, and outgoing connects use group owner intent 1 instead of 15.
     */
    private boolean mStartAsGO = true;
    /**
     * Whether the p2p listen or search runs. setup turns it off on devices whose vendor.bcm_wifi
     * property is bcm, and repeated GO failures turn it back on.
     */
    private boolean mSearchPeers = true;
    /**
     * Retry counter for group creation. It is -1 while P2P is disabled and 0 after a success or a
     * reset, and each failure raises it by one. Once it reaches 5, retries stop.
     */
    private int mP2pGroupStartCount = -1;
    /**
     * Our own P2P MAC, taken from THIS_DEVICE_CHANGED. It is cleared just before each createGroup
     * request. A create failure that arrives after it has been set again is ignored.
     */
    private String mMyAddress = "";
    /**
     * Last GO-ready message that was logged, so the same message is not logged twice in a row.
     */
    private String mGOStatus = "";
    /**
     * MAC of the peer we last sent connect to after it showed INVITED. It blocks repeat connects
     * to that peer until sessionCreated or sessionDestroyed clears it.
     */
    private String mInvitedAddress = "";
    /**
     * True only while our group is up with a known GO address. CONNECTED peers start a session
     * only when this is set.
     */
    private boolean mApActive = false;

    /**
     * Wi-Fi locks taken in resume and released and nulled in pause.
     */
    private WifiManager.WifiLock mWifiHighPerfLock = null;
    private WifiManager.WifiLock mWifiLowLatencyLock = null;

    /**
     * The 62 letters and digits used for the random part of the SSID.
     */
    final String allowedSSIDPassphraseChars =
            "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890";

    /**
     * Decides whether a CONNECTED peer is a Miracast source worth a session. The result is true
     * only when the peer has WFD info and either reports a session available, or has WFD enabled
     * with control port 0. Example: info present, session unavailable, enabled, port 0 gives true.
     * The same peer with port 7236 gives false.
     */
    private boolean shouldConnectToPeer(final WifiP2pDevice peer)
    {
        boolean retVal = false;

        if (peer == null) {
            return retVal;
        }

        boolean isValid  = false;
        boolean hasSinkSession = false;
        boolean isValidSinkControlPort = false;
        // API 30 and up expose WifiP2pWfdInfo publicly. Older releases read the wfdInfo field and
        // its methods by reflection.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (peer.getWfdInfo() != null) {
                isValid = true;
            }

            if (isValid) {
                hasSinkSession = peer.getWfdInfo().isSessionAvailable();
                if (peer.getWfdInfo().isEnabled() && peer.getWfdInfo().getControlPort() == 0) {
                    isValidSinkControlPort = true;
                }
            }
        }
        else {
            try {

                // getField finds only public fields, and setAccessible is applied to the methods
                // only.
                Field wfdInfoField = WifiP2pDevice.class.getField("wfdInfo");
                Object wfdInfo = wfdInfoField.get(peer);
                if (wfdInfo != null) {
                    isValid = true;

                    Method method = wfdInfo.getClass().getDeclaredMethod("isSessionAvailable");
                    method.setAccessible(true);
                    hasSinkSession = (Boolean) method.invoke(wfdInfo);

                    method = wfdInfo.getClass().getDeclaredMethod("isWfdEnabled");
                    method.setAccessible(true);
                    boolean isWfdEnabled = (Boolean) method.invoke(wfdInfo);

                    method = wfdInfo.getClass().getDeclaredMethod("getControlPort");
                    method.setAccessible(true);
                    boolean isControlPortValid = ((Integer) method.invoke(wfdInfo)) == 0;

                    if (isWfdEnabled && isControlPortValid) {
                        isValidSinkControlPort = true;
                    }
                }
            } catch (Throwable t) {
                QLog.e(TAG, "Exception while getting wfd info", t);
            }
        }
        if (isValid && (hasSinkSession || isValidSinkControlPort)) {
            retVal = true;
        }
        return retVal;

    }

    /**
     * Native method. It takes the SSID and returns the passphrase that createGroupInternal puts
     * into the group config.
     */
    public native static String generateEasyPassphrase(String ssid);


    /**
     * Handles one peer list. Miracast peers, meaning those with a primary device type while a
     * Miracast listener is set, are driven by status. INVITED starts a connect, CONNECTED starts a
     * session, and AVAILABLE, FAILED or UNAVAILABLE end a known session. The overall connected
     * flag goes to the hotspot listener, and sessions absent from the list are reported as
     * disconnected. An empty list therefore ends every known session.
     */
    private void processPeerListChanged(final Collection<WifiP2pDevice> peerList)
    {
        if (peerList == null) {
            return;
        }

        boolean connected = false;
        for (WifiP2pDevice peer : peerList) {

            // Peers without a device type also count toward the overall connected flag.
            boolean peerConnected = peer.status == WifiP2pDevice.CONNECTED;

            connected = connected || peerConnected;

            // Handle Miracast devices
            if (peer.primaryDeviceType != null && this.mMiracastListener != null) {

                // The MAC, without colons, is read as hex to form the session id. Example:
                // "02:00:00:00:00:01" becomes 0x020000000001 = 2199023255553. Six bytes always fit
                // in a long.
                final Long session = Long.parseLong(peer.deviceAddress.replace(":", ""), 16);

                // Only invited peers that support push-button setup are connected to.
                if (peer.status == WifiP2pDevice.INVITED && peer.wpsPbcSupported()) {

                    // If we didn't just connect with this peer
                    if (!peer.deviceAddress.equals(mInvitedAddress)) {

                        // Connect to this peer
                        mInvitedAddress = peer.deviceAddress;
                        WifiP2pConfig config = new WifiP2pConfig();
                        config.wps.setup = WpsInfo.PBC; // Push button connect method
                        // Group owner intent runs from 0 to 15. 15 asks to become the group owner,
                        // and 1 all but leaves that role to the peer, used once mStartAsGO was
                        // dropped.
                        config.groupOwnerIntent = mStartAsGO ? 15 : 1;
                        config.deviceAddress = peer.deviceAddress;

                        // Time to connect with this screen
                        QLog.i(TAG, "Connecting to Miracast peer: " + peer.deviceName
                                + ", mac: " + peer.deviceAddress
                                + ", isGO: " + peer.isGroupOwner()
                                + ", goIntent: " + config.groupOwnerIntent);

                        // ClientConnecting goes out before connect, on the connect thread.
                        new Handler(instance().mConnectThread.getLooper())
                                .post(() -> mMiracastListener.ClientConnecting(session,
                                        peer.deviceAddress,
                                        peer.deviceName));

                        // The result is only logged. The session itself starts later, when the
                        // peer shows up as CONNECTED or a connection-change broadcast reports the
                        // group.
                        mP2pManager.connect(getChannel(), config, new WifiP2pManager.ActionListener() {
                            @Override
                            public void onSuccess() {
                                QLog.i(TAG, "Connect successfully to peer: " + peer.deviceName);
                            }

                            @Override
                            public void onFailure(int reason) {

                                String errorString = SimpleLoggingWiFiP2pManagerActionListener.toWiFiP2pManagerErrorString(reason);
                                QLog.i(TAG, "Connect failed to peer: " + peer.deviceName + ", with error: " + errorString);
                            }
                        });
                    }
                } else if (peer.status == WifiP2pDevice.CONNECTED) {

                    // Sessions start only while our GO is active. The set check keeps repeated
                    // CONNECTED lists from starting one peer twice, and startMiracastSession gets
                    // no IP address here.
                    QLog.d(TAG, "CONNECTED: " + peer);
                    if (mApActive && shouldConnectToPeer(peer) && !mMiracastConnectedDevices.contains(session)) {
                        mMiracastConnectedDevices.add(session);
                        startMiracastSession(peer, session, null);
                    }
                } else if (peer.status == WifiP2pDevice.AVAILABLE ||
                        peer.status == WifiP2pDevice.FAILED ||
                        peer.status == WifiP2pDevice.UNAVAILABLE) {

                    // Leaving a known session frees the search guard in startListening, so
                    // searching resumes.
                    if (mMiracastConnectedDevices.contains(session)) {
                        QLog.d(TAG, "Removing client: " + peer.deviceName
                                + ", state: " + getP2pDeviceStatusAsString(peer.status)
                                + ": " + peer.deviceAddress
                                + " (" + session + ")");
                        mMiracastConnectedDevices.remove(session);
                        // The set is empty here only when this was the last session.
                        startListening("client available or failed or unavailable");
                    } else {
                        QLog.d(TAG, "Ignoring device: " + peer.deviceName
                                + ", state: " + getP2pDeviceStatusAsString(peer.status)
                                + ": " + peer.deviceAddress
                                + " (" + session + ")");
                    }
                }
            } else if (peerConnected) {
                // Peers without a device type are clients of the plain hotspot and are only
                // logged.
                QLog.i(TAG, "SoftAP client connected: " + peer);
            }
        }
        // Taken from every peer in the list, not only Miracast peers.
        mConnected = connected;

        if (mHotspotListener != null && mShowConnectionStatus) {
            mHotspotListener.setConnectionStatus(connected);
        }

        // Each session that dropped out of the list gets ClientDisconnected on the connect thread.
        // The set has already been trimmed by updateConnectedDevices.
        for (Long disconnected : updateConnectedDevices(mMiracastConnectedDevices, peerList)) {
            new Handler(instance().mConnectThread.getLooper())
                    .post(() -> mMiracastListener.ClientDisconnected(disconnected));
        }
    }

    /**
     * Keeps in connectedDevices only the sessions whose MAC is still in the new list, and returns
     * the ones removed. Example: set {A, B} with list [B, C] leaves {B} and returns {A}. An empty
     * list returns every session.
     */
    private HashSet<Long> updateConnectedDevices(HashSet<Long> connectedDevices, final Collection<WifiP2pDevice> newDeviceList) {
        // Iterate through previously connected devices. If they no longer appear in the new device list,
        // then they are disconnected
        HashSet<Long> stillConnectedDevices = new HashSet<>();
        HashSet<Long> disconnectedDevices = new HashSet<>();
        for (Long connectedDevice : connectedDevices) {
            boolean stillConnected = false;
            for (WifiP2pDevice newDevice : newDeviceList) {
                // Same MAC-to-number conversion as in processPeerListChanged, so ids compare
                // equal.
                Long newDeviceSession = Long.parseLong(newDevice.deviceAddress.replace(":", ""), 16);
                if (connectedDevice.equals(newDeviceSession)) {
                    stillConnected = true;
                    stillConnectedDevices.add(connectedDevice);
                    break;
                }
            }

            if (!stillConnected) {
                disconnectedDevices.add(connectedDevice);
            }
        }

        // The caller's set is changed in place, so mMiracastConnectedDevices itself shrinks.
        connectedDevices.clear();
        connectedDevices.addAll(stillConnectedDevices);
        return disconnectedDevices;
    }


    /**
     * Sorts a CONNECTION_CHANGED broadcast into four cases. In the first, no group exists at all,
     * so it is recreated. In the second our GO is ready. In the third we joined as a client and
     * the owner is the source. In the last, P2P disconnected. Broadcasts missing any of the three
     * extras, other than the full-disconnect shape, are only logged.
     */
    private void processP2pConnectionChanged(final WifiP2pInfo wifiP2pInfo,
                                             final NetworkInfo wifiNetworkInfo,
                                             final WifiP2pGroup wifiP2pGroupInfo) {
        // A disconnected network together with no formed group, no owner role, no GO address and
        // no group object means no group exists.
        if (wifiNetworkInfo != null
                && wifiNetworkInfo.getState() == NetworkInfo.State.DISCONNECTED
                && wifiP2pInfo != null
                && !wifiP2pInfo.groupFormed
                && !wifiP2pInfo.isGroupOwner
                && wifiP2pInfo.groupOwnerAddress == null
                && wifiP2pGroupInfo == null) {

            // Clears the shown SSID before asking for a new group. createGroupInternal does
            // nothing if mStartAsGO is false.
            updateGroupInfo(null);
            createGroupInternal();

        } else if (wifiP2pInfo != null && wifiNetworkInfo != null && wifiP2pGroupInfo != null) {
            // We are the group owner of a formed, connected group.
            if (wifiNetworkInfo.isConnected()
                    && wifiP2pInfo.groupFormed
                    && wifiP2pGroupInfo.isGroupOwner()) {

                String goStatus;
                // Group frequency needs API 29, so older releases leave the channel out of the
                // message.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    goStatus = "Miracast P2P GO ready: " + wifiP2pGroupInfo.getNetworkName()
                            + ", GO Address: " + wifiP2pInfo.groupOwnerAddress
                            + ", isGO: " + wifiP2pGroupInfo.isGroupOwner()
                            + ", channel: " + frequencyToChannel(wifiP2pGroupInfo.getFrequency());
                } else {
                    goStatus = "Miracast P2P GO ready: " + wifiP2pGroupInfo.getNetworkName()
                            + ", GO Address: " + wifiP2pInfo.groupOwnerAddress
                            + ", isGO: " + wifiP2pGroupInfo.isGroupOwner();
                }
                // Only log when the status changes
                if (!mGOStatus.equals(goStatus)) {
                    mGOStatus = goStatus;
                    QLog.i(TAG, goStatus);
                }

                // Sends the new SSID and passphrase to the hotspot listener.
                updateGroupInfo(wifiP2pGroupInfo);
                QLog.d(TAG, "networkInfo: " + wifiNetworkInfo);
                QLog.d(TAG, "p2pInfo: " + wifiP2pInfo);
                QLog.d(TAG, "p2pGroup: " + wifiP2pGroupInfo);

                // The AP counts as active only once the GO address is known
                this.mApActive = wifiP2pInfo.groupOwnerAddress != null;

                // Restart the p2p search
                startListening("local GO started by Android");

            } else if (wifiNetworkInfo.isConnected()) {

                QLog.d(TAG, "P2p status changed to Connected: " + wifiP2pGroupInfo.getNetworkName()
                        + ", GO Address: " + wifiP2pInfo.groupOwnerAddress);
                QLog.d(TAG, "p2pGroup: " + wifiP2pGroupInfo);

                // Peer connected to us
                if (wifiP2pInfo.groupFormed && !wifiP2pGroupInfo.isGroupOwner()) {
                    // The group owner is the Miracast source. Its IP, the GO address, goes to
                    // startMiracastSession, unlike the peer-list path, which passes null.
                    WifiP2pDevice peer = wifiP2pGroupInfo.getOwner();
                    Long session = Long.parseLong(peer.deviceAddress.replace(":", ""), 16);

                    if (!mMiracastConnectedDevices.contains(session)) {
                        mMiracastConnectedDevices.add(session);
                        // The set check keeps repeated broadcasts from starting the same session
                        // twice.
                        startMiracastSession(peer, session,
                                wifiP2pInfo.groupOwnerAddress != null ?
                                        wifiP2pInfo.groupOwnerAddress.getHostAddress() : null);
                    }
                } else {
                    startListening("connected and !GO");
                }

            } else {
                QLog.i(TAG, "p2p connection Disconnected");

                // Clearing this first stops the CONNECTED branch of processPeerListChanged from
                // starting new sessions.
                this.mApActive = false;
                // Passing an empty list ends every known session, posts ClientDisconnected for
                // each, and sets the connection status to false.
                processPeerListChanged(new ArrayList<WifiP2pDevice>());
            }
        } else {
            // Reached when any of the three extras is missing and the full-disconnect test did not
            // match.
            QLog.d(TAG, "Ignoring invalid android.net.wifi.p2p.CONNECTION_STATE_CHANGE networkInfo: " + wifiNetworkInfo);
            QLog.d(TAG, "p2pInfo: " + wifiP2pInfo);
            QLog.d(TAG, "p2pGroup: " + wifiP2pGroupInfo);
        }
    }

    /**
     * Runs on the main thread, so it only posts the work to the hotspot thread. There, each
     * broadcast is handled in order, alongside the channel callbacks that run on the same looper.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {

        // Always run state changes on the same thread
        new Handler(mHotspotThread.getLooper()).post(() -> {
            String action = intent.getAction();

            if(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {

                // A missing extra counts as disabled.
                int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, WifiP2pManager.WIFI_P2P_STATE_DISABLED);
                boolean isWifiP2pEnabled = (state == WifiP2pManager.WIFI_P2P_STATE_ENABLED);
                QLog.d(TAG, "Hotspot onReceive: " + intent.getAction() + ", p2p enabled: " + isWifiP2pEnabled);
                if(isWifiP2pEnabled) {

                    // Re-enabling P2P restarts Miracast after a delay, and the stop before the
                    // start resets the search flag state.
                    restartMiracast();
                    stopListening("restart");
                    startListening("p2p state enabled");

                } else {

                    // Setting -1 marks P2P as off. A create failure from this value lands on 0 and
                    // schedules no retry.
                    mP2pGroupStartCount = -1;
                }
            } else if(WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION.equals(action)) {

                int state = intent.getIntExtra(WifiP2pManager.EXTRA_DISCOVERY_STATE, WifiP2pManager.WIFI_P2P_DISCOVERY_STOPPED);
                boolean isWifiP2pDiscoveryStarted = (state == WifiP2pManager.WIFI_P2P_DISCOVERY_STARTED);
                QLog.d(TAG, "Hotspot onReceive: " + intent.getAction() + ", p2p discovering: " + isWifiP2pDiscoveryStarted);
            } else if(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {

                // A null list or null extra ends handling with nothing done.
                final WifiP2pDeviceList peers = intent.getParcelableExtra(WifiP2pManager.EXTRA_P2P_DEVICE_LIST);
                if (peers != null && peers.getDeviceList() != null) {

                    Collection<WifiP2pDevice> deviceList = peers.getDeviceList();
                    QLog.d(TAG, "Hotspot onReceive: " + intent.getAction() + ", total: " + deviceList.size() + ", deviceList: " + deviceList);


                    // Handler() inside the posted task binds to the hotspot thread looper. So the
                    // peer list is requested again after 1.5 s there, and an empty result still
                    // runs processPeerListChanged, which ends every known session.
                    if (deviceList.size() > 0) {

                        processPeerListChanged(deviceList);

                    } else {

                        // Empty list: query the peer list again after a short delay
                        new Handler().postDelayed(() ->
                                mP2pManager.requestPeers(getChannel(), wifiP2pDeviceList ->
                                        processPeerListChanged(wifiP2pDeviceList.getDeviceList())), 1500);
                    }
                }

            } else if(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {

                // Any of these can be null. processP2pConnectionChanged sorts out the
                // combinations.
                final NetworkInfo wifiNetworkInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
                final WifiP2pGroup wifiP2pGroupInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_GROUP);
                final WifiP2pInfo wifiP2pInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO);

                QLog.d(TAG, "Hotspot onReceive: " + intent.getAction()
                        + ", p2pInfo: " + wifiP2pInfo
                        + ", networkInfo: " + wifiNetworkInfo
                        + ", p2pGroup: " + wifiP2pGroupInfo);

                processP2pConnectionChanged(wifiP2pInfo, wifiNetworkInfo, wifiP2pGroupInfo);

            } else if(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {

                WifiP2pDevice selfDevice = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);

                // createGroupInternal checks this address when a create fails.
                mMyAddress = selfDevice.deviceAddress;
                QLog.d(TAG, "Hotspot onReceive: " + intent.getAction() + ", " + getP2pDeviceStatusAsString(selfDevice.status)+ ": " + selfDevice);

            } else {
                QLog.d(TAG, "Hotspot onReceive: " + intent.getAction());
            }
        });
    }

    /**
     * Turns a peer status into its name for logs. UNAVAILABLE and any unknown value both give
     * "UNAVAILABLE".
     */
    private static String getP2pDeviceStatusAsString(int p2pStatus) {

        String retVal = "UNAVAILABLE";
        switch (p2pStatus) {

            case WifiP2pDevice.CONNECTED:
                retVal = "CONNECTED";
                break;
            case WifiP2pDevice.INVITED:
                retVal = "INVITED";
                break;
            case WifiP2pDevice.FAILED:
                retVal = "FAILED";
                break;
            case WifiP2pDevice.AVAILABLE:
                retVal = "AVAILABLE";
                break;
            case WifiP2pDevice.UNAVAILABLE:
            default:
                retVal = "UNAVAILABLE";
                break;
        }
        return retVal;
    }

    /**
     * Tells the Miracast listener about a new source. The control port comes from the peer's WFD
     * info, falling back to 7236 when absent or zero. address is the source IP when known and null
     * otherwise. Both calls are posted to the connect thread, so ClientConnecting always arrives
     * before ClientConnected.
     */
    private void startMiracastSession(WifiP2pDevice peer, final Long session, String address) {

        new Handler(instance().mConnectThread.getLooper())
                .post(() -> this.mMiracastListener.ClientConnecting(session, peer.deviceAddress, peer.deviceName));

        // Try to get the Miracast Sink port
        int port = 0;
        // API 30 and up read the port through the public getter. Older releases use reflection,
        // and a failure there leaves port at 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {

            WifiP2pWfdInfo wfdInfo = peer.getWfdInfo();
            if (wfdInfo != null) {
                port = wfdInfo.getControlPort();
            }
        } else {

            try {

                Field wfdInfoField = WifiP2pDevice.class.getField("wfdInfo");
                Object wfdInfo = wfdInfoField.get(peer);

                if (wfdInfo != null) {
                    // have wfdInfo, call the getControlPort method on it
                    Method getControlPortMethod = wfdInfo.getClass().getDeclaredMethod("getControlPort");
                    getControlPortMethod.setAccessible(true);
                    port = (Integer) getControlPortMethod.invoke(wfdInfo);
                }
            } catch (Throwable t) {

                QLog.e(TAG, "Throwable in getting wfdInfo", t);
            }
        }
        if (port == 0) {
            // No port specified, just default to 7236
            port = 7236;
        }
        // The lambda below needs an effectively final copy of port.
        final int finalPort = port;

        new Handler(instance().mConnectThread.getLooper())
                .post(() -> {
                    QLog.i(TAG, "startMiracastSession for device: " + peer.deviceName
                            + ", mac: " + peer.deviceAddress
                            + ", session: " + session
                            + ", address: " + address + "] port: " + finalPort);

                    this.mMiracastListener.ClientConnected(session,
                            address,
                            finalPort,
                            peer.deviceAddress,
                            peer.deviceName);
                });
    }

    /**
     * Sends SSID, passphrase and connection status to the listener, but only while
     * mShowConnectionStatus is true. Passing null first sends the current values to the old
     * listener, then clears it. A new listener replaces the old one before the values are sent.
     */
    private void setHotspotListenerInternal(HotspotListener listener)
    {
        // A null argument leaves the old listener in place so the block below still reaches it.
        if(listener!= null)
            mHotspotListener = listener;

        if(mHotspotListener!= null && mShowConnectionStatus) {
            mHotspotListener.setSsid(mSsid);
            mHotspotListener.setPassphrase(mPassphrase);

            // A known SSID coming back with a different passphrase is only logged.
            if(mPassphraseMap.containsKey(mSsid)) {
                if(!mPassphrase.equals(mPassphraseMap.get(mSsid)))
                    QLog.e(TAG, "passphrase changed for an existing ssid! " + mSsid);
            }

            if(mSsid != null &&
                    !mSsid.isEmpty() &&
                    mPassphrase != null &&
                    !mPassphrase.isEmpty()) {
                QLog.i(TAG, "SSID: " + mSsid);
            }

            // Records the pair for the next check. An empty SSID is stored as well.
            mPassphraseMap.put(mSsid, mPassphrase);
            mHotspotListener.setSsid(mSsid);
            mHotspotListener.setPassphrase(mPassphrase);
            mHotspotListener.setConnectionStatus(mConnected);
        }

        // Runs in every case, so a null argument removes the listener at this point.
        mHotspotListener = listener;
    }

    /**
     * Takes effect on the next peer-list update or listener change. Nothing is sent right away.
     */
    public void setShowConnectionStatus(boolean showStatus)
    {
        this.mShowConnectionStatus = showStatus;
    }

    /**
     * Only the field is set. setMiracastListener wraps this with the start and stop steps.
     */
    public void setMiracastListenerInternal(MiracastListener listener)
    {
        mMiracastListener = listener;
    }

    /**
     * Creates the channel once, bound to the hotspot thread looper, so every P2P callback runs
     * there. It returns null until setup has set the activity and the P2P manager.
     */
    private WifiP2pManager.Channel getChannel()
    {
        if (mMainActivity != null && mHotspotThread != null && mP2pManager != null) {
            if (mChannel == null) {
                // After the disconnect callback only a log is written. mChannel keeps the old
                // channel.
                mChannel = mP2pManager.initialize(mMainActivity,
                        mHotspotThread.getLooper(),
                        () -> QLog.d(TAG, "mChannel disconnected"));
            }
            return mChannel;
        } else {
            return null;
        }
    }

    /**
     * Run before resume. It stores the activity and fetches the P2P, Wi-Fi and connectivity
     * services once, and keeps those already set on repeat calls. It stops early if P2P or Wi-Fi
     * is missing, leaving the later services null.
     */
    public void setup(MainActivity context)
    {
        mMainActivity = context;

        // The vendor property decides peer search before any service is fetched.
        String bcmWifi = InfoUtils.getSystemProperty("vendor.bcm_wifi");
        if ( bcmWifi != null && bcmWifi.equalsIgnoreCase("bcm")) {

            // This device has a BCM chipset, disable peer search
            mSearchPeers = false;
        }

        if (mP2pManager == null) {
            mP2pManager = (WifiP2pManager) context.getSystemService(Context.WIFI_P2P_SERVICE);
        }

        // If we still have no p2pManager, then we are done here
        if (mP2pManager == null) {
            QLog.w(TAG, "WIFI_P2P_SERVICE missing from device!");
            return;
        }

        if (mWifiManager == null) {
            mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        }

        // If we still have no mWifiManager, then we are done here
        if (mWifiManager == null) {
            QLog.w(TAG, "WIFI_SERVICE missing from device!");
            return;
        }

        // getStationFrequency needs this service. It is fetched only when both Wi-Fi services
        // exist.
        if ( mConnectivityManager == null ) {
            // CONNECTIVITY_SERVICE
            mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        }
    }

    /**
     * Unregisters the broadcast receiver and quits both handler threads. Posts made after this
     * are not run.
     */
    public void teardown(Context context)
    {
        // Unregistering only when registered avoids the exception an unknown receiver would raise.
        if (mRegisteredReceiver) {
            context.unregisterReceiver(this);
            mRegisteredReceiver = false;
        }

        // Stop threads
        mHotspotThread.quit();
        // The threads belong to the singleton and are started only in the constructor. So after
        // teardown, this object's posts and channel callbacks no longer run.
        mConnectThread.quit();
    }

    /**
     * Undoes resume. It releases and nulls both Wi-Fi locks and stops the P2P search. The receiver
     * stays registered until teardown.
     */
    public void pause(Context context)
    {
        QLog.d(TAG, "pause...");

        if (mWifiHighPerfLock != null) {
            mWifiHighPerfLock.release();
            mWifiHighPerfLock = null;
        }

        if (mWifiLowLatencyLock != null) {
            mWifiLowLatencyLock.release();
            mWifiLowLatencyLock = null;
        }

        stopListening("pause");
    }

    /**
     * Asks Wi-Fi to turn on, except when the manufacturer is cvt or setup found no WifiManager.
     * Any error from the call is logged and swallowed.
     */
    private void turnOnWifiIfNeeded()
    {
        if (Build.MANUFACTURER.equalsIgnoreCase("cvt")) {
            // Don't do anything for CVT devices
            return;
        }

        if (mWifiManager != null) {

            try {

                QLog.i(TAG, "Enabling Wi-Fi...");
                // Newer Android releases may refuse this for apps, and the catch covers a thrown
                // refusal.
                mWifiManager.setWifiEnabled(true);

            } catch (Throwable t) {

                QLog.e(TAG, "Enabling Wi-Fi failed", t);
            }
        }
    }

    /**
     * Turns Wi-Fi on, registers for the five P2P broadcasts once, and takes the Wi-Fi locks that
     * pause releases.
     */
    public void resume(Context context)
    {
        QLog.d(TAG, "resume...");

        // Be sure we are enabled
        turnOnWifiIfNeeded();

        // The flag keeps a second resume from registering the receiver twice.
        if (!mRegisteredReceiver) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
            intentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
            intentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
            intentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
            intentFilter.addAction(WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION);
            context.registerReceiver(this, intentFilter);
            mRegisteredReceiver = true;
        }

        // Setup the Wi-Fi lock for better performance
        try {

            // Any failure here, including a missing WifiManager, is logged by the catch and resume
            // carries on without the locks.
            mWifiHighPerfLock = mWifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "Hotspot");
            mWifiHighPerfLock.acquire();

            // The low-latency lock mode exists only from API 29.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

                mWifiLowLatencyLock = mWifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_LOW_LATENCY, "Hotspot");
                mWifiLowLatencyLock.acquire();
            }
        } catch (Throwable t) {

            QLog.e(TAG, "Error getting low latency locks", t);
        }
    }

    /**
     * Called when P2P becomes enabled. After 1 s it posts to the hotspot thread a call to
     * startMiracast with the saved name, resets the retry counter, and forces a full group
     * rebuild. If five or more failed starts were already counted, it also posts a plain rebuild
     * at once.
     */
    public void restartMiracast() {

        turnOnWifiIfNeeded();

        // Start Miracast if its enabled
        try {

            // Without a Miracast listener the delayed restart is skipped, though the counter check
            // below still runs.
            if (mMiracastListener != null) {

                // Restart Miracast after a one second delay
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        QLog.i(TAG, "Restarting Miracast...");

                        // Time to define our Miracast P2P group
                        new Handler(mHotspotThread.getLooper()).post(() -> {
                            // The Timer thread posts back to the hotspot thread, so this work runs
                            // in order with broadcast handling.
                            startMiracast(mMiracastDeviceName);
                            // Resetting to 0 lets create failures retry again even if P2P had been
                            // marked off with -1.
                            mP2pGroupStartCount = 0;
                            createGroup(true);
                        });
                    }
                }, 1000);
            }
        } catch (Throwable t) {

            QLog.e(TAG, "WifiManager::setWifiEnabled failed", t);
        }

        // Run a P2P group restart, if we have failed starting it in the past.
        if (mP2pGroupStartCount > 5) {
            mP2pGroupStartCount = 0; // reset to retry again
            QLog.i(TAG, "Restarting group...");
            // This check runs at once, before the delayed task above resets the counter.
            new Handler(mHotspotThread.getLooper()).post(() -> createGroup(false));
        }
    }

    /**
     * Builds len characters drawn uniformly from the 62-character set. Two characters give 62 × 62
     * = 3844 possible values.
     */
    private String getRandomChars(int len) {
        StringBuilder randomBuffer = new StringBuilder(len);
        for (int i = 0; i < len; ++i) {
            randomBuffer.append(allowedSSIDPassphraseChars.charAt(randomiser.nextInt(allowedSSIDPassphraseChars.length())));
        }
        return randomBuffer.toString();
    }

    /**
     * Maps a frequency in MHz to its Wi-Fi channel number, and returns 0 for 0 or for frequencies
     * outside the known bands.
     */
    private static int frequencyToChannel(int freq) {
        if (freq == 0) {
            return 0;
        }
        // Channel 14 is the one 2.4GHz channel off the 5 MHz grid.
        if (freq == 2484) {
            return 14;
        }
        // Example: 2437 → (2437 − 2407) / 5 = 6, and 2412 → 1.
        if (freq < 2484) {
            return (freq - 2407) / 5;
        }
        // Example: 4920 → (4920 − 4000) / 5 = 184.
        if (freq >= 4910 && freq <= 4980) {
            return (freq - 4000) / 5;
        }
        // Example: 5180 → 36 and 5240 → 48, the upper limit createGroupInternal treats as a low
        // 5GHz channel.
        if (freq < 5925) {
            return (freq - 5000) / 5;
        }
        // 5935 is a single 6GHz channel off the regular grid.
        if (freq == 5935) {
            return 2;
        }
        // Example: 5955 → (5955 − 5950) / 5 = 1.
        if (freq <= 45000) {
            return (freq - 5950) / 5;
        }
        // Example: 60480 → (60480 − 56160) / 2160 = 2.
        if (freq >= 58320 && freq <= 70200) {
            return (freq - 56160) / 2160;
        }
        return 0;
    }

    /**
     * Gives a band constant a log label. An unknown value is printed as its number.
     */
    private String parseBand(int band) {
        switch (band) {
            case WifiP2pConfig.GROUP_OWNER_BAND_AUTO:
                return "auto";
            case WifiP2pConfig.GROUP_OWNER_BAND_2GHZ:
                return "2.4GHz";
            case WifiP2pConfig.GROUP_OWNER_BAND_5GHZ:
                return "5GHz";
            default:
                return "" + band;
        }
    }

    /**
     * Asks the system to create our P2P group, as long as a P2P manager exists and mStartAsGO is
     * true. On API 29 and up it builds a persistent config with its own SSID, passphrase and band.
     * Older releases send the hidden CREATE_GROUP message by reflection. Any error in either path
     * falls back to the plain createGroup. All paths report to createCallback, which handles
     * success, counted retries and the fallbacks after five failures.
     */
    private void createGroupInternal()
    {
        if(mP2pManager == null)
            return;

        if (!mStartAsGO) {
            // Don't create a group
            return;
        }

        // Clear name until we get an update with the new name
        updateGroupInfo(null);

        // Runs on the channel looper, that is, the hotspot thread.
        WifiP2pManager.ActionListener createCallback = new WifiP2pManager.ActionListener()
        {
            @Override
            public void onSuccess()
            {
                QLog.i(TAG, "createGroup succeeded");
                // A success resets the retry counter, so later failures again get five tries.
                mP2pGroupStartCount = 0;

                // Give Android a moment to update the group info
                try {
                    // The sleep blocks the hotspot thread for 100 ms, holding back other
                    // broadcasts and callbacks.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }

                // A group may not be reported yet right after creation. A null answer is asked for
                // once more 500 ms later, and a null from that second query is dropped.
                mP2pManager.requestGroupInfo(getChannel(), p2pGroup -> {
                    if (p2pGroup == null) {
                        new Handler().postDelayed(() ->
                                        mP2pManager.requestGroupInfo(mChannel, p2pGroup2 -> {
                                            if (p2pGroup2 != null) {
                                                updateGroupInfo(p2pGroup2);
                                            }
                                        }),
                                500);
                    } else {
                        updateGroupInfo(p2pGroup);
                    }
                });
            }

            @Override
            public void onFailure(int reason) {
                // Failures that arrive after THIS_DEVICE_CHANGED set our address again are
                // ignored. The counter and retry are then left untouched.
                if (mMyAddress != null && !mMyAddress.isEmpty()) return;

                String errorString = SimpleLoggingWiFiP2pManagerActionListener.toWiFiP2pManagerErrorString(reason);

                QLog.e(TAG, "createGroup failed with error: " + errorString);

                // Failed to create group
                updateGroupInfo(null);

                // See if we have failed too many times
                if (++mP2pGroupStartCount >= 5) {

                    // Reached on the fifth failure counted from 0: failures one to four raise the
                    // counter to 1 through 4, each with a retry, and the fifth reaches 5 and stops
                    // retrying.
                    int frequency = getStationFrequency();
                    // Above 5240 MHz, channel 48, the station sits on an upper 5GHz channel.
                    // Example: 5745 MHz is channel 149 and takes this branch.
                    if ( frequency > 5240) {
                        QLog.e(TAG, "createGroup failed as this device is connected to a network " +
                                "that uses upper 5GHz channels. Consider connecting to a 2.4GHz network or a 5GHz network configured to use channel 36-48.");
                        mMainActivity.showToastVeryLong("Error starting Miracast as this device is connected to " +
                                "a network that uses upper 5GHz channels. Consider connecting to a 2.4GHz network or a 5GHz network configured to use channel 36-48.");

                        // Gives up on being group owner. From here on peers are invited to form
                        // the group instead, with the search restarted to find them.
                        mStartAsGO = false;
                        stopListening("restart on failure");
                        startListening("starting after failure");
                    } else {
                        QLog.e(TAG, "createGroup failed more than 5 times. Consider restarting the screen to fix this issue.");
                        mMainActivity.showToastVeryLong("Error starting Miracast:\nConsider restarting the screen to fix this issue.");
                    }

                    // With search off, a failed GO would leave no way to find peers, so search is
                    // turned on and restarted.
                    if(!mSearchPeers) {

                        QLog.w(TAG, "GO failed to start, falling back to using p2p_find...");
                        mSearchPeers = true;
                        stopListening("restart on failure");
                        startListening("starting after failure");
                    }
                    return;
                }

                // A count of 0 here means it was -1, with P2P marked off, before this failure, so
                // no retry is scheduled.
                if (mP2pGroupStartCount != 0) {
                    // Try to restart again in 5 seconds
                    new Timer().schedule(new TimerTask()
                    {
                        @Override
                        public void run()
                        {
                            // Log this for troubleshooting
                            if (mP2pGroupStartCount != -1) {

                                QLog.i(TAG, "Restarting group...");
                            }
                            // The Timer thread hands the retry back to the hotspot thread after 5
                            // s. createGroup(false) keeps the last persistent group unless
                            // mRecreateP2pGroup is set.
                            new Handler(mHotspotThread.getLooper()).post(() -> {
                                createGroup(false);
                            });

                        }
                    }, 5000);
                }
            }
        };

        // try to use the newer API first
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

            try {
                // Without a saved Miracast name, the device model is used.
                String deviceName = mMiracastDeviceName;
                if (deviceName == null) {
                    deviceName = Build.MODEL;
                }

                // The SSID takes the form "DIRECT-" plus two random characters, "-", and the
                // device name: 32 characters at most, as WifiP2pConfig.Builder.setNetworkName requires.
                if (deviceName.length() > 22) {
                    // Limit the device name to 22 characters for the SSID
                    deviceName = deviceName.substring(0, 22);
                }

                // Example: random "aZ" and name "Living Room TV" give "DIRECT-aZ-Living Room TV",
                // 24 characters.
                String randomStr = getRandomChars(2);
                String ssid = "DIRECT-" + randomStr + "-" + deviceName;
                String passphrase = generateEasyPassphrase(ssid);

                // The defaults are used only when the station frequency is not 0 or an upper 5GHz
                // channel, which leaves no such case. Each branch below replaces band, and
                // frequency too where needed.
                int frequency = 0;
                int band = WifiP2pConfig.GROUP_OWNER_BAND_5GHZ;
                int goIntent = 15;
                int stationFrequency = getStationFrequency();

                // Follow the station frequency unless it is on an upper 5GHz channel
                if (stationFrequency > 0 && stationFrequency <= 5240) {
                    // Station on 2.4GHz or channels 36–48: the group runs on the station's own
                    // frequency. Example: a station at 2437 gives frequency 2437, channel 6.
                    band = WifiP2pConfig.GROUP_OWNER_BAND_AUTO;
                    frequency = stationFrequency;
                } else if (stationFrequency == 0) {
                    // With no Wi-Fi station, the group goes to 2.4GHz.
                    band = WifiP2pConfig.GROUP_OWNER_BAND_2GHZ;
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        // On API 31 and up, the 2.4GHz band is chosen only when supported,
                        // otherwise the 5GHz default stays.
                        if (mWifiManager.is24GHzBandSupported())
                            band = WifiP2pConfig.GROUP_OWNER_BAND_2GHZ;
                    } else {
                        band = WifiP2pConfig.GROUP_OWNER_BAND_2GHZ;
                    }

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        if (mWifiManager.isStaApConcurrencySupported()) {
                            QLog.w(TAG, "Station connected to upper 5GHz channel "
                                    + frequencyToChannel(stationFrequency)
                                    + "; expect bad performance due to channel multiplexing");
                        } else {
                            QLog.w(TAG, "Station connected to upper 5GHz channel "
                                    + frequencyToChannel(stationFrequency)
                                    + " while DBS is not supported; expect bad performance" +
                                    " due to channel multiplexing");
                        }
                    } else {
                        QLog.w(TAG, "Station connected to upper 5GHz channel "
                                + frequencyToChannel(stationFrequency)
                                + " while DBS is not supported; expect bad performance" +
                                " due to channel multiplexing");
                    }
                    // Intent 0, the lowest group owner intent, is used only for the upper 5GHz
                    // case.
                    goIntent = 0;
                }

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mMainActivity);
                // A non-zero goFrequency preference overrides the choice above, with band auto. A
                // value that is not a number throws NumberFormatException, which the catch below
                // turns into the plain createGroup.
                int forcedGroupFrequency = Integer.parseInt(prefs.getString("goFrequency", "0"));
                if (forcedGroupFrequency != 0) {
                    band = WifiP2pConfig.GROUP_OWNER_BAND_AUTO;
                    frequency = forcedGroupFrequency;
                }

                // A station frequency of 0 means no station, so the station fields are left out of
                // the log.
                if (stationFrequency > 0) {

                    String staApConcurrency = "unknown";
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        staApConcurrency = mWifiManager.isStaApConcurrencySupported() + "";
                    }
                    QLog.i(TAG, "Starting Miracast P2P GO with SSID: " + ssid
                            + ", band: " + parseBand(band)
                            + ", channel: " + frequencyToChannel(frequency)
                            + ", station channel: " + frequencyToChannel(stationFrequency)
                            + ", AP + station concurrency supported: " + staApConcurrency
                            + ", goIntent: " + goIntent + "...");
                } else {

                    QLog.i(TAG, "Starting Miracast P2P GO with SSID: " + ssid
                            + ", band: " + parseBand(band)
                            + ", channel: " + frequencyToChannel(frequency)
                            + ", goIntent: " + goIntent + "...");
                }
                    // Persistent mode keeps the group stored on the device, which is what the
                    // persistent-group pass in createGroup later deletes or keeps.
                    WifiP2pConfig p2pConfig = new WifiP2pConfig.Builder()
                            .enablePersistentMode(true)
                            .setGroupOperatingFrequency(frequency)
                            .setGroupOperatingBand(band)
                            .setNetworkName(ssid)
                            .setPassphrase(passphrase)
                            .build();

                    if (ssid != null &&
                            !ssid.isEmpty() &&
                            passphrase != null &&
                            !passphrase.isEmpty()) {
                        QLog.d(TAG, "SSID: " + ssid);
                    }

                    // The WPS method and group owner intent are set on the built config, outside
                    // the builder.
                    p2pConfig.wps.setup = WpsInfo.PBC;      // Push button connect method
                    p2pConfig.groupOwnerIntent = goIntent;
                    // Cleared just before the request, so only an address reported after it makes
                    // createCallback ignore a failure.
                    mMyAddress = "";
                    mP2pManager.createGroup(getChannel(), p2pConfig, createCallback);
            } catch (Exception e) {
                // The fallback creates a group with system defaults, without our SSID, passphrase
                // or band.
                QLog.e(TAG, "error creating p2pConfig", e);
                mMyAddress = "";
                mP2pManager.createGroup(getChannel(), createCallback);
            }

        } else {

            try {

                // Try and use a hidden API first
                QLog.i(TAG, "Starting Miracast P2P GO...");
                // Reads the hidden message code and the channel's internal async channel.
                // putListener registers createCallback under a key, and the key travels with the
                // message so the result reaches createCallback.
                Field createGroupField = WifiP2pManager.class.getDeclaredField("CREATE_GROUP");
                createGroupField.setAccessible(true);
                int CREATE_GROUP = (Integer) createGroupField.get(mP2pManager);
                Field asyncChannelField = WifiP2pManager.Channel.class.getDeclaredField("mAsyncChannel");
                asyncChannelField.setAccessible(true);
                Object asyncChannel = asyncChannelField.get(getChannel());
                Method putListenerMethod = WifiP2pManager.Channel.class.getDeclaredMethod("putListener", Object.class);
                putListenerMethod.setAccessible(true);
                int key = (Integer) putListenerMethod.invoke(this.getChannel(), createCallback);
                Method sendMessageMethod = asyncChannel.getClass().getDeclaredMethod("sendMessage", int.class, int.class, int.class);
                sendMessageMethod.setAccessible(true);
                mMyAddress = "";
                // The second argument depends only on whether a Miracast listener is set.
                sendMessageMethod.invoke(asyncChannel, CREATE_GROUP, mMiracastListener != null ? -2 : -1, key);

            } catch (Throwable t) {

                // Any reflection failure falls back to the public createGroup with the same
                // callback.
                QLog.e(TAG, "createGroup failed, using regular...", t);

                mMyAddress = "";
                mP2pManager.createGroup(getChannel(), createCallback);
            }
        }
    }

    /**
     * Sets SSID and passphrase from a group, or clears both when null, and sends them to the
     * hotspot listener whether or not mShowConnectionStatus is set.
     */
    private void updateGroupInfo(WifiP2pGroup groupInfo)
    {
        if(groupInfo == null) {
            mSsid = "";
            mPassphrase = "";
        } else {
            mSsid = groupInfo.getNetworkName();
            mPassphrase = groupInfo.getPassphrase();
            // A group can report no passphrase. It becomes empty, so listeners and string checks
            // never see null.
            if (mPassphrase == null) {

                mPassphrase = "";
            }
        }

        if(mHotspotListener != null) {
            mHotspotListener.setSsid(mSsid);
            mHotspotListener.setPassphrase(mPassphrase);
        }
    }

    /**
     * Starts the p2p listen state so peers can find us. It returns early without a P2P manager or
     * Miracast listener, with search turned off, when already listening, or while any session is
     * connected. byWho is used only in the log.
     */
    private void startListening(String byWho)
    {
        if(mP2pManager == null)
            return;

        if (mMiracastListener == null) {
            // No listeners are registered
            return;
        }

        if (!mSearchPeers) {
            return;
        }

        // mListening mirrors what this class last asked for, not what the system reports.
        if (mListening) {
            QLog.d(TAG, "Ignoring start p2p search, as we are already running...");
            return;
        }

        // While a source is connected, no search is started. sessionDestroyed and peer-list
        // removals call this again once the set empties.
        if (!mMiracastConnectedDevices.isEmpty()) {
            QLog.d(TAG, "Ignoring start p2p search, as someone is still connected... " + mMiracastConnectedDevices.size());
            return;
        }

        QLog.i(TAG, "start p2p search, reason: " + byWho + "...");
        try {
            // The methods are looked up by reflection, so a missing or failing method throws and
            // the catch falls back to discoverPeers.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {

                Method method = WifiP2pManager.class.getMethod("startListening",
                        WifiP2pManager.Channel.class,
                        WifiP2pManager.ActionListener.class);
                method.invoke(mP2pManager, getChannel(), new SimpleLoggingWiFiP2pManagerActionListener("startListening"));

            } else {

                Method method = WifiP2pManager.class.getMethod("listen",
                        WifiP2pManager.Channel.class,
                        boolean.class,
                        WifiP2pManager.ActionListener.class);
                method.invoke(mP2pManager, getChannel(), true, new SimpleLoggingWiFiP2pManagerActionListener("listen"));
            }
        } catch (Throwable t) {

            mP2pManager.discoverPeers(getChannel(), new SimpleLoggingWiFiP2pManagerActionListener("discoverPeers"));
        }
        // Set after each attempt, fallback included, so a second start is skipped until
        // stopListening runs.
        mListening = true;
    }

    /**
     * Ends the listen state started by startListening, behind the same guards. mListening is
     * cleared only when the reflective call succeeds. After the discovery fallback it stays true.
     */
    private void stopListening(String byWho)
    {
        if(mP2pManager == null)
            return;

        if (mMiracastListener == null) {
            // No listeners are registered
            return;
        }

        if (!mSearchPeers) {
            return;
        }

        // Calling stop while not listening is a no-op apart from the log.
        if (!mListening) {

            QLog.d(TAG, "Ignoring stop p2p search, as we are already stopped! " + byWho);
            return;
        }

        QLog.i(TAG, "stop p2p search... " + byWho);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {

                Method method = WifiP2pManager.class.getMethod("stopListening",
                        WifiP2pManager.Channel.class,
                        WifiP2pManager.ActionListener.class);
                method.invoke(mP2pManager, getChannel(), new SimpleLoggingWiFiP2pManagerActionListener("stopListeningMethod"));
                mListening = false;
            } else {

                Method method = WifiP2pManager.class.getMethod("listen",
                        WifiP2pManager.Channel.class,
                        boolean.class,
                        WifiP2pManager.ActionListener.class);
                method.invoke(mP2pManager, getChannel(), false, new SimpleLoggingWiFiP2pManagerActionListener("listen"));
                mListening = false;
            }
        } catch (Throwable t) {

            QLog.e(TAG, "Throwable in calling stop listen", t);
            // The fallback stops peer discovery, the counterpart of the discoverPeers fallback in
            // startListening.
            mP2pManager.stopPeerDiscovery(getChannel(), new SimpleLoggingWiFiP2pManagerActionListener("stopPeerDiscovery"));
        }
    }

    /**
     * First step of a group rebuild. It clears the known sessions, then asks the hidden
     * requestPersistentGroupInfo for stored groups. MyPersistentGroupInfoListener deletes or keeps
     * them and then creates the group. forceDelete makes that listener delete even the last group.
     * If the hidden API is missing, the error is logged and no group is created.
     */
    private void createGroup(boolean forceDelete)
    {
        if (mP2pManager == null) {
            QLog.i(TAG, "not creating Group due to missing p2pManager...");
            return;
        }

        QLog.i(TAG, "Starting p2p group creation...");
        // Clearing here forgets sessions without posting ClientDisconnected.
        mMiracastConnectedDevices.clear();

        try {
            // Request the persistent groups through the hidden API; the listener
            // deletes them as needed and then creates the group
            Class<?> listenerClass = Class.forName("android.net.wifi.p2p.WifiP2pManager$PersistentGroupInfoListener");
            Method requestMethod = WifiP2pManager.class.getMethod("requestPersistentGroupInfo",
                    WifiP2pManager.Channel.class,
                    listenerClass);
            // getMethod throws rather than returning null, so this check never fails once reached.
            if (requestMethod != null) {
                MyPersistentGroupInfoListener listener = new MyPersistentGroupInfoListener(forceDelete);
                // The listener type is hidden, so a dynamic proxy implements it and routes its
                // callback to invoke below.
                Object proxy = Proxy.newProxyInstance(Hotspot.class.getClassLoader(), new Class[]{listenerClass}, listener);
                requestMethod.invoke(mP2pManager, getChannel(), proxy);
            }
        } catch (Throwable t) {

            QLog.e(TAG, "Throwable in managing Miracast persistent group", t);
        }
    }

    /**
     * Handles the persistent-group list from createGroup on the channel looper. Stored groups are
     * deleted one by one, and the last decides whether a new group is created. With none stored,
     * it checks for a live group instead.
     */
    class MyPersistentGroupInfoListener implements InvocationHandler {
        private boolean mForceDelete = false;

        MyPersistentGroupInfoListener(boolean forceDelete) {
            this.mForceDelete = forceDelete;
        }

        /**
         * Any call with at least one argument is treated as the group-list callback. Calls without
         * arguments return null.
         */
        public Object invoke(Object proxy, final Method method, final Object[] args)
                throws Throwable {
            if (args != null && args.length > 0) {
                Class<?> wifiP2pGroupList = Class.forName("android.net.wifi.p2p.WifiP2pGroupList");
                Method getGroupListMethod = wifiP2pGroupList.getMethod("getGroupList");
                // args[0] is read as the hidden WifiP2pGroupList. Its getGroupList gives the
                // stored groups.
                Collection<WifiP2pGroup> groupList = (Collection<WifiP2pGroup>) getGroupListMethod.invoke(args[0]);
                // An empty list falls through to the else branch, which checks for a live group.
                if (groupList.size() > 0) {

                    QLog.d(TAG, "WifiP2pGroupList count: " + groupList.size());
                    Method getNetworkIdMethod = WifiP2pGroup.class.getMethod("getNetworkId");
                    Method delete = WifiP2pManager.class.getMethod("deletePersistentGroup", WifiP2pManager.Channel.class, int.class, WifiP2pManager.ActionListener.class);
                    int itemCount = 0;
                    for (final WifiP2pGroup wifiP2pGroup : groupList) {

                        itemCount++;
                        // lastItem is fixed per loop pass, so only the last group's delete
                        // callback starts createGroupInternal.
                        final boolean lastItem = itemCount == groupList.size();
                        final int networkId = (Integer) getNetworkIdMethod.invoke(wifiP2pGroup);

                        // Delete every persistent group found; the last one is kept
                        // unless a recreate or a forced delete is requested
                        if (mRecreateP2pGroup || mForceDelete || !lastItem) {
                            // Clearing the flag here makes the full delete a one-time step. Later
                            // rebuilds keep the last group unless forced. Example with three
                            // stored groups: without the flag or force, the first two are deleted
                            // and the third kept. With either, all three are deleted and the
                            // third's callback creates a new group.
                            if (lastItem) {
                                mRecreateP2pGroup = false;
                            }

                            // deletePersistentGroup is hidden, so it is called by reflection with
                            // each group's network id.
                            delete.invoke(mP2pManager, getChannel(), networkId, new WifiP2pManager.ActionListener() {

                                        @Override
                                        public void onSuccess() {

                                            QLog.d(TAG, "deletePersistentGroup: " + wifiP2pGroup.getNetworkName() + " succeeded");
                                            // Success and failure on the last group both reset the
                                            // counter and create the group, so a failed delete
                                            // still ends in a create attempt.
                                            if (lastItem) {
                                                mP2pGroupStartCount = 0;
                                                createGroupInternal();
                                            }
                                        }

                                        @Override
                                        public void onFailure(int reason) {
                                            String failReason = SimpleLoggingWiFiP2pManagerActionListener.toWiFiP2pManagerErrorString(reason);
                                            QLog.e(TAG, "deletePersistentGroup: " + wifiP2pGroup.getNetworkName() + " failed with error: " + failReason);
                                            if (lastItem) {
                                                mP2pGroupStartCount = 0;
                                                createGroupInternal();
                                            }
                                        }
                                    }
                            );
                        } else {
                            // Keeping the last group also means createGroupInternal is not called
                            // on this pass.
                            QLog.d(TAG, "not deleting and recreating existing persistent group: " + wifiP2pGroup.getNetworkName());
                        }
                    }
                } else {
                    // There's no existing persistent group but an active one could be present
                    mP2pManager.requestGroupInfo(getChannel(), p2pGroup -> {
                        // No stored and no live group: create one. A counter of -1 would keep
                        // failures from retrying, so it is lifted to 0 first.
                        if (p2pGroup == null) {
                            QLog.d(TAG, "p2p group does not exist");
                            if (mP2pGroupStartCount == -1) {
                                // Reset the start count so the group gets created
                                mP2pGroupStartCount = 0;
                            }
                            createGroupInternal();
                        } else {
                            updateGroupInfo(p2pGroup);
                            // On the first pass a live group is torn down and rebuilt. Later
                            // passes keep it and only update the shown SSID.
                            if (mRecreateP2pGroup) {
                                mRecreateP2pGroup = false;
                                deleteGroup(p2pGroup, true);
                            } else {
                                QLog.d(TAG, "not deleting and recreating existing group..." + p2pGroup.getNetworkName());
                            }
                        }
                    });
                }
            }
            return null;
        }
    }

    // Field lookup that walks up the class hierarchy
    public static Field getField(Class<?> cls, String name) {
        // Walks from cls up through each superclass and returns the first declared field with that
        // name, or null if none matches. Lookup failures at each level are swallowed.
        Field f = null;
        while (cls != null && f == null) {
            try {
                f = cls.getDeclaredField(name);
            } catch (Throwable t) {
                // ignore
            }
            cls = cls.getSuperclass();
        }
        return f;
    }

    /**
     * Returns the Wi-Fi station frequency in MHz, or 0 when no network with Wi-Fi transport is
     * found. The frequency comes from WifiManager's connection info, not from the matched network
     * itself.
     */
    private int getStationFrequency() {
        // Needs mConnectivityManager from setup.
        Network[] networks = mConnectivityManager.getAllNetworks();

        int stationFrequency = 0;
        for (Network network : networks) {
            NetworkCapabilities networkCapabilities = mConnectivityManager.getNetworkCapabilities(network);
            // The first Wi-Fi network found ends the search, since the connection info is the same
            // for any of them.
            if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                //noinspection deprecation
                WifiInfo info = mWifiManager.getConnectionInfo();
                stationFrequency = info.getFrequency();
                break;
            }
        }
        return stationFrequency;
    }

    /**
     * Registers this device as a Miracast sink. It saves the device name and clears old sessions.
     * In p2p mode it removes the current group. It sets the P2P device name and then sends WFD
     * info marking us a primary sink with session available on control port 7236, and on success
     * switches Miracast mode to sink. It does nothing without a Miracast listener or a P2P
     * manager.
     */
    private void startMiracast(String miracastDeviceName) {

        mMiracastDeviceName = miracastDeviceName;

        // No need for this if no Miracast clients are registered
        if (mMiracastListener == null  || mP2pManager == null) {

            // Don't start up Miracast
            QLog.w(TAG, "skipping startMiracast with name: " + miracastDeviceName);
            return;
        }

        // Clear last session data
        mMiracastConnectedDevices.clear();

        // In GO mode the group is built later by createGroup. Only the p2p mode below removes the
        // current group here.
        if (mStartAsGO) {
            QLog.i(TAG, "Starting Miracast in GO mode...");
        } else {
            // In p2p mode the check only picks the warning. An upper 5GHz station, above 5240 MHz,
            // is the only case that warns.
            int frequency = getStationFrequency();

            if(frequency > 5240) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    if (mWifiManager.isStaApConcurrencySupported()) {
                        QLog.w(TAG, "Starting Miracast in p2p mode while station is connected to "
                                + "upper 5GHz channel " + frequencyToChannel(frequency) +
                                "; expect bad performance due to channel multiplexing");
                    } else {
                        QLog.w(TAG, "Starting Miracast in p2p mode while station is connected to "
                                + "upper 5GHz channel " + frequencyToChannel(frequency) +
                                " and DBS not supported; expect bad performance due to" +
                                " channel multiplexing");
                    }
                } else {
                    QLog.w(TAG, "Starting Miracast in p2p mode while station is connected to "
                            + "upper 5GHz channel " + frequencyToChannel(frequency) +
                            " and DBS not supported; expect bad performance due to" +
                            " channel multiplexing");
                }
            } else {
                // After this branch the current group is removed without a restart, since peers
                // will form the group.
                QLog.i(TAG, "Starting Miracast in p2p mode...");
            }

            // Remove any persistent groups
            deleteGroup(false);
        }

        try {

            // Set the device name used for Miracast
            if(miracastDeviceName != null && mMiracastListener != null) {

                QLog.d(TAG, "setDeviceName for Miracast: " + mMiracastDeviceName);
                Method method = WifiP2pManager.class.getMethod("setDeviceName",
                        WifiP2pManager.Channel.class,
                        String.class,
                        WifiP2pManager.ActionListener.class);
                // getMethod throws instead of returning null, so a missing method lands in the
                // catch below.
                if (method != null) {
                    method.invoke(mP2pManager, getChannel(), mMiracastDeviceName, new SimpleLoggingWiFiP2pManagerActionListener("setDeviceName"));
                }
            }

        } catch (Throwable t) {

            QLog.e(TAG, "Throwable calling setDeviceName for Miracast", t);
        }

        Object wfdInfo = null;

        // Try and use the public API 30+ first
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {

            // API 30 and up build the info through the public class. Older releases use
            // reflection, and a failure there leaves wfdInfo null, which skips setWFDInfo.
            WifiP2pWfdInfo myWfdInfo = new WifiP2pWfdInfo();
            wfdInfo = myWfdInfo;

            myWfdInfo.setEnabled(true);
            myWfdInfo.setDeviceType(WifiP2pWfdInfo.DEVICE_TYPE_PRIMARY_SINK);
            myWfdInfo.setSessionAvailable(true);
            // The same 7236 that startMiracastSession uses when a peer gives no port.
            myWfdInfo.setControlPort(7236);
            myWfdInfo.setMaxThroughput(20);

        } else {

            try {

                // Try and use the hidden WifiP2pWfdInfo API
                Class<?> wfdInfoClass = Class.forName("android.net.wifi.p2p.WifiP2pWfdInfo");
                // newInstance needs the hidden class's no-argument constructor.
                wfdInfo = wfdInfoClass.newInstance();

                Method method = wfdInfoClass.getDeclaredMethod("setWfdEnabled", boolean.class);
                method.setAccessible(true);
                method.invoke(wfdInfo, true);

                // Primary sink device type, 1 if the field lookup fails
                int deviceType = 1;
                // The constant is read by reflection, and deviceType keeps 1 if that fails.
                try {
                    Field field = wfdInfoClass.getDeclaredField("PRIMARY_SINK");
                    field.setAccessible(true);
                    deviceType = (int) field.get(wfdInfo);
                } catch (Throwable t) {
                    QLog.e(TAG, "Throwable looking WifiP2pWfdInfo.PRIMARY_SINK", t);
                }
                method = wfdInfoClass.getDeclaredMethod("setDeviceType", int.class);
                method.setAccessible(true);
                method.invoke(wfdInfo, deviceType);

                method = wfdInfoClass.getDeclaredMethod("setSessionAvailable", boolean.class);
                method.setAccessible(true);
                method.invoke(wfdInfo, true);

                method = wfdInfoClass.getDeclaredMethod("setControlPort", int.class);
                method.setAccessible(true);
                method.invoke(wfdInfo, 7236);

                method = wfdInfoClass.getDeclaredMethod("setMaxThroughput", int.class);
                method.setAccessible(true);
                method.invoke(wfdInfo, 20);

            } catch (Throwable t) {

                QLog.e(TAG, "setWFDInfo for Miracast failed", t);
            }
        }

        // setWFDInfo is looked up with the exact runtime class of wfdInfo as its parameter type.
        if (wfdInfo != null) {

            try {

                Method method = mP2pManager.getClass().getDeclaredMethod("setWFDInfo",
                        WifiP2pManager.Channel.class,
                        wfdInfo.getClass(),
                        WifiP2pManager.ActionListener.class);
                method.setAccessible(true);
                method.invoke(mP2pManager, getChannel(), wfdInfo, new WifiP2pManager.ActionListener() {
                    @Override
                    public void onSuccess() {

                        QLog.d(TAG, "setWFDInfo completed successfully!");

                        // Mode value used when the MIRACAST_SINK lookup below fails.
                        int miracastMode = 2;
                        try {
                            Field field = WifiP2pManager.class.getDeclaredField("MIRACAST_SINK");
                            field.setAccessible(true);
                            miracastMode = (int) field.get(mP2pManager);
                        } catch (Throwable e1) {
                            QLog.e(TAG, "Throwable looking up WifiP2pManager.MIRACAST_SINK", e1);
                        }
                        try {

                            QLog.d(TAG, "Setting Miracast mode to sink... " + miracastMode);
                            // setMiracastMode is hidden, so it is called by reflection. A failure
                            // only logs, and the WFD info stays set.
                            WifiP2pManager.class.getMethod("setMiracastMode", int.class).invoke(mP2pManager, miracastMode);
                            QLog.d(TAG, "Setting Miracast mode to sink succeeded!");

                        } catch (Throwable e) {
                            QLog.e(TAG, "Throwable in setting Miracast mode to sink", e);
                        }
                    }

                    @Override
                    public void onFailure(int reason) {
                        QLog.e(TAG, "setWFDInfo failed with error: "
                                + SimpleLoggingWiFiP2pManagerActionListener.toWiFiP2pManagerErrorString(reason));
                    }
                });
            } catch (Throwable t) {

                QLog.e(TAG, "setWFDInfo for Miracast failed, " + t + ", caused by: " + t.getCause());
            }
        }
    }

    /**
     * Removes the channel's current group and, when andRestart is true, creates a new one
     * afterward. Success and failure both lead to createGroupInternal when restart is asked. A
     * null group skips removal and goes straight to creation if restarting. Failures before
     * removeGroup is called only log.
     */
    private void deleteGroup(final WifiP2pGroup group, final boolean andRestart) {

        if(mP2pManager == null) {
            // Don't do anything, as P2P service not available
            return;
        }

        // Logging is skipped during the one-time recreate pass.
        if (!mRecreateP2pGroup) {
            if (andRestart) {
                QLog.d(TAG, "deleteGroup and restart...");
            } else {
                QLog.d(TAG, "deleteGroup...");
            }
        }

        if (group == null) {
            if (andRestart) {
                // If no group is provided, assume that we should restart
                createGroupInternal();
            }
            return;
        }

        try {

            Method getNetworkIdMethod = WifiP2pGroup.class.getMethod("getNetworkId");
            final Integer networkId = (Integer) getNetworkIdMethod.invoke(group);

            QLog.d(TAG, "removing group " + group.getNetworkName() + "...");
            // removeGroup acts on whatever group the channel holds, and its callbacks run on the
            // hotspot thread.
            mP2pManager.removeGroup(getChannel(), new WifiP2pManager.ActionListener() {
                @Override
                public void onSuccess() {

                    // Clears the shown SSID and passphrase, since the group is gone.
                    updateGroupInfo(null);
                    if (andRestart) {

                        try {

                            // The 1 s pause blocks the hotspot thread before creating the new
                            // group.
                            Thread.sleep(1000);
                        } catch (InterruptedException e1) {
                        }

                        createGroupInternal();
                    }
                }

                @Override
                public void onFailure(int reason) {

                    String errorString = SimpleLoggingWiFiP2pManagerActionListener.toWiFiP2pManagerErrorString(reason);
                    QLog.e(TAG, "removeGroup failed with error: " + errorString);

                    // A failed removal still attempts creation when restart was requested.
                    if (andRestart) {

                        createGroupInternal();
                    }
                }
            });
        } catch (Throwable t) {

            QLog.e(TAG, "deletePersistentGroup failed", t);
        }
    }


    /**
     * Looks up the live group first, since deleteGroup(WifiP2pGroup, boolean) needs the group
     * object. A null result with andRestart true goes straight to creation.
     */
    private void deleteGroup(boolean andRestart) {

        if (mP2pManager != null) {

            QLog.d(TAG, "Deleting p2p Group... " + mP2pManager);

            // Request group info first and then try to delete it
            mP2pManager.requestGroupInfo(getChannel(), p2pGroup -> {

                // Runs on the hotspot thread through the channel looper.
                deleteGroup(p2pGroup, andRestart);
            });
        }
    }

    /**
     * Undoes startMiracast. It clears sessions without ClientDisconnected, sends WFD info with WFD
     * and sessions disabled, and sets Miracast mode to disabled. Each step is guarded on its own,
     * so a failure in one does not skip the next.
     */
    private void stopMiracast()
    {
        if (mMiracastListener == null || mP2pManager == null) {

            // No Miracast listeners, no Miracast
            return;
        }

        // Clear last session data
        mMiracastConnectedDevices.clear();

        // On API 30 and up the info is built directly. Older releases use the hidden class, and on
        // failure wfdInfo stays null.
        Object wfdInfo = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {

            WifiP2pWfdInfo myWfdInfo = new WifiP2pWfdInfo();
            wfdInfo = myWfdInfo;

            myWfdInfo.setEnabled(false);
            myWfdInfo.setSessionAvailable(false);
        } else {

            try {

                // Try and use the hidden WifiP2pWfdInfo API
                Class<?> wfdInfoClass = Class.forName("android.net.wifi.p2p.WifiP2pWfdInfo");
                wfdInfo = wfdInfoClass.newInstance();

                Method method = wfdInfoClass.getDeclaredMethod("setWfdEnabled", boolean.class);
                method.setAccessible(true);
                method.invoke(wfdInfo, false);

                method = wfdInfoClass.getDeclaredMethod("setSessionAvailable", boolean.class);
                method.setAccessible(true);
                method.invoke(wfdInfo, false);

            } catch (Throwable t) {

                QLog.e(TAG, "Exception creating WifiP2pWfdInfo", t);
            }
        }

        try {

            QLog.i(TAG, "stopping Miracast...");
            // Sends the disabled info through setWFDInfo, replacing what startMiracast set.
            Method method = WifiP2pManager.class.getMethod("setWFDInfo", WifiP2pManager.Channel.class, wfdInfo.getClass(), WifiP2pManager.ActionListener.class);
            if (wfdInfo != null) {
                method.invoke(mP2pManager, getChannel(), wfdInfo, new SimpleLoggingWiFiP2pManagerActionListener("undoing setWFDInfo"));
            }

        } catch (Throwable t) {

            QLog.e(TAG, "Throwable in stopping Miracast", t);
        }

        // Try and disable Miracast mode
        try
        {
            // The disabled mode value is read from a hidden constant. If the lookup fails, the
            // mode is left unchanged.
            Field field = WifiP2pManager.class.getDeclaredField("MIRACAST_DISABLED");
            field.setAccessible(true);
            int miracastMode = (int) field.get(mP2pManager);

            QLog.d(TAG, "setMiracastMode to disabled... " + miracastMode);
            WifiP2pManager.class.getMethod("setMiracastMode", int.class).invoke(mP2pManager, miracastMode);
            QLog.d(TAG, "setMiracastMode to disabled invoked!!!");

        }
        catch (Throwable e1)
        {
            QLog.w(TAG, "setMiracastMode to disabled failed");
            e1.printStackTrace();
        }

    }

    /**
     * Synchronized, so concurrent first calls from different threads still create one object, and
     * with it one pair of threads.
     */
    public static synchronized Hotspot instance()
    {
        if (sHotspot == null)
            sHotspot = new Hotspot();
        return sHotspot;
    }

    /**
     * Used by getRandomChars for the SSID suffix.
     */
    private Random randomiser = new Random();

    /**
     * Starts both threads at once, so their loopers exist before any post.
     */
    private Hotspot() {
        mHotspotThread = new HandlerThread("HotspotThread");
        mHotspotThread.start();
        mConnectThread = new HandlerThread("ConnectThread");
        mConnectThread.start();
    }

    /**
     * Search state tracked by startListening and stopListening, and read only on the paths that
     * call them.
     */
    private boolean mListening = false;

    /**
     * Swaps the hotspot listener on the hotspot thread. Registering sends it the current SSID,
     * passphrase and status, and unregistering clears it.
     */
    public static void setHotspotListener(HotspotListener listener)
    {
        // Always run heavy work on background threads
        Looper looper = instance().mHotspotThread.getLooper();
        // getLooper returns null once the thread has quit, as after teardown, and then the change
        // is dropped.
        if (looper != null) {
            new Handler(looper).post(() -> {

                Hotspot hotspot = Hotspot.instance();

                if (listener == null) {

                    QLog.i(TAG, "Unregistering Hotspot listener...");
                    hotspot.setHotspotListenerInternal(null);
                } else {
                    QLog.i(TAG, "Registering Hotspot listener...");

                    hotspot.setHotspotListenerInternal(listener);
                }
            });
        } else {
            QLog.d(TAG, "setHotspotListener: looper is null!");
        }
    }

    /**
     * Turns Miracast on or off on the hotspot thread. Registering assigns the listener first,
     * because startMiracast and later steps return early while it is null, then advertises the
     * sink and forces a group rebuild. Unregistering stops the sink and the search, then removes
     * the group, and clears the listener last because stopMiracast and stopListening also return
     * early without it.
     */
    public static void setMiracastListener(MiracastListener listener, String deviceName)
    {
        // Always run heavy work on background threads
        Looper looper = instance().mHotspotThread.getLooper();
        if (looper != null) {
            new Handler(looper).post(() -> {

                // deviceName is used only on registration. It becomes the P2P device name and the
                // SSID base.
                if (listener == null) {

                    QLog.i(TAG, "Unregistering Miracast listener...");

                    Hotspot hotspot = Hotspot.instance();

                    // First stop Miracast
                    hotspot.stopMiracast();
                    // Must run while the listener is still set, or stopListening returns without
                    // stopping.
                    hotspot.stopListening("stopMiracast");

                    // Next stop group
                    hotspot.deleteGroup(false);

                    // Finally it is safe to assign the listener
                    hotspot.setMiracastListenerInternal(null);

                } else {
                    QLog.i(TAG, "Registering Miracast listener...");

                    // createGroup(true) deletes every stored group, including the last, before
                    // creating a fresh one.
                    Hotspot hotspot = Hotspot.instance();

                    // First assign the listener
                    hotspot.setMiracastListenerInternal(listener);

                    // Next register any Miracast session
                    hotspot.startMiracast(deviceName);

                    // Time to define our Miracast P2P group
                    hotspot.createGroup(true);
                }
            });
        } else {
            QLog.d(TAG, "setMiracastListener: looper is null!");
        }
    }

    /**
     * Called once the listener has a running session. Searching stops for its duration, and the
     * pending invite is cleared if it was for this peer.
     */
    public void sessionCreated(Long session) {
        stopListening("connected " + session);

        // The invited MAC is converted to a session the same way processPeerListChanged does, so
        // the two compare as numbers. Example: "02:00:00:00:00:01" matches session 2199023255553.
        if (!mInvitedAddress.isEmpty() && Long.parseLong(mInvitedAddress.replace(":", ""), 16) == session) {
            mInvitedAddress = "";
        }
    }

    /**
     * Posts to the hotspot thread and drops the call when listener is null.
     */
    public static void sessionCreated(MiracastListener listener, long session) {

        Looper looper = instance().mHotspotThread.getLooper();
        if (looper != null) {
            new Handler(looper).post(() -> {

                // Only a non-null listener is checked. It is not compared with the registered one.
                if (listener != null) {
                    instance().sessionCreated(session);
                }
            });
        }
    }

    /**
     * Called when a session ends. It forgets the session, cancels a pending connect if this peer
     * was the invited one, and restarts searching. The restart only happens once no other session
     * remains.
     */
    public void sessionDestroyed(Long session) {

        if (mMiracastConnectedDevices.contains(session)) {
            mMiracastConnectedDevices.remove(session);
        }
        QLog.i(TAG, "sessionDestroyed: " + session);
        // Cancelling the connect and clearing the address lets a later invitation from the same
        // peer be answered again.
        if (!mInvitedAddress.isEmpty() && Long.parseLong(mInvitedAddress.replace(":", ""), 16) == session) {
            QLog.w(TAG, "clearing invite address: " + mInvitedAddress);
            mP2pManager.cancelConnect(getChannel(), null);
            mInvitedAddress = "";
        }
        // startListening still checks every guard, including that no other session is left.
        startListening("sessionDestroyed");
    }

    /**
     * Posts to the hotspot thread and drops the call when listener is null.
     */
    public static void sessionDestroyed(MiracastListener listener, long session) {

        Looper looper = instance().mHotspotThread.getLooper();
        if (looper != null) {
            new Handler(looper).post(() -> {

                if (listener != null) {
                    instance().sessionDestroyed(session);
                }
            });
        }
    }

    /**
     * Posted to the hotspot thread, like the listener setters. startMiracast(null) replaces the
     * saved name, so the SSID falls back to Build.MODEL and setDeviceName is skipped.
     */
    public static void restartPhilips() {
        QLog.d(TAG, "Restarting Hotspot");

        Hotspot hotspot = Hotspot.instance();

        // Runs the unregister and register steps of setMiracastListener in order without changing
        // the listener. If no Miracast listener is set, stopMiracast and startMiracast return
        // early.
        new Handler(hotspot.mHotspotThread.getLooper()).post(() -> {
            // First stop Miracast
            hotspot.stopMiracast();

            // Next stop group
            hotspot.deleteGroup(false);

            // Restart Miracast
            hotspot.startMiracast(null);

            // Time to define our Miracast P2P group
            hotspot.createGroup(true);
        });
    }


}
