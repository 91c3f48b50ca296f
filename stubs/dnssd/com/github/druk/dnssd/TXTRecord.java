// Stand-in for the dnssd library (not served by any registry here): an in-process replacement
// of the library and its daemon, written from what MDNSServiceManager and MDNSServiceBrowser call.
package com.github.druk.dnssd;

import java.util.LinkedHashMap;
import java.util.Map;

/** The key/value pairs of a service's TXT record. */
public class TXTRecord {
    private final Map<String, String> mEntries = new LinkedHashMap<>();

    public void set(String key, String value) {
        mEntries.put(key, value);
    }

    Map<String, String> toMap() {
        return new LinkedHashMap<>(mEntries);
    }
}
