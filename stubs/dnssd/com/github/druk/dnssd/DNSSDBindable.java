// Stand-in for the dnssd library (not served by any registry here): an in-process replacement
// of the library and its daemon, written from what MDNSServiceManager and MDNSServiceBrowser call.
package com.github.druk.dnssd;

import android.content.Context;

/** The system daemon's client; here every instance shares the in-process daemon of DNSSD. */
public class DNSSDBindable extends DNSSD {
    public DNSSDBindable(Context context) {
    }
}
