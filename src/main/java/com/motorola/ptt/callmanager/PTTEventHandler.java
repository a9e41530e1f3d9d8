/*
 * Package-private, so only call-manager classes implement it; each press and each release carries
 * its input source.
 */
package com.motorola.ptt.callmanager;

import com.motorola.ptt.input.DeviceInputEvent;

/**
 * Receives the PTT button presses that PttEventDispatcher delivers.
 */
interface PTTEventHandler {
    void onDispatchButtonDown(DeviceInputEvent.Source source);

    void onDispatchButtonUp(DeviceInputEvent.Source source);
}
