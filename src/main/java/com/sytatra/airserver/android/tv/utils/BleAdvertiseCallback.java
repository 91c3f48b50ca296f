/*
 * Reports to the log whether starting a BLE advertisement succeeded, naming each known failure
 * code.
 */
package com.sytatra.airserver.android.tv.utils;

import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseSettings;

public class BleAdvertiseCallback extends AdvertiseCallback
{
    private static final String TAG = "BleAdvertiseCallback";

    @Override
    public void onStartSuccess(AdvertiseSettings settingsInEffect)
    {
        super.onStartSuccess(settingsInEffect);
        // Success is logged at info level together with the string form of the settings the
        // platform reports.
        QLog.i(TAG, "BLE onStartSuccess: " + settingsInEffect);
    }

    @Override
    public void onStartFailure(int errorCode)
    {
        super.onStartFailure(errorCode);
        // Five known failure codes are logged by name; any other value is logged as its number, so
        // unlisted codes still appear.
        switch(errorCode)
        {
            case AdvertiseCallback.ADVERTISE_FAILED_ALREADY_STARTED:
                QLog.e(TAG, "BLE publish failed: ADVERTISE_FAILED_ALREADY_STARTED");
            break;
            case AdvertiseCallback.ADVERTISE_FAILED_DATA_TOO_LARGE:
                QLog.e(TAG, "BLE publish failed: ADVERTISE_FAILED_DATA_TOO_LARGE");
            break;
            case AdvertiseCallback.ADVERTISE_FAILED_FEATURE_UNSUPPORTED:
                QLog.e(TAG, "BLE publish failed: ADVERTISE_FAILED_FEATURE_UNSUPPORTED");
            break;
            case AdvertiseCallback.ADVERTISE_FAILED_INTERNAL_ERROR:
                QLog.e(TAG, "BLE publish failed: ADVERTISE_FAILED_INTERNAL_ERROR");
            break;
            case AdvertiseCallback.ADVERTISE_FAILED_TOO_MANY_ADVERTISERS:
                QLog.e(TAG, "BLE publish failed: ADVERTISE_FAILED_TOO_MANY_ADVERTISERS");
            break;
            default:
                QLog.e(TAG, "BLE publish failed with code: " + errorCode);
            break;
        }
    }
}
