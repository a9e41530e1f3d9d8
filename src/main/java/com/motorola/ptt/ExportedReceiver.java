/*
 * Reacts only to SIM state changes, whose state arrives in the "ss" extra. Only when the state is
 * LOADED, the API level is below 22 and an account exists does AccountHelper.validateSubscriberId
 * check the SIM against the account. Otherwise the broadcast is only logged.
 */
package com.motorola.ptt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.motorola.ptt.accounts.AccountHelper;
import com.motorola.ptt.frameworks.logger.OLog;

/**
 * SIM changes (android.intent.action.SIM_STATE_CHANGED). Below API 22 the account is bound to the
 * SIM serial, so a loaded SIM is checked against the stored one.
 */
public class ExportedReceiver extends BroadcastReceiver {
    private static final String TAG = "ExportedReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!"android.intent.action.SIM_STATE_CHANGED".equals(intent.getAction())) {
            return;
        }
        String simState = intent.getStringExtra("ss");
        OLog.v(TAG, "SIM state " + simState);
        if (Build.VERSION.SDK_INT < 22 && "LOADED".equals(simState)
                && AccountHelper.getCurrentAccount(context) != null) {
            AccountHelper.validateSubscriberId(context);
        }
    }
}
