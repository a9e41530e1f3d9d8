/*
 * Turns the Aina text commands received over SPP into DeviceListener calls, and on LE hands the
 * work to AinaGattCallback. mLastPressedButton records the one PTT button that is held, so a
 * second PTT press is ignored until the first is released, and alert events are ignored while a
 * PTT is held. Volume commands are always forwarded. stop() sends the release for a PTT that is
 * still held.
 */
package com.motorola.ptt.thirds.device.aina;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCallback;
import android.content.Context;

import com.motorola.ptt.thirds.device.DeviceListener;
import com.motorola.ptt.thirds.device.GenericSppBluetoothDeviceHandler;

public final class AinaDeviceHandler extends GenericSppBluetoothDeviceHandler {

    /**
     * Compared for exact equality in handleCommand, after the base has trimmed whitespace, removed
     * '\r' and split on ';'.
     */
    private static final String SPP_FIRST_PTT_PRESSED = "+PTT=P";
    private static final String SPP_FIRST_PTT_RELEASED = "+PTT=R";
    private static final String SPP_SECONDARY_PTT_PRESSED = "+PTTS=P";
    private static final String SPP_SECONDARY_PTT_RELEASED = "+PTTS=R";
    private static final String SPP_ALERT_PRESSED = "+PTTE=P";
    private static final String SPP_ALERT_RELEASED = "+PTTE=R";
    private static final String SPP_VOLUME_UP_PRESSED = "+VGS=U";
    private static final String SPP_VOLUME_DOWN_PRESSED = "+VGS=D";

    /**
     * The press string of the PTT that is held, or null; only the two PTT press commands set it.
     */
    private String mLastPressedButton = null;

    public AinaDeviceHandler(Context context, BluetoothDevice device, DeviceListener listener) {
        super(context, device, listener);
    }

    @Override
    public void stop() {
        // The link is shut first, so no new commands can change the held state before it is
        // released.
        super.stop();

        releasePressedSppButton();
        mLastPressedButton = null;
    }

    private void releasePressedSppButton() {
        if (mLastPressedButton != null) {
            onReleaseButton(mLastPressedButton);
        }
    }

    /**
     * Only the two PTT press strings map to a release callback; any other value does nothing.
     */
    private void onReleaseButton(String sppButton) {
        switch (sppButton) {
            case SPP_FIRST_PTT_PRESSED:
                mDeviceListener.onPtt1Released();
                break;

            case SPP_SECONDARY_PTT_PRESSED:
                mDeviceListener.onPtt2Released();
                break;
        }
    }

    @Override protected boolean hasPtt2Button() {
        return true;
    }

    /**
     * Trace: "+PTT=P" records PTT1 and reports the press. "+PTTS=P" is then ignored. "+PTTS=R" is
     * ignored because it doesn't match the held button. "+PTT=R" reports the release and clears
     * the state. Unknown strings fall through.
     */
    @Override protected void handleCommand(String command) {
        switch (command) {
            case SPP_FIRST_PTT_PRESSED:
                if (mLastPressedButton == null) {
                    mLastPressedButton = command;
                    mDeviceListener.onPtt1Pressed();
                }
                break;

            case SPP_FIRST_PTT_RELEASED:
                if (SPP_FIRST_PTT_PRESSED.equals(mLastPressedButton)) {
                    mDeviceListener.onPtt1Released();
                    mLastPressedButton = null;
                }
                break;

            case SPP_SECONDARY_PTT_PRESSED:
                if (mLastPressedButton == null) {
                    mLastPressedButton = command;
                    mDeviceListener.onPtt2Pressed();
                }
                break;

            case SPP_SECONDARY_PTT_RELEASED:
                if (SPP_SECONDARY_PTT_PRESSED.equals(mLastPressedButton)) {
                    mDeviceListener.onPtt2Released();
                    mLastPressedButton = null;
                }
                break;

            // Alert presses never set mLastPressedButton, so they don't block a later PTT press.
            case SPP_ALERT_PRESSED:
                if (mLastPressedButton == null) {
                    mDeviceListener.onAlertPressed();
                }
                break;

            case SPP_ALERT_RELEASED:
                if (mLastPressedButton == null) {
                    mDeviceListener.onAlertReleased();
                }
                break;

            case SPP_VOLUME_UP_PRESSED:
                mDeviceListener.onVolumeUpPressed();
                break;

            case SPP_VOLUME_DOWN_PRESSED:
                mDeviceListener.onVolumeDownPressed();
                break;
        }
    }

    /**
     * Called from the base constructor, so only state set up by the base class is available here.
     */
    @Override protected BluetoothGattCallback createBluetoothGattCallback() {
        return new AinaGattCallback(mDeviceListener);
    }
}
