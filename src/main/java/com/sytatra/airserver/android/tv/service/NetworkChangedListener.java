package com.sytatra.airserver.android.tv.service;

public class NetworkChangedListener {
	// Address of the native delegate that receives the change notifications
	private long mDelegatePointer = 0;

	private native void onNetworkChanged();

	/**
	 * Leaves the delegate pointer at 0.
	 */
	@SuppressWarnings("unused")
	private NetworkChangedListener() {
	}

	public NetworkChangedListener(long delegatePointer) {
		this.mDelegatePointer = delegatePointer;
	}

	long getDelegatePointer() {
		return mDelegatePointer;
	}

	public void networkChanged() {
		// Native call; throws UnsatisfiedLinkError unless its library is loaded.
		onNetworkChanged();
	}

}
