// Stand-in for the dnssd library (not served by any registry here): an in-process replacement
// of the library and its daemon, written from what MDNSServiceManager and MDNSServiceBrowser call.
package com.github.druk.dnssd;

/** A running operation: a registration, a browse, a resolve or a query. */
public interface DNSSDService {
    /** Ends the operation; a registration's service is withdrawn. */
    void stop();
}
