/*
 * A pair of callbacks for PTT key press and release. Returning true tells InputManager the event
 * was handled.
 */
package com.motorola.ptt.input;

/**
 * Receives PTT key events from InputManager; returning true consumes the event.
 */
public interface InputEventListener {
    boolean onKeyDown(DeviceInputEvent event);

    boolean onKeyUp(DeviceInputEvent event);
}
