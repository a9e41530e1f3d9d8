/*
 * Detaches dispatch when this device user goes to the background, and attaches it again when the
 * user returns, but only if MainApp.canBeOnline() allows it. Broadcasts that arrive before MainApp
 * exists or that have no action are dropped, and other actions do nothing.
 */
package com.motorola.ptt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.motorola.ptt.frameworks.logger.OLog;

/**
 * Device user switches: dispatch is detached while another user is in the foreground and
 * attached again when this user returns and the service can be online.
 */
public class SwitchUserReceiver extends BroadcastReceiver {
    private static final String TAG = "SwitchUserReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        MainApp app = MainApp.getInstance();
        String action = intent.getAction();
        if (app == null || action == null) {
            return;
        }
        OLog.v(TAG, "onReceive " + action);
        if (Intent.ACTION_USER_BACKGROUND.equals(action)) {
            app.detach();
        } else if (Intent.ACTION_USER_FOREGROUND.equals(action) && app.canBeOnline()) {
            app.attach();
        }
    }
}
