/*
 * Forwards Miracast client connecting, connected and disconnected events, each keyed by an id, to
 * native callbacks, keeping the native delegate pointer for the native side.
 */
package com.sytatra.airserver.android.tv.service;

public class MiracastListener {

    // pointer to the delegate on the native side
    private long mDelegatePointer = -1;
    /**
     * Blocks construction without a delegate pointer.
     */
    private MiracastListener() {
        // private constructor disabled
    }

    public MiracastListener(long delegatePointer) {
        mDelegatePointer = delegatePointer;
    }

    long getDelegatePointer() {
        return mDelegatePointer;
    }


    /**
     * The public methods only pass their arguments straight to the native method of the same
     * event.
     */
    public void ClientConnecting(long id, String macAddress, String displayName) {
        onClientConnecting(id, macAddress, displayName);
    }

    public void ClientConnected(long id, String remoteAddress, int port, String remotePortAddress, String displayName) {
        onClientConnected(id, remoteAddress, port, remotePortAddress, displayName);
    }

    /**
     * Carries only the id, so native code must match it to an id from an earlier connect event.
     */
    public void ClientDisconnected(long id) {
        onClientDisconnected(id);
    }

    private native void onClientConnecting(long id, String macAddress, String displayName);
    private native void onClientConnected(long id, String remoteAddress, int port, String remotePortAddress, String displayName);
    private native void onClientDisconnected(long id);


}
