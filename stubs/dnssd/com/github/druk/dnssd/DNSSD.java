// Stand-in for the dnssd library (not served by any registry here): an in-process replacement
// of the library and its daemon, written from what MDNSServiceManager and MDNSServiceBrowser call.
// It sends nothing on the network: services registered in this process are what browse finds,
// and host addresses are what this machine resolves the host name to.
package com.github.druk.dnssd;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class DNSSD {
    /** The DNS-SD error codes this replacement answers with. */
    public static final int NO_SUCH_NAME = -65538;
    public static final int BAD_PARAM = -65540;
    public static final int NO_SUCH_RECORD = -65554;

    private static final String DEFAULT_DOMAIN = "local.";
    private static final int TTL = 120;

    // the daemon's state, shared by every client in the process
    private static final Object sLock = new Object();
    private static final List<Registration> sRegistrations = new ArrayList<>();
    private static final List<Browser> sBrowsers = new ArrayList<>();

    private static String trimDot(String name) {
        return name != null && name.endsWith(".") ? name.substring(0, name.length() - 1) : name;
    }

    private static String domainOrDefault(String domain) {
        return domain == null || domain.isEmpty() ? DEFAULT_DOMAIN : domain;
    }

    private static String localHostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            return "localhost";
        }
    }

    private class Registration implements DNSSDRegistration {
        final int ifIndex;
        final String name, type, domain, host;
        final int port;
        final Map<String, String> txt;

        Registration(int ifIndex, String name, String type, String domain, String host, int port, Map<String, String> txt) {
            this.ifIndex = ifIndex;
            this.name = name;
            this.type = type;
            this.domain = domain;
            this.host = host;
            this.port = port;
            this.txt = txt;
        }

        boolean isOfType(String regType) {
            return trimDot(type).equalsIgnoreCase(trimDot(regType));
        }

        @Override
        public void stop() {
            List<Browser> browsers;
            synchronized (sLock) {
                if (!sRegistrations.remove(this)) {
                    return;
                }
                browsers = browsersOf(this);
            }
            for (Browser browser : browsers) {
                browser.listener.serviceLost(browser, 0, ifIndex, name, type, domain);
            }
        }
    }

    private static class Browser implements DNSSDService {
        final String type;
        final BrowseListener listener;

        Browser(String type, BrowseListener listener) {
            this.type = type;
            this.listener = listener;
        }

        @Override
        public void stop() {
            synchronized (sLock) {
                sBrowsers.remove(this);
            }
        }
    }

    /** The browsers of the registration's type; the caller holds sLock. */
    private static List<Browser> browsersOf(Registration registration) {
        List<Browser> browsers = new ArrayList<>();
        for (Browser browser : sBrowsers) {
            if (registration.isOfType(browser.type)) browsers.add(browser);
        }
        return browsers;
    }

    /** A resolve or a query: it answers at once, so stopping it has nothing left to end. */
    private static class OneShot implements DNSSDService {
        @Override
        public void stop() {
        }
    }

    /**
     * Here the register and browse callbacks run on the caller's thread before the method returns,
     * whereas the library delivers them asynchronously from its connection to the daemon.
     */
    public DNSSDService register(int flags, int ifIndex, String serviceName, String regType, String domain,
                                 String host, int port, TXTRecord txtRecord, RegisterListener listener) throws DNSSDException {
        if (regType == null || port < 0 || port > 65535) {
            throw new DNSSDException("bad registration: " + regType + " port " + port);
        }
        String name = serviceName == null || serviceName.isEmpty() ? localHostName() : serviceName;
        Registration registration = new Registration(ifIndex, name, regType, domainOrDefault(domain),
                host == null || host.isEmpty() ? localHostName() : host, port,
                txtRecord == null ? new TXTRecord().toMap() : txtRecord.toMap());
        List<Browser> browsers;
        synchronized (sLock) {
            sRegistrations.add(registration);
            browsers = browsersOf(registration);
        }
        listener.serviceRegistered(registration, flags, name, regType, registration.domain);
        for (Browser browser : browsers) {
            browser.listener.serviceFound(browser, 0, ifIndex, name, regType, registration.domain);
        }
        return registration;
    }

    public DNSSDService browse(String regType, BrowseListener listener) throws DNSSDException {
        if (regType == null) {
            throw new DNSSDException("no service type to browse");
        }
        Browser browser = new Browser(regType, listener);
        if (!regType.matches("_[^.]+\\._(tcp|udp)\\.?")) {
            listener.operationFailed(browser, BAD_PARAM);
            return browser;
        }
        List<Registration> found = new ArrayList<>();
        synchronized (sLock) {
            sBrowsers.add(browser);
            for (Registration registration : sRegistrations) {
                if (registration.isOfType(regType)) found.add(registration);
            }
        }
        for (Registration registration : found) {
            listener.serviceFound(browser, 0, registration.ifIndex, registration.name, registration.type, registration.domain);
        }
        return browser;
    }

    public DNSSDService resolve(int flags, int ifIndex, String serviceName, String regType, String domain,
                                ResolveListener listener) throws DNSSDException {
        OneShot resolver = new OneShot();
        Registration match = null;
        synchronized (sLock) {
            for (Registration registration : sRegistrations) {
                if (registration.name.equals(serviceName) && registration.isOfType(regType)
                        && trimDot(registration.domain).equalsIgnoreCase(trimDot(domainOrDefault(domain)))) {
                    match = registration;
                    break;
                }
            }
        }
        if (match == null) {
            listener.operationFailed(resolver, NO_SUCH_NAME);
        } else {
            String fullName = match.name + "." + trimDot(match.type) + "." + match.domain;
            listener.serviceResolved(resolver, flags, ifIndex, fullName, match.host, match.port, match.txt);
        }
        return resolver;
    }

    /**
     * Answers an A (rrtype 1) or AAAA (rrtype 28) query with each address of that family that this
     * machine resolves the host name to.
     */
    public DNSSDService queryRecord(int flags, int ifIndex, String fullName, int rrtype, int rrclass,
                                    boolean listenForUpdates, QueryListener listener) throws DNSSDException {
        // rrclass and listenForUpdates are ignored here, and the answers are given once on the
        // calling thread; the library passes both to the daemon's query.
        OneShot query = new OneShot();
        List<byte[]> answers = new ArrayList<>();
        try {
            for (InetAddress address : InetAddress.getAllByName(trimDot(fullName))) {
                if ((rrtype == 1 && address instanceof Inet4Address) || (rrtype == 28 && address instanceof Inet6Address)) {
                    answers.add(address.getAddress());
                }
            }
        } catch (Exception e) {
            // no address: answered below as a failure
        }
        if (answers.isEmpty()) {
            listener.operationFailed(query, NO_SUCH_RECORD);
        }
        for (byte[] rdata : answers) {
            listener.queryAnswered(query, flags, ifIndex, fullName, rrtype, rrclass, rdata, TTL);
        }
        return query;
    }
}
