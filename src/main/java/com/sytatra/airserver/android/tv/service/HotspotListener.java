/*
 * Forwards hotspot SSID, passphrase and connection state to native callbacks, keeping the native
 * delegate pointer for the native side.
 */
package com.sytatra.airserver.android.tv.service;

public class HotspotListener {

    // pointer to the delegate on the native side
    private long mDelegatePointer = -1;
    /**
     * Blocks construction without a delegate pointer; -1 remains only as the field's initial
     * value.
     */
    private HotspotListener() {
        // private constructor disabled
    }

    public HotspotListener(long delegatePointer) {
        mDelegatePointer = delegatePointer;
    }

    long getDelegatePointer() {
        return mDelegatePointer;
    }

    /**
     * Each setter only passes its value straight to the matching native method.
     */
    public void setSsid(String ssid) {
        onSsidChanged(ssid);
    }

    public void setPassphrase(String passphrase) {
        onPassphraseChanged(passphrase);
    }

    public void setConnectionStatus(boolean connected) {
        onConnectionStatusChanged(connected);
    }

    private native void onSsidChanged(String ssid);

    private native void onPassphraseChanged(String passphrase);

    private native void onConnectionStatusChanged(boolean connected);
}
