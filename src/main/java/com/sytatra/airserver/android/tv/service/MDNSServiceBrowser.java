/*
 * Discovers mDNS services and reports them to a native object identified by mNativeObjectPtr.
 * browse reports lost services and failures directly, but sends each found service into resolve.
 * After resolution, resolve starts A and AAAA queries for the host. The first address from either
 * query schedules a submit on the main looper 50 ms later. The submit stops both queries and
 * passes the accumulated ServiceInfo to native serviceResolved. Setting the pointer to 0 through
 * dispose makes every listener return without calling native code.
 */
package com.sytatra.airserver.android.tv.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.sytatra.airserver.android.tv.utils.QLog;
import com.github.druk.dnssd.BrowseListener;
import com.github.druk.dnssd.DNSSD;
import com.github.druk.dnssd.DNSSDBindable;
import com.github.druk.dnssd.DNSSDException;
import com.github.druk.dnssd.DNSSDService;
import com.github.druk.dnssd.QueryListener;
import com.github.druk.dnssd.ResolveListener;
import com.github.druk.dnssd.TXTRecord;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.Map;

public class MDNSServiceBrowser {
    private static final String TAG = "MDNSServiceBrowser";
    /**
     * Indexed by a nibble value from 0 to 15 to give its uppercase hex digit.
     */
    private static final char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();

    // pointer to the browser object on the native side
    private long mNativeObjectPtr = 0;

    private final DNSSD mDnssd;

    /**
     * Runs the delayed submit on the main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public MDNSServiceBrowser(Context context, long nativeObjectPtr) {
        mNativeObjectPtr = nativeObjectPtr;
        mDnssd = new DNSSDBindable(context);
    }

    public long getNativeObjectPtr() {
        return mNativeObjectPtr;
    }

    /**
     * Copies each map entry into a TXTRecord; an empty map gives an empty record.
     */
    static TXTRecord parseTXTRecord(Map<String, String> map) {
        TXTRecord txtRecord = new TXTRecord();
        for (String key : map.keySet()) {
            txtRecord.set(key, map.get(key));
        }

        return txtRecord;
    }

    public void browse(final String regType) {
        try {
            mDnssd.browse(regType, new BrowseListener() {
                @Override
                public void serviceFound(DNSSDService service, int flags, int ifIndex, String serviceName, String regType, String domain) {
                    if (mNativeObjectPtr == 0) {
                        return;
                    }
                    // A found service is not reported directly; it reaches native code only after
                    // resolve obtains an address.
                    resolve(serviceName, regType, domain, ifIndex);
                }

                @Override
                public void serviceLost(DNSSDService service, int flags, int ifIndex, String serviceName, String regType, String domain) {
                    if (mNativeObjectPtr == 0) {
                        return;
                    }
                    MDNSServiceBrowser.this.serviceLost(new ServiceInfo(serviceName, regType, domain, ifIndex));
                }

                @Override
                public void operationFailed(DNSSDService service, int errorCode) {
                    if (mNativeObjectPtr == 0) {
                        return;
                    }
                    MDNSServiceBrowser.this.browseFailed(regType, errorCode);
                }
            });
        } catch (DNSSDException e) {
            QLog.e(TAG, "Error in browse: " + regType, e);
        }
    }

    /**
     * Produces two uppercase hex characters per byte, high nibble first. For example, {0x0A,
     * (byte) 0xFF} gives "0AFF", and an empty array gives "".
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            // Masking stops sign extension: byte -1 becomes 255 (nibbles 15 and 15) instead of -1,
            // which would index outside HEX_ARRAY.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_ARRAY[v >>> 4];
            hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
        }
        return new String(hexChars);
    }

    public void resolve(String serviceName, String regType, String domain, int ifIndex) {
        // Used only in log messages.
        final String fullServiceName = serviceName + "." + regType;
        try {
            mDnssd.resolve(0, ifIndex, serviceName, regType, domain, new ResolveListener() {
                @Override
                public void serviceResolved(DNSSDService resolver, int flags, int ifIndex, String fullName, String hostName, int port, Map<String, String> txtRecord) {
                    // The resolver is stopped at its first answer, so each resolve call handles
                    // one resolution.
                    resolver.stop();
                    if (mNativeObjectPtr == 0) {
                        return;
                    }
                    // Shared by both query listeners and the submit runnable, so addresses from
                    // either family build up in one object.
                    final ServiceInfo serviceInfo = new ServiceInfo(serviceName, regType, domain, ifIndex, hostName, port, txtRecord);
                    // An array lets the lambda reach query handles that are assigned after it is
                    // created. A slot stays null if its queryRecord call threw.
                    final DNSSDService[] queries = new DNSSDService[2];
                    // The queries end once the answers have had their 50 ms; the core hears of the
                    // service only if the browser was not disposed meanwhile.
                    final Runnable submit = () -> {
                        for (DNSSDService query : queries) {
                            if (query != null) query.stop();
                        }
                        // Checked again because dispose may have run during the 50 ms wait.
                        if (mNativeObjectPtr != 0) MDNSServiceBrowser.this.serviceResolved(serviceInfo);
                    };

                    try {
                        // A record, class IN
                        queries[0] = mDnssd.queryRecord(flags, ifIndex, hostName, 1, 1, true, new QueryListener() {

                            @Override
                            public void queryAnswered(DNSSDService query, int flags, int ifIndex, String fullName, int rrtype, int rrclass, byte[] rdata, int ttl) {
                                try {
                                    // Throws for rdata of the wrong length; the exception is
                                    // caught below and the bytes are logged as hex.
                                    final InetAddress addr = InetAddress.getByAddress(rdata);
                                    serviceInfo.addIntetAddress(addr);
                                    // Only the first address of either family schedules the
                                    // submit. For example, an A answer at 0 ms posts the submit
                                    // for 50 ms, and an AAAA answer at 20 ms only adds its
                                    // address.
                                    if (!serviceInfo.isResolved()) {
                                        serviceInfo.setResolved(true);
                                        mHandler.postDelayed(submit, 50);
                                    }
                                } catch (Throwable t) {
                                    QLog.e(TAG, "Error parsing v4 address: " + bytesToHex(rdata) + " for " + hostName, t);
                                }
                            }

                            @Override
                            public void operationFailed(DNSSDService service, int errorCode) {
                                QLog.e(TAG, "Error in queryRecord: " + fullServiceName + ", error: " + errorCode);
                            }
                        });

                        // AAAA record, class IN
                        queries[1] = mDnssd.queryRecord(flags, ifIndex, hostName, 28, 1, true, new QueryListener() {

                            @Override
                            public void queryAnswered(DNSSDService query, int flags, int ifIndex, String fullName, int rrtype, int rrclass, byte[] rdata, int ttl) {
                                try {
                                    final InetAddress addr = Inet6Address.getByAddress(rdata);
                                    serviceInfo.addIntetAddress(addr);
                                    if (!serviceInfo.isResolved()) {
                                        serviceInfo.setResolved(true);
                                        mHandler.postDelayed(submit, 50);
                                    }
                                } catch (Throwable t) {
                                    QLog.e(TAG, "Error parsing v6 address: " + bytesToHex(rdata) + " for " + hostName, t);
                                }
                            }

                            @Override
                            public void operationFailed(DNSSDService service, int errorCode) {
                                QLog.e(TAG, "Error in queryRecord: " + fullServiceName + ", error: " + errorCode);
                            }
                        });
                    } catch (DNSSDException err) {
                        QLog.e(TAG, "Error in resolve: " + fullServiceName, err);
                    }

                }

                @Override
                public void operationFailed(DNSSDService service, int errorCode) {
                    if (mNativeObjectPtr == 0) {
                        return;
                    }
                    // Reports the failure with the unresolved ServiceInfo: name, type, domain and
                    // interface only.
                    MDNSServiceBrowser.this.resolveFailed(new ServiceInfo(serviceName, regType, domain, ifIndex), errorCode);
                }
            });
        } catch (DNSSDException e) {
            QLog.e(TAG, "Error in resolve: " + fullServiceName, e);
        }
    }

    /**
     * Silences callbacks. A browse already started keeps running; a resolve ends at its answer and
     * its address queries once the service is submitted.
     */
    public void dispose() {
        mNativeObjectPtr = 0;
    }

    private native void serviceFound(ServiceInfo sinfo);

    private native void serviceLost(ServiceInfo sinfo);

    private native void serviceResolved(ServiceInfo sinfo);

    private native void browseFailed(String regType, int code);

    private native void resolveFailed(ServiceInfo sinfo, int code);
}
