/*
 * Answers the system's locale change by having SyncAdapter rewrite the contact rows, but only
 * while an account is signed in. Other actions and a signed-out app are ignored.
 */
package com.motorola.ptt.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.motorola.ptt.accounts.AccountHelper;

/**
 * Rewrites the PTT and alert rows of the native contacts in the new language
 * (android.intent.action.LOCALE_CHANGED).
 */
public class LocaleChangedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_LOCALE_CHANGED.equals(intent.getAction())
                && AccountHelper.getCurrentAccount(context) != null) {
            SyncAdapter.localeChanged(context);
        }
    }
}
