// Stand-in for the dnssd library (not served by any registry here): an in-process replacement
// of the library and its daemon, written from what MDNSServiceManager and MDNSServiceBrowser call.
package com.github.druk.dnssd;

import java.util.Map;

public interface ResolveListener extends BaseListener {
    void serviceResolved(DNSSDService resolver, int flags, int ifIndex, String fullName, String hostName, int port, Map<String, String> txtRecord);
}
