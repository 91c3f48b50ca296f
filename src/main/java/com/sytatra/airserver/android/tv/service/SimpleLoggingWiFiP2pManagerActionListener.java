/*
 * Logs the outcome of a Wi-Fi P2P request, prefixing each line with the action label given at
 * construction and naming known failure codes.
 */
package com.sytatra.airserver.android.tv.service;

import android.net.wifi.p2p.WifiP2pManager;

import com.sytatra.airserver.android.tv.utils.QLog;

public class SimpleLoggingWiFiP2pManagerActionListener implements WifiP2pManager.ActionListener
{
    private static final String TAG = "P2pManagerListener";

    private String mAction = "";

    public SimpleLoggingWiFiP2pManagerActionListener(String action)
    {
        mAction = action;
    }

    @Override
    public void onSuccess()
    {
        QLog.d(TAG, mAction + " completed successfully");
    }

    @Override
    public void onFailure(int errorCode)
    {
        final String errorText = toWiFiP2pManagerErrorString(errorCode);
        QLog.e(TAG, mAction + " failed with error: " + errorText);
    }

    /**
     * Three codes map to their constant names; any other, say 99, yields "p2p Unexpected error
     * (99)".
     */
    public static String toWiFiP2pManagerErrorString(int errorCode)
    {
        switch(errorCode)
        {
            case WifiP2pManager.BUSY:
            return "BUSY";
            case WifiP2pManager.NO_SERVICE_REQUESTS:
            return "NO_SERVICE_REQUESTS";
            case WifiP2pManager.P2P_UNSUPPORTED:
            return "P2P_UNSUPPORTED";
            default:
            return "p2p Unexpected error (" + errorCode + ")";
        }
    }
}
