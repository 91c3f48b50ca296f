/*
 * Drives the Miracast hotspot end to end against a shadowed Wi-Fi P2P radio. Each test builds
 * MainActivity so that a fresh Hotspot singleton exists, then feeds it station state, P2P
 * connection broadcasts and peer broadcasts. Results are read back from the radio shadow and from
 * log lines. Calls that reached the core are checked as messages logged under the tag core, named
 * after the listener method with its arguments. The hotspot hands work to its own two
 * HandlerThreads and to the main looper, so every step that posts work is followed by settle()
 * before anything is asserted.
 */
package com.sytatra.airserver.android.tv.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pWfdInfo;
import android.os.HandlerThread;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import com.sytatra.airserver.android.tv.activity.MainActivity;
import com.sytatra.airserver.android.tv.stubs.ShadowWifiP2pRadio;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class HotspotTest {

    private static final String PEER = "02:00:00:00:00:01";
    /**
     * The same six bytes as PEER read as one hexadecimal number, 02:00:00:00:00:01 giving
     * 0x020000000001; the listener calls are expected to carry it as that peer's session id.
     */
    private static final long SESSION = 0x020000000001L;

    private final Application app = RuntimeEnvironment.getApplication();
    private Hotspot hotspot;
    /**
     * Shadow of the P2P manager; through it the tests read the device name, WFD info, Miracast
     * mode, listening state and current group that the hotspot set.
     */
    private ShadowWifiP2pRadio radio;

    @Before
    public void startTheApp() {
        // Hotspot is a process-wide singleton: each test starts from a new one, as a new process would.
        Hotspot previous = ReflectionHelpers.getStaticField(Hotspot.class, "sHotspot");
        if (previous != null) {
            // its receiver went with the test that registered it
            ReflectionHelpers.setField(previous, "mRegisteredReceiver", false);
            previous.teardown(app);
        }
        // Clearing the field first means instance() below cannot return the previous test's
        // object.
        ReflectionHelpers.setStaticField(Hotspot.class, "sHotspot", null);
        Robolectric.buildActivity(MainActivity.class).setup();
        hotspot = Hotspot.instance();
        // Assigning the extracted shadow to ShadowWifiP2pRadio relies on the P2P service being
        // shadowed by that class in this run.
        radio = Shadow.extract(app.getSystemService(Context.WIFI_P2P_SERVICE));
    }

    @After
    public void stopTheApp() {
        hotspot.teardown(app);
    }

    /** Lets the hotspot thread, the connect thread and the main thread run what they were handed. */
    private void settle() {
        // One round runs the main looper, then the hotspot thread, then the connect thread, so
        // anything a later looper posts to an earlier one waits for the next round; five rounds
        // allow that many hops between threads.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (String name : new String[] {"mHotspotThread", "mConnectThread"}) {
                // Both threads are private fields of the hotspot, read by reflection, and their
                // queued work runs only when idled here.
                HandlerThread thread = ReflectionHelpers.getField(hotspot, name);
                shadowOf(thread.getLooper()).idle();
            }
        }
    }

    /**
     * Returns, in logged order, every message under the tag core that begins with prefix, so tests
     * can count calls or take the last one.
     */
    private static List<String> coreHeard(String prefix) {
        return ShadowLog.getLogsForTag("core").stream().map(log -> log.msg)
                .filter(msg -> msg.startsWith(prefix)).collect(Collectors.toList());
    }

    /** The Wi-Fi station's frequency in MHz; 0: no station. */
    private void station(int frequency) {
        // Both ConnectivityManager and WifiManager are set, so the station looks the same
        // whichever one the hotspot asks.
        ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
        connectivity.clearAllNetworks();
        // Frequency 0 leaves no network at all, while the WifiInfo below still reports 0.
        if (frequency != 0) {
            Network network = ShadowNetwork.newInstance(7);
            NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
            shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            connectivity.addNetwork(network, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
            connectivity.setNetworkCapabilities(network, capabilities);
        }
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setFrequency(frequency);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    private void startMiracast(String deviceName) {
        // Setting the hotspot listener and then the Miracast listener with the device name starts
        // the group; settle lets that work finish before the caller asserts.
        Hotspot.setHotspotListener(new HotspotListener(11));
        Hotspot.setMiracastListener(new MiracastListener(22), deviceName);
        settle();
    }

    private void connectionChanged(boolean connected) throws Exception {
        WifiP2pInfo info = new WifiP2pInfo();
        info.groupFormed = connected;
        info.isGroupOwner = connected;
        info.groupOwnerAddress = connected ? InetAddress.getByName("192.168.49.1") : null;
        WifiP2pGroup group = new WifiP2pGroup();
        group.setIsGroupOwner(true);
        group.setNetworkName("DIRECT-ab-TV");
        NetworkInfo network = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                13, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO, info)
                .putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, network)
                .putExtra(WifiP2pManager.EXTRA_WIFI_P2P_GROUP, group));
        settle();
    }

    /**
     * A peer named Phone with the given address, status and WFD info; the primary device type is
     * fixed, and peerStates sets it to null for its soft-AP client.
     */
    private static WifiP2pDevice peer(String address, int status, WifiP2pWfdInfo wfdInfo) {
        WifiP2pDevice peer = new WifiP2pDevice();
        peer.deviceAddress = address;
        peer.deviceName = "Phone";
        peer.status = status;
        peer.primaryDeviceType = "10-0050F204-5";
        peer.wfdInfo = wfdInfo;
        return peer;
    }

    private static WifiP2pWfdInfo wfd(boolean enabled, boolean sessionAvailable, int port) {
        WifiP2pWfdInfo info = new WifiP2pWfdInfo();
        info.setEnabled(enabled);
        info.setSessionAvailable(sessionAvailable);
        info.setControlPort(port);
        return info;
    }

    /**
     * Broadcasts the given peers as the whole current list, copied into a mutable ArrayList, then
     * settles.
     */
    private void peersChanged(WifiP2pDevice... peers) {
        app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_P2P_DEVICE_LIST, new WifiP2pDeviceList(new ArrayList<>(List.of(peers)))));
        settle();
    }

    @Test
    public void aMiracastSinkGroupIsMadeAndAWfdPeerConnectsAndLeaves() throws Exception {
        station(0);
        startMiracast("Living Room TV");
        assertEquals("Living Room TV", radio.getDeviceName());
        assertEquals(WifiP2pWfdInfo.DEVICE_TYPE_PRIMARY_SINK, radio.getWfdInfo().getDeviceType());
        assertEquals(7236, radio.getWfdInfo().getControlPort());
        assertEquals(WifiP2pManager.MIRACAST_SINK, radio.getMiracastMode());
        // Only the last SSID and passphrase told are checked. The SSID is DIRECT-, two letters or
        // digits, a dash and the device name; the passphrase is eight digits.
        List<String> ssids = coreHeard("HotspotListener.onSsidChanged(DIRECT-");
        assertFalse(ssids.isEmpty());
        assertTrue(ssids.get(ssids.size() - 1), ssids.get(ssids.size() - 1).matches("HotspotListener.onSsidChanged\\(DIRECT-[a-zA-Z0-9]{2}-Living Room TV\\)"));
        List<String> passphrases = coreHeard("HotspotListener.onPassphraseChanged(");
        assertTrue(passphrases.get(passphrases.size() - 1).matches("HotspotListener.onPassphraseChanged\\(\\d{8}\\)"));

        // The radio starts listening only once a connection change reports the group as formed.
        assertFalse(radio.isListening());
        connectionChanged(true);
        assertTrue(radio.isListening());

        // The same peer list sent twice yields exactly one connecting call and one connected call,
        // so a peer already handled is not reported again; its WFD port 0 is reported as 7236.
        peersChanged(peer(PEER, WifiP2pDevice.CONNECTED, wfd(true, true, 0)));
        peersChanged(peer(PEER, WifiP2pDevice.CONNECTED, wfd(true, true, 0)));
        assertEquals(List.of("MiracastListener.onClientConnecting(" + SESSION + ", " + PEER + ", Phone)"),
                coreHeard("MiracastListener.onClientConnecting("));
        assertEquals(List.of("MiracastListener.onClientConnected(" + SESSION + ", null, 7236, " + PEER + ", Phone)"),
                coreHeard("MiracastListener.onClientConnected("));

        // Losing the group reports the peer's session as disconnected, once.
        connectionChanged(false);
        assertEquals(List.of("MiracastListener.onClientDisconnected(" + SESSION + ")"), coreHeard("MiracastListener.onClientDisconnected("));
    }

    private static int channel(int frequency) {
        // Calls the private static frequencyToChannel by reflection.
        return ReflectionHelpers.callStaticMethod(Hotspot.class, "frequencyToChannel", ClassParameter.from(int.class, frequency));
    }

    /**
     * Runs the private createGroupInternal directly and returns the newest log line under the tag
     * Hotspot that describes the group being started; the tests check its band, channel, station
     * channel and goIntent fields.
     */
    private String createGroupLogLine() {
        ReflectionHelpers.callInstanceMethod(hotspot, "createGroupInternal");
        settle();
        List<String> lines = ShadowLog.getLogsForTag("Hotspot").stream().map(log -> log.msg)
                .filter(msg -> msg.contains("Starting Miracast P2P GO with SSID")).collect(Collectors.toList());
        return lines.get(lines.size() - 1);
    }

    @Test
    public void channelsBandsAndTheGroupName() {
        // Expected values follow the standard channel numbering: 2412 gives (2412-2407)/5 = 1 and
        // 2484 gives 14; 5180 gives (5180-5000)/5 = 36 and 4920 gives 184; 5955 gives
        // (5955-5950)/5 = 1 and 5935 gives 2; 60480 gives 2. Both 0 and 80000 fall outside every
        // band and give 0.
        assertEquals(List.of(1, 14, 36, 48, 184, 1, 2, 2, 0, 0), List.of(channel(2412), channel(2484), channel(5180), channel(5240),
                channel(4920), channel(5955), channel(5935), channel(60480), channel(0), channel(80000)));

        station(0);
        startMiracast("A Very Long Television Name In The Den");
        // The prefix DIRECT- plus two characters takes 9 of the SSID's 32 bytes, so the name is
        // cut after 23 more: substring(9) is "-A Very Long Television", and 9 + 23 = 32.
        assertEquals("DIRECT-", radio.getGroup().getNetworkName().substring(0, 7));
        assertEquals("-A Very Long Television", radio.getGroup().getNetworkName().substring(9));

        // a name the config refuses (over 32 bytes in UTF-8): the radio names the group itself
        startMiracast("Téléviseur de la grande salle");
        String ssid = radio.getGroup().getNetworkName();
        // The name the radio chose must still fit in 32 UTF-8 bytes, where each é counts as 2.
        assertTrue(ssid, ssid.matches("DIRECT-[a-zA-Z0-9]{2}-Télév.*") && ssid.getBytes(StandardCharsets.UTF_8).length <= 32);
        // The SSID and passphrase the radio chose are the ones told to the hotspot listener.
        String passphrase = radio.getGroup().getPassphrase();
        assertFalse(passphrase.isEmpty());
        assertFalse(coreHeard("HotspotListener.onSsidChanged(" + ssid + ")").isEmpty());
        assertFalse(coreHeard("HotspotListener.onPassphraseChanged(" + passphrase + ")").isEmpty());
        // Group placement follows the station. With no station the group gets 2.4 GHz, channel 0
        // and goIntent 15. A station at 2437 MHz (channel 6) or at 5240 MHz (channel 48) puts the
        // group on the station's channel. At 5745 MHz (channel 149) the log reports AP plus
        // station concurrency as unsupported and goIntent 0.
        assertTrue(createGroupLogLine().contains("band: 2.4GHz, channel: 0, goIntent: 15"));
        station(2437);
        assertTrue(createGroupLogLine().contains("band: auto, channel: 6, station channel: 6"));
        station(5240);
        assertTrue(createGroupLogLine().contains("band: auto, channel: 48, station channel: 48"));
        station(5745);
        assertTrue(createGroupLogLine().contains("station channel: 149, AP + station concurrency supported: false, goIntent: 0..."));
        // A goFrequency preference of 5180 picks channel 36 even though the station stays on 149.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("goFrequency", "5180").commit();
        assertTrue(createGroupLogLine().contains("band: auto, channel: 36, station channel: 149"));
    }

    @Test
    public void onlyPeersWhoseWfdInfoOffersASessionAreConnected() {
        // Each row pairs a peer with the answer the private shouldConnectToPeer should give. A
        // null peer and a peer without WFD info are refused; the other rows vary WFD enabled,
        // session available and control port.
        Object[][] cases = {{null, false}, {peer(PEER, WifiP2pDevice.CONNECTED, null), false},
                {peer(PEER, WifiP2pDevice.CONNECTED, wfd(false, true, 7236)), true},
                {peer(PEER, WifiP2pDevice.CONNECTED, wfd(true, false, 0)), true},
                {peer(PEER, WifiP2pDevice.CONNECTED, wfd(true, false, 7236)), false},
                {peer(PEER, WifiP2pDevice.CONNECTED, wfd(false, false, 0)), false}};
        for (Object[] c : cases) {
            boolean connect = ReflectionHelpers.callInstanceMethod(hotspot, "shouldConnectToPeer", ClassParameter.from(WifiP2pDevice.class, c[0]));
            assertEquals(String.valueOf(c[0]), c[1], connect);
        }
    }

    @Test
    public void anInvitedPeerIsConnectedOncePerAddressUntilItsSessionIsCreated() throws Exception {
        station(0);
        startMiracast("TV");
        connectionChanged(true);
        WifiP2pDevice invited = peer(PEER, WifiP2pDevice.INVITED, null);
        invited.wpsConfigMethodsSupported = 0x0080;
        // An invited peer without WFD info, broadcast twice, is connected only once for its
        // address.
        peersChanged(invited);
        peersChanged(invited);
        assertEquals(1, coreHeard("MiracastListener.onClientConnecting(" + SESSION).size());

        // Creating the session stops the radio listening, and after that the invited peer is
        // connected again.
        Hotspot.sessionCreated(new MiracastListener(22), SESSION);
        settle();
        assertFalse(radio.isListening());
        peersChanged(invited);
        assertEquals(2, coreHeard("MiracastListener.onClientConnecting(" + SESSION).size());

        // Destroying the session resumes listening and clears the remembered invite address, so
        // the next broadcast connects a third time.
        Hotspot.sessionDestroyed(new MiracastListener(22), SESSION);
        settle();
        assertTrue(radio.isListening());
        assertTrue(ShadowLog.getLogsForTag("Hotspot").stream().anyMatch(log -> log.msg.contains("clearing invite address: " + PEER)));
        peersChanged(invited);
        assertEquals(3, coreHeard("MiracastListener.onClientConnecting(" + SESSION).size());
    }

    @Test
    public void peerStates() throws Exception {
        station(0);
        startMiracast("TV");
        // Before any connection change has formed the group, a WFD peer is not connected.
        peersChanged(peer(PEER, WifiP2pDevice.CONNECTED, wfd(true, true, 0)));
        assertTrue(coreHeard("MiracastListener.onClientConnected(").isEmpty());

        connectionChanged(true);
        WifiP2pDevice softApClient = peer("02:00:00:00:00:02", WifiP2pDevice.CONNECTED, null);
        softApClient.primaryDeviceType = null;
        // A connected peer with no primary device type counts as a hotspot client: the second
        // connection-status call made is true.
        peersChanged(softApClient);
        assertEquals("HotspotListener.onConnectionStatusChanged(true)", coreHeard("HotspotListener.onConnectionStatusChanged(").get(1));

        // A WFD control port of 7000 is passed on unchanged, unlike port 0.
        peersChanged(peer(PEER, WifiP2pDevice.CONNECTED, wfd(true, true, 7000)));
        assertEquals(1, coreHeard("MiracastListener.onClientConnected(" + SESSION + ", null, 7000,").size());
        Hotspot.sessionCreated(new MiracastListener(22), SESSION);
        settle();
        assertFalse(radio.isListening());
        // A peer that returns to available after its session was created makes the radio listen
        // again but reports no disconnect.
        peersChanged(peer(PEER, WifiP2pDevice.AVAILABLE, null));
        assertTrue(radio.isListening());
        assertTrue(coreHeard("MiracastListener.onClientDisconnected(").isEmpty());

        // With status display off, a hotspot-client change tells the listener nothing more.
        hotspot.setShowConnectionStatus(false);
        int told = coreHeard("HotspotListener.onConnectionStatusChanged(").size();
        peersChanged(softApClient);
        assertEquals(told, coreHeard("HotspotListener.onConnectionStatusChanged(").size());
    }

    @Test
    public void theFifthCreateFailureIsShown() {
        station(0);
        startMiracast("TV");
        // Four direct group creations after startMiracast show no toast; the fifth shows the
        // Miracast error toast.
        for (int i = 0; i < 4; i++) createGroupLogLine();
        assertNull(ShadowToast.getTextOfLatestToast());
        createGroupLogLine();
        assertEquals("Error starting Miracast:\nConsider restarting the screen to fix this issue.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void removingTheListenersStopsMiracastAndHandsOnTheLastValues() throws Exception {
        station(0);
        startMiracast("TV");
        connectionChanged(true);
        // restartPhilips remakes the group named after the device model instead of the device name
        // given to startMiracast.
        Hotspot.restartPhilips();
        settle();
        assertTrue(radio.getGroup().getNetworkName().endsWith("-" + android.os.Build.MODEL));

        int ssidsTold = coreHeard("HotspotListener.onSsidChanged(DIRECT-").size();
        // Clearing the hotspot listener still logs two more SSID calls.
        Hotspot.setHotspotListener(null);
        settle();
        assertEquals(ssidsTold + 2, coreHeard("HotspotListener.onSsidChanged(DIRECT-").size());

        // Clearing the Miracast listener undoes the setup: WFD off, Miracast mode disabled, no
        // listening and the group removed.
        Hotspot.setMiracastListener(null, null);
        settle();
        assertFalse(radio.getWfdInfo().isEnabled());
        assertEquals(WifiP2pManager.MIRACAST_DISABLED, radio.getMiracastMode());
        assertFalse(radio.isListening());
        assertNull(radio.getGroup());
    }
}
