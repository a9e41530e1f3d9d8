/*
 * Handles accessories that report their buttons as vendor-specific headset events. start reports
 * the PTT2 capability to the listener and registers a receiver for the subclass's vendor id and
 * for ACL disconnects. The receiver turns TALK and SOS events into PTT1 and alert press or release
 * calls. mLastEvent remembers the previous event so that repeats are dropped; stop clears it and
 * unregisters the receiver.
 */
package com.motorola.ptt.thirds.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

abstract public class GenericBluetoothDeviceHandler extends BluetoothDeviceHandler {

    private static final String SOS_EVENT = "SOS";
    private static final String TALK_EVENT = "TALK";
    private static final String PRESSED_TALK_EVENT = "TALK+1";

    private BluetoothAdapter mBluetoothAdapter;
    private String mLastEvent = null;

    public GenericBluetoothDeviceHandler(Context context, BluetoothDevice device, DeviceListener listener) {
        super(context, device, listener);
    }

    @Override
    public void start() {
        // With no adapter the listener is told at once that the device is gone, which makes
        // SPPService stop.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter != null) {
            mDeviceListener.onDeviceConnected(hasPtt2Button());
            IntentFilter filter = new IntentFilter(BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT);
            // The category limits vendor events to the subclass's company id. An ACL broadcast
            // carries no category, so it still passes the filter.
            filter.addCategory(BluetoothHeadset.VENDOR_SPECIFIC_HEADSET_EVENT_COMPANY_ID_CATEGORY +
                    "." + getHeadsetVendorId());
            filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            mContext.registerReceiver(mReceiver, filter);
        } else {
            mDeviceListener.onDeviceDisconnected();
        }
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                // The listener hears of the disconnect only when the last event was a talk press;
                // the repeat-check state is cleared in every case.
                if(PRESSED_TALK_EVENT.equals(mLastEvent)) {
                    mDeviceListener.onDeviceDisconnected();
                }
                mLastEvent = null;
            } else if (BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT.equals(action)) {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    Object[] args = (Object[]) extras.get(BluetoothHeadset.EXTRA_VENDOR_SPECIFIC_HEADSET_EVENT_ARGS);
                    // Expects exactly an event name and an Integer state; any other shape is
                    // ignored.
                    if (args != null && args.length == 2) {
                        String eventName = (String) args[0];
                        // Only state 1 counts as a press; any other value counts as a release.
                        boolean pressed = (Integer) args[1] == 1;

                        String newEvent = eventName + "+" + args[1];
                        // Example: TALK+1 followed by TALK+1 sends one press, while TALK+1,
                        // TALK+0, TALK+1 sends press, release, press.
                        if (newEvent.equals(mLastEvent)) {
                            return;
                        }

                        // Unrecognized names send nothing but still replace mLastEvent below, so
                        // TALK+1, other+1, TALK+1 delivers two presses.
                        switch (eventName) {
                            case TALK_EVENT: {
                                if (pressed) {
                                    mDeviceListener.onPtt1Pressed();
                                } else {
                                    mDeviceListener.onPtt1Released();
                                }
                                break;
                            }
                            case SOS_EVENT: {
                                if (pressed) {
                                    mDeviceListener.onAlertPressed();
                                } else {
                                    mDeviceListener.onAlertReleased();
                                }
                                break;
                            }
                        }

                        mLastEvent = newEvent;
                    }
                }
            }
        }
    };

    @Override
    public void stop() {
        mBluetoothAdapter = null;
        mLastEvent = null;
        // Throws IllegalArgumentException when start did not register the receiver, as happens
        // when no adapter was found.
        mContext.unregisterReceiver(mReceiver);
    }

    /**
     * Appended to the company-id category in start to select this vendor's events.
     */
    protected abstract int getHeadsetVendorId();

}
