/*
 * Exercises mDNS publishing and discovery through MDNSServiceManager and MDNSServiceBrowser, which
 * are built on the dnssd library. What the browser passes to the core is checked as messages
 * logged under the tag core, named MDNSServiceBrowser.<method>(...). Resolution arrives
 * asynchronously on the main looper, while unregistering reports a loss at once. The Wi-Fi
 * multicast lock is held while a registration remains and is released after the last one goes.
 */
package com.sytatra.airserver.android.tv.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.github.druk.dnssd.DNSSD;
import com.sytatra.airserver.android.tv.utils.QLog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class MDNSTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void loadCore() {
        QLog.setup(app);
    }

    /**
     * Messages under the tag core for one browser method, matched by the
     * MDNSServiceBrowser.method( prefix.
     */
    private static List<String> coreHeard(String method) {
        return ShadowLog.getLogsForTag("core").stream().map(log -> log.msg)
                .filter(msg -> msg.startsWith("MDNSServiceBrowser." + method + "(")).collect(Collectors.toList());
    }

    /**
     * A service with one TXT attribute, model=TV, which the resolved message shows as txtRecord
     * {model=TV}.
     */
    private static ServiceInfo service(String name, String type, int port) {
        ServiceInfo info = new ServiceInfo();
        info.setServiceName(name);
        info.setServiceType(type);
        info.setPort(port);
        info.setAttribute("model", "TV");
        return info;
    }

    private boolean multicastLockHeld() {
        // True while the WifiManager shadow counts any active lock.
        return shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).getActiveLockCount() > 0;
    }

    @Test
    public void aPublishedServiceIsBrowsedResolvedAndLost() {
        MDNSServiceManager manager = new MDNSServiceManager(app);
        int handle = manager.registerService(service("Living Room", "_job._tcp", 7000));

        MDNSServiceBrowser browser = new MDNSServiceBrowser(app, 1);
        browser.browse("_job._tcp");
        // Nothing is resolved synchronously; the result appears only after the main looper has run
        // for 50 ms.
        assertTrue(coreHeard("serviceResolved").isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        List<String> resolved = coreHeard("serviceResolved");
        assertEquals(1, resolved.size());
        assertTrue(resolved.get(0), resolved.get(0).matches(
                "MDNSServiceBrowser.serviceResolved\\(name: Living Room, type: _job._tcp, domain: local., host: .+, port: 7000, "
                        + "txtRecord: \\{model=TV\\}, flags: 0, ifIndex: 0, interfaces: \\[.*\\d.*\\]\\)"));

        // Unregistering reports the loss at once, without idling the looper.
        manager.unregisterService(handle);
        assertEquals(1, coreHeard("serviceLost").size());
        assertTrue(coreHeard("serviceLost").get(0).contains("name: Living Room, type: _job._tcp"));
    }

    @Test
    public void handlesAndTheMulticastLock() {
        MDNSServiceManager manager = new MDNSServiceManager(app);
        int first = manager.registerService(service("one", "_lock._tcp", 1));
        // Port 70000 is beyond the 16-bit limit of 65535, so this registration fails, yet it still
        // takes handle 2.
        int failed = manager.registerService(service("two", "_lock._tcp", 70000));
        int third = manager.registerService(service("three", "_lock._tcp", 3));
        assertEquals(List.of(1, 2, 3), List.of(first, failed, third));
        assertTrue(multicastLockHeld());
        // The lock stays held while the third registration remains; only releasing that one frees
        // the lock.
        manager.unregisterService(first);
        manager.unregisterService(failed);
        assertTrue(multicastLockHeld());
        manager.unregisterService(third);
        assertFalse(multicastLockHeld());
        // Handles keep counting after all are released: the next one is 4, not 1, and the lock is
        // taken again.
        assertEquals(4, manager.registerService(service("four", "_lock._tcp", 4)));
        assertTrue(multicastLockHeld());
    }

    @Test
    public void afterDisposeNothingReachesTheCoreAndFailuresDoBefore() {
        MDNSServiceBrowser browser = new MDNSServiceBrowser(app, 1);
        // Failures are reported synchronously: resolving an unknown service and browsing a
        // malformed type each log one call, the second one with DNSSD.BAD_PARAM.
        browser.resolve("nobody", "_none._tcp", "local.", 0);
        assertEquals(1, coreHeard("resolveFailed").size());
        browser.browse("not a type");
        assertEquals(List.of("MDNSServiceBrowser.browseFailed(not a type, " + DNSSD.BAD_PARAM + ")"), coreHeard("browseFailed"));

        MDNSServiceManager manager = new MDNSServiceManager(app);
        manager.registerService(service("early", "_gone._tcp", 4));
        browser.browse("_gone._tcp");
        // After dispose, neither the earlier service nor one registered and removed later reaches
        // the core, even after 100 ms, and the native pointer reads 0.
        browser.dispose();
        int handle = manager.registerService(service("late", "_gone._tcp", 5));
        manager.unregisterService(handle);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(coreHeard("serviceResolved").isEmpty());
        assertTrue(coreHeard("serviceLost").isEmpty());
        assertEquals(0, browser.getNativeObjectPtr());
    }

    @Test
    public void bytesToHexAndTheNsdCopy() {
        // Each byte becomes two upper-case hex digits, with 0xFF and 0x80 not sign-extended; an
        // empty array gives an empty string.
        assertEquals("0AFF80", MDNSServiceBrowser.bytesToHex(new byte[] {0x0A, (byte) 0xFF, (byte) 0x80}));
        assertEquals("", MDNSServiceBrowser.bytesToHex(new byte[0]));

        ServiceInfo info = new ServiceInfo("name", "_nsd._tcp", "local.", 3, "host", 8080, new java.util.HashMap<>(Map.of("k", "v")));
        // The NSD copy keeps the name, the port and the attributes as bytes, but its host stays
        // null even though the ServiceInfo named one.
        NsdServiceInfo nsd = info.createNsdServiceInfo();
        assertEquals("name", nsd.getServiceName());
        assertEquals(8080, nsd.getPort());
        assertEquals("v", new String(nsd.getAttributes().get("k")));
        assertNull(nsd.getHost());
    }
}
