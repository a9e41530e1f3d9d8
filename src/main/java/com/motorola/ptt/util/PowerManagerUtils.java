/*
 * Reports screen and battery-saver state from the system PowerManager, returning false when the
 * service is unavailable or the API level is too low.
 */
package com.motorola.ptt.util;

import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

import com.motorola.ptt.MainApp;

public class PowerManagerUtils {

    public static boolean isScreenOn() {
        boolean value = false;
        PowerManager powerManager = (PowerManager) MainApp.getInstance().getApplicationContext()
                .getSystemService(Context.POWER_SERVICE);
        if (powerManager != null) {
            // From API 20, isInteractive is used; older releases only offer isScreenOn.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                value = powerManager.isInteractive();
            } else {
                value = powerManager.isScreenOn();
            }
        }
        return value;
    }

    public static boolean isPowerSaverMode() {
        boolean value = false;
        PowerManager powerManager = (PowerManager) MainApp.getInstance().getApplicationContext()
                .getSystemService(Context.POWER_SERVICE);
        // isPowerSaveMode exists only from API 21, so older devices always report false.
        if (powerManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            value = powerManager.isPowerSaveMode();
        }
        return value;
    }

}
