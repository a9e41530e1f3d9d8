/*
 * Handles the timed-out call alert action and ignores every other action. The same action is sent
 * again as a local broadcast, so an open CallAlertBackgroundActivity closes its dialog and
 * finishes. Pending alert notifications are then cleared. With no activity listening, the local
 * broadcast reaches no one and only the notifications are cleared.
 */
package com.motorola.ptt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.notification.alert.AlertNotificationManager;

/**
 * Receives the incoming call alert timeouts (com.motorola.ptt.DISMISS_INCALL_ALERT alarms): the
 * alert dialog is closed through the same local broadcast the app sends, and the alerts' tones
 * and notifications are cleared.
 */
public class CallAlertReceiver extends BroadcastReceiver {
    private static final String TAG = "CallAlertReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!"com.motorola.ptt.DISMISS_INCALL_ALERT".equals(intent.getAction())) {
            return;
        }
        OLog.v(TAG, "call alert timed out");
        LocalBroadcastManager.getInstance(context)
                .sendBroadcast(new Intent("com.motorola.ptt.DISMISS_INCALL_ALERT"));
        AlertNotificationManager.INSTANCE.clearPendingAlertNotification();
    }
}
