/*
 * Base for handlers that turn a Bluetooth accessory's button signals into DeviceListener
 * callbacks. Subclasses supply start, stop and hasPtt2Button, and the constructor records the PTT2
 * capability in preferences.
 */
package com.motorola.ptt.thirds.device;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.preference.PreferenceManager;

import com.motorola.ptt.analytics.AnalyticsWrapper;

public abstract class BluetoothDeviceHandler {

    protected final Context mContext;
    protected final DeviceListener mDeviceListener;
    BluetoothDevice mDevice;

    BluetoothDeviceHandler(Context context, BluetoothDevice device, DeviceListener listener) {
        mContext = context.getApplicationContext();
        mDevice = device;
        mDeviceListener = listener;

        AnalyticsWrapper.logBluetoothVoiceResponder(device.getName());

        // hasPtt2Button runs here inside the base constructor, before any subclass constructor
        // body. Its answer therefore cannot depend on fields that a subclass constructor sets.
        PreferenceManager.getDefaultSharedPreferences(mContext).edit()
                .putBoolean("preference_voice_responder_has_ptt2", hasPtt2Button())
                .apply();
    }

    public abstract void start();
    public abstract void stop();
    protected abstract boolean hasPtt2Button();

}
