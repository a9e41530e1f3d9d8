/*
 * Callback set for a PTT accessory: press and release of two PTT buttons and an alert button,
 * volume steps, and connection changes.
 */
package com.motorola.ptt.thirds.device;

/**
 * Receives the buttons and the connection state of a Bluetooth PTT accessory.
 */
public interface DeviceListener {
    void onPtt1Pressed();

    void onPtt1Released();

    void onPtt2Pressed();

    void onPtt2Released();

    void onAlertPressed();

    void onAlertReleased();

    void onVolumeUpPressed();

    void onVolumeDownPressed();

    /**
     * hasPtt2Button reports whether the connected device has the second PTT button.
     */
    void onDeviceConnected(boolean hasPtt2Button);

    void onDeviceDisconnected();
}
