/*
 * Holds one network service record (name, type, domain, host, port, TXT attributes, interface
 * index and addresses) and converts it into an NsdServiceInfo for Android service discovery.
 * Setters store values without validation; the TXT map and address list are the only collections.
 */
package com.sytatra.airserver.android.tv.service;

import android.net.nsd.NsdServiceInfo;
import android.os.Build;

import java.io.Serializable;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ServiceInfo implements Serializable
{
    private static final String TAG = "ServiceInfo";

    /**
     * Flags, interface index and resolved state are only stored here; createNsdServiceInfo does
     * not copy them.
     */
    private int mflags = 0;
    private String mServiceName = null;
    private String mServiceType = null;
    private String mDomain = null;
    private String mHostName = null;
    private int mPort = 0;
    private boolean mResolved = false;
    /**
     * setTxtRecord replaces this reference with the caller's map rather than a copy, so later
     * changes to that map show up here.
     */
    private Map<String, String> mTxtRecord = new HashMap<>();
    private int mIfIndex = 0;
    /**
     * Never reassigned; setInetAddresses clears and refills it in place.
     */
    private List<InetAddress> mInetAddresses = new ArrayList<>();

    public ServiceInfo()
    {
    }

    /**
     * Host stays null, port 0 and the TXT map empty, and the record is unresolved.
     */
    public ServiceInfo(String serviceName, String serviceType, String domain, int interfaceIndex)
    {
        setServiceName(serviceName);
        setServiceType(serviceType);
        setDomain(domain);
        setIfIndex(interfaceIndex);
    }

    public ServiceInfo(String serviceName, String serviceType, String domain, int interfaceIndex, String hostName, int port, Map<String, String> txtRecord)
    {
        setServiceName(serviceName);
        setServiceType(serviceType);
        setDomain(domain);
        setIfIndex(interfaceIndex);
        setHostName(hostName);
        setPort(port);
        setTxtRecord(txtRecord);
    }



    /**
     * Copies only name, type, port and TXT attributes; domain, host, addresses and interface index
     * are left out.
     */
    public NsdServiceInfo createNsdServiceInfo()
    {
        NsdServiceInfo nsdServiceInfo = new NsdServiceInfo();
        nsdServiceInfo.setServiceName(mServiceName);
        nsdServiceInfo.setServiceType(mServiceType);
        nsdServiceInfo.setPort(mPort);
        // Attributes are copied only on API level 21 and above; on older devices the result
        // carries no TXT entries.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Iteration holds the map's monitor, so other code locking the same map cannot modify
            // it during the copy.
            synchronized (mTxtRecord)
            {
                for(String key : mTxtRecord.keySet())
                {
                    nsdServiceInfo.setAttribute(key, mTxtRecord.get(key));
                }
            }
        }
        return nsdServiceInfo;
    }

    public int getFlags()
    {
        return mflags;
    }

    public void setFlags(int flags)
    {
        mflags = flags;
    }

    public String getServiceName()
    {
        return mServiceName;
    }

    public void setServiceName(String serviceName)
    {
        mServiceName = serviceName;
    }

    public String getServiceType()
    {
        return mServiceType;
    }

    public void setServiceType(String serviceType)
    {
        mServiceType = serviceType;
    }

    public String getDomain()
    {
        return mDomain;
    }

    public void setDomain(String domain)
    {
        mDomain = domain;
    }

    public String getHostName()
    {
        return mHostName;
    }

    public void setHostName(String hostName)
    {
        mHostName = hostName;
    }

    public int getPort()
    {
        return mPort;
    }

    public void setPort(int port)
    {
        mPort = port;
    }

    /**
     * Returns the live map, not a copy; changes made through it alter this record.
     */
    public Map<String, String> getAttributes()
    {
        return mTxtRecord;
    }

    /**
     * A repeated key overwrites the earlier value.
     */
    public void setAttribute(String key, String value)
    {
        mTxtRecord.put(key, value);
    }

    public void removeAttribute(String key)
    {
        mTxtRecord.remove(key);
    }

    public void setTxtRecord(Map<String, String> txtRecord)
    {
        mTxtRecord = txtRecord;
    }

    public int getIfIndex()
    {
        return mIfIndex;
    }

    public void setIfIndex(int ifIndex)
    {
        mIfIndex = ifIndex;
    }

    public boolean isResolved()
    {
        return mResolved;
    }

    public void setResolved(boolean resolved)
    {
        mResolved = resolved;
    }

    /**
     * Read-only view backed by the live list, so it reflects later changes.
     */
    public List<InetAddress> getInetAddresses()
    {
        return Collections.unmodifiableList(mInetAddresses);
    }

    /**
     * Replaces the contents rather than the list, so views obtained earlier see the new addresses.
     */
    public void setInetAddresses(List<InetAddress> inetAddresses)
    {
        mInetAddresses.clear();
        mInetAddresses.addAll(inetAddresses);
    }

    public void addIntetAddress(InetAddress inetAddress)
    {
        mInetAddresses.add(inetAddress);
    }

    @Override
    public String toString() {
        // Locale.ENGLISH keeps the numeric fields in ASCII digits whatever the device locale.
        return String.format(Locale.ENGLISH, "name: %s, type: %s, domain: %s, host: %s, port: %d, txtRecord: %s, flags: %d, ifIndex: %d, interfaces: %s",
                mServiceName, mServiceType, mDomain, mHostName, mPort, getAttributes().toString(), mflags, mIfIndex, mInetAddresses.toString());
    }
}
