/*
 * Decodes a one-byte button bitmask from LE notifications into DeviceListener press and release
 * calls. A connection triggers service discovery, and discovery turns on notifications for the
 * buttons characteristic. Each change is posted to a private HandlerThread, so decoding happens
 * one value at a time. A held button is kept alive by bit 0x80; if no such value arrives within
 * 2000 ms, a Timer releases the button. Both the handler thread and the timer thread read and
 * write the button fields.
 */
package com.motorola.ptt.thirds.device.aina;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.HandlerThread;

import com.motorola.ptt.thirds.device.DeviceListener;

import java.util.Timer;
import java.util.TimerTask;

class AinaGattCallback extends BluetoothGattCallback {

    /**
     * Delay in milliseconds before a held button is released when no heartbeat arrives.
     */
    private static final int HEARTBEAT_TIMEOUT = 2000;

    private final DeviceListener mDeviceListener;
    private final Handler mHandler;

    /**
     * The last value passed to handleNewButtonPressed, used to detect a change; a release does not
     * clear it.
     */
    private int mLastPressedButton;
    /**
     * The single bit chosen as the held button, or 0 when no button is held.
     */
    private int mCurrentPressedButton;
    private Timer mHeartbeatTimer;

    AinaGattCallback(DeviceListener deviceListener) {
        mDeviceListener = deviceListener;
        // A dedicated Looper, so work posted by the GATT callbacks runs in order away from the
        // thread that delivers them.
        HandlerThread gattCallbackThread = new HandlerThread(AinaGattCallback.class.getSimpleName());
        gattCallbackThread.start();
        mHandler = new Handler(gattCallbackThread.getLooper());
    }

    @Override public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        switch (newState) {
            case BluetoothProfile.STATE_CONNECTED:
                gatt.discoverServices();
                // Reports connected, with PTT2 available, as soon as the link is up and before
                // discovery finishes.
                mDeviceListener.onDeviceConnected(true);
                break;

            case BluetoothProfile.STATE_DISCONNECTED:
                mDeviceListener.onDeviceDisconnected();
                break;
        }
    }

    @Override public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        // If the service is missing, no notifications are enabled and no button events ever
        // arrive.
        if (gatt.getService(AinaBleCharacteristics.BLE_SERVICE_UUID) == null) {
            return;
        }
        BluetoothGattCharacteristic btButtonsCharacteristics = gatt
                .getService(AinaBleCharacteristics.BLE_SERVICE_UUID)
                .getCharacteristic(AinaBleCharacteristics.AinaBleButtons.BUTTONS_UUID);
        if (gatt.setCharacteristicNotification(btButtonsCharacteristics, true)) {
            // The descriptor at index 1 is written with ENABLE_NOTIFICATION_VALUE, so that the
            // device sends changes to onCharacteristicChanged.
            BluetoothGattDescriptor btDescriptor = btButtonsCharacteristics.getDescriptors().get(1);
            btDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(btDescriptor);
        }
    }

    @Override public void onCharacteristicChanged(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
        // Reads the first byte as an unsigned value from 0 to 255.
        final Integer value = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);

        // Process the received value asynchronously on the handler thread.
        mHandler.post(new Runnable() {
            // Trace: 0x81 with nothing held selects 0x01, reports PTT1 pressed and restarts the
            // timer for the heartbeat bit. A following 0x80 finds bit 0x01 clear, so it reports
            // the release, sets the current button to 0, selects nothing and stores 0 as the last
            // button.
            @Override public void run() {
                // Check for button release. The button was pressed, and is now released
                if (mCurrentPressedButton != 0 && (value & mCurrentPressedButton) == 0) {
                    releasePressedButton();
                    cancelHeartbeatTimer();
                }

                // Check for button press. There is no button currently pressed
                if (mCurrentPressedButton == 0) {
                    updateCurrentPressedButton(value);
                }

                // Check for new button pressing. A button is pressed, and it's different from the last one that was pressed.
                if (mCurrentPressedButton != mLastPressedButton) {
                    handleNewButtonPressed();
                    if (mCurrentPressedButton != 0) {
                        startHeartbeatTimer();
                    }
                }

                // Check for heartbeat.
                boolean heartbeatReceived = (value & 0x80) != 0;
                if (heartbeatReceived) {
                    startHeartbeatTimer();
                }
            }
        });
    }

    /**
     * Values with no case, such as 0, make no call but are still stored as the last button.
     */
    private void handleNewButtonPressed() {
        switch (mCurrentPressedButton) {
            case 0x01:      // PTT 1
                mDeviceListener.onPtt1Pressed();
                break;

            case 0x04:      // PTT 2
                mDeviceListener.onPtt2Pressed();
                break;

            case 0x02:      // ALERT
                mDeviceListener.onAlertPressed();
                break;
        }
        mLastPressedButton = mCurrentPressedButton;
    }

    /**
     * Chooses the first set bit in a fixed order, so only one button wins. For example, 0x03
     * selects 0x02 (alert), not 0x01.
     */
    private void updateCurrentPressedButton(Integer value) {
        if (mCurrentPressedButton == 0) mCurrentPressedButton = (value & 0x02);
        if (mCurrentPressedButton == 0) mCurrentPressedButton = (value & 0x20);
        if (mCurrentPressedButton == 0) mCurrentPressedButton = (value & 0x08);
        if (mCurrentPressedButton == 0) mCurrentPressedButton = (value & 0x10);
        if (mCurrentPressedButton == 0) mCurrentPressedButton = (value & 0x01);
        if (mCurrentPressedButton == 0) mCurrentPressedButton = (value & 0x04);
        if (mCurrentPressedButton == 0) mCurrentPressedButton = (value & 0x02);
    }

    /**
     * A cancelled Timer cannot be scheduled again, which is why startHeartbeatTimer always creates
     * a new one.
     */
    private void cancelHeartbeatTimer() {
        if (mHeartbeatTimer != null) {
            mHeartbeatTimer.cancel();
            mHeartbeatTimer.purge();
        }
    }

    private void startHeartbeatTimer() {
        cancelHeartbeatTimer();

        mHeartbeatTimer = new Timer();
        TimerTask heartbeatTask = new TimerTask() {
            @Override public void run() {
                releasePressedButton();
            }
        };
        // A one-shot task that runs on the Timer's own thread and releases whatever button is held
        // at that moment.
        mHeartbeatTimer.schedule(heartbeatTask, HEARTBEAT_TIMEOUT);
    }

    /**
     * Resets the current button to 0 so the next value can select a button; with no button held,
     * no callback is made.
     */
    private void releasePressedButton() {
        switch (mCurrentPressedButton) {
            case 0x01:      // PTT 1
                mDeviceListener.onPtt1Released();
                break;

            case 0x04:      // PTT 2
                mDeviceListener.onPtt2Released();
                break;

            case 0x02:      // ALERT
                mDeviceListener.onAlertReleased();
                break;
        }
        mCurrentPressedButton = 0;
    }
}
