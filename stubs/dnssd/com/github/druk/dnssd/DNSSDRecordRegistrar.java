// Stand-in for the dnssd library (not served by any registry here): an in-process replacement
// of the library and its daemon, written from what MDNSServiceManager and MDNSServiceBrowser call.
package com.github.druk.dnssd;

public interface DNSSDRecordRegistrar extends DNSSDService {
}
