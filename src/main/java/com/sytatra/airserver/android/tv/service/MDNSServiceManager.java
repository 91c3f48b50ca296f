/*
 * Publishes local mDNS services through DNSSD and hands callers integer handles for later removal.
 * A Wi-Fi multicast lock is acquired on the first registration and released once the handle map
 * becomes empty. Callers pair registerService with unregisterService using the returned handle.
 * The registration listeners only log outcomes, so callers do not learn about asynchronous
 * failures.
 */
package com.sytatra.airserver.android.tv.service;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.sytatra.airserver.android.tv.utils.QLog;
import com.github.druk.dnssd.DNSSD;
import com.github.druk.dnssd.DNSSDBindable;
import com.github.druk.dnssd.DNSSDException;
import com.github.druk.dnssd.DNSSDRecordRegistrar;
import com.github.druk.dnssd.DNSSDRegistration;
import com.github.druk.dnssd.DNSSDService;
import com.github.druk.dnssd.RegisterListener;
import com.github.druk.dnssd.TXTRecord;

import java.util.HashMap;
import java.util.Map;

public class MDNSServiceManager {
    private static final String TAG = "MDNSServiceManager";

    private DNSSD mDnssd = null;
    private DNSSDRecordRegistrar mRecordRegistrar = null;
    /**
     * The last handle issued. It is incremented before use, so the first registration gets 1.
     */
    private int mServiceRegistrationHandle = 0;

    /**
     * Maps handle to registration. A value may be null when register threw.
     */
    private final Map<Integer, DNSSDService> mBonjourRegistrations = new HashMap<Integer, DNSSDService>();

    private WifiManager mWifiManager = null;

    /**
     * Null while not held. Non-null from the first registration until the map empties.
     */
    private WifiManager.MulticastLock mMulticastLock = null;

    public MDNSServiceManager(Context context) {
        mDnssd = new DNSSDBindable(context);
        mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    static TXTRecord parseTXTRecord(Map<String, String> map) {
        TXTRecord txtRecord = new TXTRecord();
        for (String key : map.keySet()) {
            txtRecord.set(key, map.get(key));
        }

        return txtRecord;
    }

    private DNSSDService registerServiceInternal(ServiceInfo serviceInfo) {

        if (mMulticastLock == null) {
            mMulticastLock = mWifiManager.createMulticastLock("MDNSServiceManager");
            // Reference counted, but acquired once here and released once in
            // unregisterServiceInternal, so the count stays at one.
            mMulticastLock.setReferenceCounted(true);
            mMulticastLock.acquire();
        }

        QLog.d(TAG, "registering serviceInfo: " + serviceInfo);

        DNSSDService service = null;
        try {
            service = mDnssd.register(serviceInfo.getFlags(),
                    serviceInfo.getIfIndex(),
                    serviceInfo.getServiceName(),
                    serviceInfo.getServiceType(),
                    serviceInfo.getDomain(),
                    serviceInfo.getHostName(),
                    serviceInfo.getPort(),
                    parseTXTRecord(serviceInfo.getAttributes()),
                    new RegisterListener() {

                        @Override
                        public void serviceRegistered(DNSSDRegistration registration, int flags, String serviceName, String regType, String domain) {
                            QLog.d(TAG, "Bonjour record registered: " + serviceName + " " + regType);
                        }

                        @Override
                        public void operationFailed(DNSSDService service, int errorCode) {
                            QLog.d(TAG, "Bonjour registration failed: " + errorCode);
                        }
                    });
        } catch (DNSSDException e) {
            QLog.e(TAG, "Error in registerServiceInternal: " + serviceInfo, e);
        }
        // Null when register threw DNSSDException.
        return service;
    }

    public int registerService(ServiceInfo serviceInfo) {
        final DNSSDService bonjourService = registerServiceInternal(serviceInfo);
        // The handle is stored and returned even when the registration is null, so a failed
        // register still uses up a handle. Two calls return 1 and then 2.
        mBonjourRegistrations.put(++mServiceRegistrationHandle, bonjourService);
        return mServiceRegistrationHandle;
    }

    private boolean unregisterServiceInternal(int handle) {
        // An unknown handle gives null and a false result, but the lock check below still runs.
        DNSSDService bonjourService = mBonjourRegistrations.remove(handle);
        boolean success = false;
        if (bonjourService != null) {
            bonjourService.stop();
            success = true;
        }

        // The lock is released only when the last stored handle has been removed.
        if (mBonjourRegistrations.isEmpty()) {
            if (mMulticastLock != null) {
                mMulticastLock.release();
                mMulticastLock = null;
            }
        }
        return success;
    }

    public void unregisterService(int handle) {
        unregisterServiceInternal(handle);
    }

}
