// Stand-in for the part of the Wi-Fi Direct radio that the host (Robolectric's
// ShadowWifiP2pManager) lacks: only the calls Hotspot makes that the host leaves unanswered or
// answers without acting on, each
// answering through its listener on the channel's looper as the radio would. Groups made with a
// persistent WifiP2pConfig, or without a config, are kept as persistent groups. Registered for every run in
// robolectric.properties.
package com.sytatra.airserver.android.tv.stubs;

import android.content.Context;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pGroupList;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pWfdInfo;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiP2pManager;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

@Implements(WifiP2pManager.class)
public class ShadowWifiP2pRadio extends ShadowWifiP2pManager {

    private static final String LETTERS_AND_DIGITS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

    private final Random mRandom = new Random();
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private final Map<Integer, WifiP2pGroup> mPersistentGroups = new LinkedHashMap<>();
    private int mLastNetworkId = 0;
    private WifiP2pGroup mGroup = null;
    private String mDeviceName = null;
    private WifiP2pWfdInfo mWfdInfo = null;
    private int mMiracastMode = WifiP2pManager.MIRACAST_DISABLED;
    private boolean mListening = false;

    public WifiP2pGroup getGroup() {
        return mGroup;
    }

    public String getDeviceName() {
        return mDeviceName;
    }

    public WifiP2pWfdInfo getWfdInfo() {
        return mWfdInfo;
    }

    public int getMiracastMode() {
        return mMiracastMode;
    }

    public boolean isListening() {
        return mListening;
    }

    private void answer(WifiP2pManager.ActionListener listener, int failure) {
        if (listener == null) {
            return;
        }
        mHandler.post(() -> {
            if (failure < 0) {
                listener.onSuccess();
            } else {
                listener.onFailure(failure);
            }
        });
    }

    private void setGroup(WifiP2pManager.Channel channel, WifiP2pGroup group) {
        mGroup = group;
        setGroupInfo(channel, group);
    }

    @Implementation
    @Override
    protected WifiP2pManager.Channel initialize(Context context, Looper looper, WifiP2pManager.ChannelListener listener) {
        mHandler = new Handler(looper);
        return super.initialize(context, looper, listener);
    }

    /** A group is made with the config's network name and passphrase; the radio refuses a second. */
    @Implementation
    @Override
    protected void createGroup(WifiP2pManager.Channel channel, WifiP2pConfig config, WifiP2pManager.ActionListener listener) {
        // the config holds either a band (0 auto, 1 2.4 GHz, 2 5 GHz) or a frequency in MHz
        makeGroup(channel, config.getNetworkName(), config.getPassphrase(),
                config.getGroupOwnerBand() > WifiP2pConfig.GROUP_OWNER_BAND_5GHZ ? config.getGroupOwnerBand() : 0,
                config.getNetworkId() == WifiP2pGroup.NETWORK_ID_PERSISTENT, listener);
    }

    /**
     * Without a config the radio names a persistent group itself: "DIRECT-", two random letters
     * or digits, "-" and the device name, cut to 32 bytes in UTF-8, with a passphrase of its own.
     */
    @Implementation
    @Override
    protected void createGroup(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        String name = "DIRECT-" + randomChars(2) + "-" + (mDeviceName == null ? "" : mDeviceName);
        while (name.getBytes(StandardCharsets.UTF_8).length > 32) {
            name = name.substring(0, name.offsetByCodePoints(name.length(), -1));
        }
        makeGroup(channel, name, randomChars(8), 0, true, listener);
    }

    private String randomChars(int count) {
        StringBuilder chars = new StringBuilder(count);
        for (int i = 0; i < count; i++) {
            chars.append(LETTERS_AND_DIGITS.charAt(mRandom.nextInt(LETTERS_AND_DIGITS.length())));
        }
        return chars.toString();
    }

    private void makeGroup(WifiP2pManager.Channel channel, String networkName, String passphrase, int frequency,
                           boolean persistent, WifiP2pManager.ActionListener listener) {
        if (mGroup != null) {
            answer(listener, WifiP2pManager.BUSY);
            return;
        }
        WifiP2pGroup group = new WifiP2pGroup();
        group.setNetworkName(networkName);
        group.setPassphrase(passphrase);
        group.setIsGroupOwner(true);
        group.setFrequency(frequency);
        WifiP2pDevice owner = new WifiP2pDevice();
        owner.deviceName = mDeviceName;
        group.setOwner(owner);
        if (persistent) {
            group.setNetworkId(++mLastNetworkId);
            mPersistentGroups.put(mLastNetworkId, group);
        }
        setGroup(channel, group);
        answer(listener, -1);
    }

    @Implementation
    @Override
    protected void removeGroup(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        if (mGroup == null) {
            answer(listener, WifiP2pManager.ERROR);
            return;
        }
        setGroup(channel, null);
        answer(listener, -1);
    }

    @Implementation
    protected void requestPersistentGroupInfo(WifiP2pManager.Channel channel, WifiP2pManager.PersistentGroupInfoListener listener) {
        WifiP2pGroupList groups = new WifiP2pGroupList();
        for (WifiP2pGroup group : mPersistentGroups.values()) {
            groups.add(new WifiP2pGroup(group));
        }
        mHandler.post(() -> listener.onPersistentGroupInfoAvailable(groups));
    }

    /** Deleting the running group's network also ends that group. */
    @Implementation
    protected void deletePersistentGroup(WifiP2pManager.Channel channel, int netId, WifiP2pManager.ActionListener listener) {
        if (mPersistentGroups.remove(netId) == null) {
            answer(listener, WifiP2pManager.ERROR);
            return;
        }
        if (mGroup != null && mGroup.getNetworkId() == netId) {
            setGroup(channel, null);
        }
        answer(listener, -1);
    }

    @Implementation
    protected void startListening(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        mListening = true;
        answer(listener, -1);
    }

    @Implementation
    protected void stopListening(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        mListening = false;
        answer(listener, -1);
    }

    @Implementation
    protected void discoverPeers(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        answer(listener, -1);
    }

    @Implementation
    protected void stopPeerDiscovery(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        answer(listener, -1);
    }

    @Implementation
    protected void setDeviceName(WifiP2pManager.Channel channel, String deviceName, WifiP2pManager.ActionListener listener) {
        mDeviceName = deviceName;
        answer(listener, -1);
    }

    @Implementation
    protected void setWFDInfo(WifiP2pManager.Channel channel, WifiP2pWfdInfo wfdInfo, WifiP2pManager.ActionListener listener) {
        mWfdInfo = wfdInfo;
        answer(listener, -1);
    }

    @Implementation
    protected void setMiracastMode(int mode) {
        mMiracastMode = mode;
    }

    /** No connect is pending once it is cancelled, so this always succeeds. */
    @Implementation
    protected void cancelConnect(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        answer(listener, -1);
    }

    /** The stand-in radio sees no peers of its own. */
    @Implementation
    protected void requestPeers(WifiP2pManager.Channel channel, WifiP2pManager.PeerListListener listener) {
        WifiP2pDeviceList peers = new WifiP2pDeviceList();
        mHandler.post(() -> listener.onPeersAvailable(peers));
    }
}
