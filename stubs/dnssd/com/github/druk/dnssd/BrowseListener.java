// Stand-in for the dnssd library (not served by any registry here): an in-process replacement
// of the library and its daemon, written from what MDNSServiceManager and MDNSServiceBrowser call.
package com.github.druk.dnssd;

public interface BrowseListener extends BaseListener {
    void serviceFound(DNSSDService browser, int flags, int ifIndex, String serviceName, String regType, String domain);

    void serviceLost(DNSSDService browser, int flags, int ifIndex, String serviceName, String regType, String domain);
}
