/*
 * Translates push-to-talk, alert and headset broadcasts from many device vendors into press and
 * release calls on the shared InputManager. onReceive matches the action string and picks a
 * DeviceInputEvent action and source. onKeyDown or onKeyUp then wraps them in a new event and
 * passes it to InputManager.getInstance(). Actions from dedicated hardware always use
 * SOURCE_DEDICATED, while the app's own ACTION_* broadcasts take their source from an extra.
 * Intents that carry a KeyEvent are decoded by key code and key action. The receiver keeps no
 * state between broadcasts.
 */
package com.motorola.ptt.thirds;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.input.DeviceInputEvent;
import com.motorola.ptt.input.InputManager;

public final class DeviceInputBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG =
            DeviceInputBroadcastReceiver.class.getSimpleName();

    public DeviceInputBroadcastReceiver() {
        // Nothing to do
    }

    /**
     * Key codes accepted inside the key-event broadcasts; both are reported as PTT1, never as
     * PTT2.
     */
    private static final int CYRUS_PTT_KEY_EVENT = 208;
    private static final int CYRUS_PTT2_KEY_EVENT = 286;

    @Override
    public void onReceive(Context context, Intent intent) {
        // A switch on a null String throws NullPointerException, so an intent without an action
        // must be dropped before the switch.
        if(intent.getAction() == null) {
            return;
        }

        // Cases without a break fall through, so every action in a group produces the same event.
        switch (intent.getAction()) {
            case "com.android.ptt.down":
            case "com.sonim.intent.action.PTT_KEY_DOWN":
            case "android.intent.action.PTT.down":
            case "com.vsnmobil.ptt.KEY_DOWN":
            case "com.motorola.ptt.DEDICATED_PTT_DOWN":
                // Sonim/Moto/Vsnmobil devices
            case "com.motorolasolutions.intent.action.ACTION_PTT_BUTTON_DOWN":
                onKeyDown(DeviceInputEvent.Action.ACTION_PTT1, DeviceInputEvent.Source.SOURCE_DEDICATED);
                break;

            case "com.android.ptt.up":
            case "com.sonim.intent.action.PTT_KEY_UP":
            case "android.intent.action.PTT.up":
            case "com.vsnmobil.ptt.KEY_UP":
            case "com.motorola.ptt.DEDICATED_PTT_UP":
                // Sonim/Moto/Vsnmobil devices
            case "com.motorolasolutions.intent.action.ACTION_PTT_BUTTON_UP":
                onKeyUp(DeviceInputEvent.Action.ACTION_PTT1, DeviceInputEvent.Source.SOURCE_DEDICATED);
                break;
            case "com.motorola.ptt.ACTION_PTT_DOWN":
                // The app's own actions carry their source in an extra; see
                // getEventSourceFromIntent.
                onKeyDown(DeviceInputEvent.Action.ACTION_PTT1, getEventSourceFromIntent(intent));
                break;
            case "com.motorola.ptt.ACTION_PTT_UP":
                onKeyUp(DeviceInputEvent.Action.ACTION_PTT1, getEventSourceFromIntent(intent));
                break;
            case "com.motorola.ptt.ACTION_PTT2_UP":
                onKeyUp(DeviceInputEvent.Action.ACTION_PTT2, getEventSourceFromIntent(intent));
                break;
            case "com.motorola.ptt.ACTION_PTT2_DOWN":
                onKeyDown(DeviceInputEvent.Action.ACTION_PTT2, getEventSourceFromIntent(intent));
                break;
            case "com.motorola.ptt.ACTION_ALERT_UP":
                onKeyUp(DeviceInputEvent.Action.ACTION_ALERT, getEventSourceFromIntent(intent));
                break;
            case "com.motorola.ptt.ACTION_ALERT_DOWN":
            // The SOS action maps only to an alert press; an alert release comes solely from
            // ACTION_ALERT_UP.
            case "android.intent.action.SOS":
                onKeyDown(DeviceInputEvent.Action.ACTION_ALERT, getEventSourceFromIntent(intent));
                break;
            case "com.motorola.ptt.ACTION_HEADSET_KEY_DOWN":
                // Headset key actions always report PTT1 from SOURCE_HEADSET, whatever extras they
                // carry.
                onKeyDown(DeviceInputEvent.Action.ACTION_PTT1, DeviceInputEvent.Source.SOURCE_HEADSET);
                break;

            case "com.motorola.ptt.ACTION_HEADSET_KEY_UP":
                onKeyUp(DeviceInputEvent.Action.ACTION_PTT1, DeviceInputEvent.Source.SOURCE_HEADSET);
                break;

            case "com.cyrus.intent.action.PTT_BUTTON":
            case "com.mototalk.intent.action.PTT_BUTTON":
                // These two actions carry the key state inside a KeyEvent extra instead of in the
                // action name.
                handleCyrusIntent(intent);
                break;

            default:
                break;
        }
    }

    /**
     * Each call builds a new DeviceInputEvent, so no event object is shared between broadcasts.
     */
    private void onKeyDown(DeviceInputEvent.Action deviceInput, DeviceInputEvent.Source source) {
        InputManager.getInstance().onKeyDown(new DeviceInputEvent(deviceInput, source));
    }

    private void onKeyUp(DeviceInputEvent.Action deviceInput, DeviceInputEvent.Source source) {
        InputManager.getInstance().onKeyUp(new DeviceInputEvent(deviceInput, source));
    }

    /**
     * Returns SOURCE_ACCESSORY only for the exact extra value "accessory", which SPPService
     * attaches to its broadcasts. A missing extra or any other value, including a different letter
     * case, yields SOURCE_CUSTOM.
     */
    private DeviceInputEvent.Source getEventSourceFromIntent(Intent intent) {
        String eventSource = intent.getStringExtra(
                "extra_event_source");

        if ("accessory".equals(eventSource))
            return DeviceInputEvent.Source.SOURCE_ACCESSORY;

        return DeviceInputEvent.Source.SOURCE_CUSTOM;
    }

    /**
     * Checks the bundle, then the KeyEvent, then the key code. The first missing or unexpected
     * piece is logged, and nothing reaches InputManager.
     */
    private void handleCyrusIntent(Intent intent) {
        Bundle intentExtras = intent.getExtras();
        if (intentExtras != null) {
            KeyEvent keyEvent = intentExtras.getParcelable(Intent.EXTRA_KEY_EVENT);
            if (keyEvent != null && (keyEvent.getKeyCode() == CYRUS_PTT_KEY_EVENT
                    || keyEvent.getKeyCode() == CYRUS_PTT2_KEY_EVENT)) {
                // Only ACTION_DOWN and ACTION_UP are forwarded; other key actions such as
                // ACTION_MULTIPLE are dropped without a log.
                switch (keyEvent.getAction()) {
                    case KeyEvent.ACTION_DOWN:
                        onKeyDown(DeviceInputEvent.Action.ACTION_PTT1, DeviceInputEvent.Source.SOURCE_DEDICATED);
                        break;
                    case KeyEvent.ACTION_UP:
                        onKeyUp(DeviceInputEvent.Action.ACTION_PTT1, DeviceInputEvent.Source.SOURCE_DEDICATED);
                        break;
                }
            } else {
                if (keyEvent != null) {
                    OLog.e(TAG, "Unexpected KeyCode " + keyEvent.getKeyCode() + " on Cyrus intent.");
                } else {
                    OLog.e(TAG, "Missing KeyEvent on Cyrus intent.");
                }
            }
        } else {
            OLog.e(TAG, "Missing Bundle on Cyrus intent.");
        }
    }
}
