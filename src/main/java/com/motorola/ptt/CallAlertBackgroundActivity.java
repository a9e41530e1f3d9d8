/*
 * Hosts the incoming call alert as a dialog fragment under one tag and finishes itself whenever
 * that dialog closes. The local dismiss receiver is registered in onCreate and unregistered in
 * onDestroy, so it covers the activity's whole life. The dialog is shown only on a fresh start;
 * after recreation the restored fragment is found by tag and given the dismiss listener again. A
 * new intent replaces the current alert in place.
 */
package com.motorola.ptt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * A see-through activity that shows the incoming call alert dialog for the "address" extra over
 * whatever is on screen. It ends with the dialog, or when the alert is dismissed through the
 * local com.motorola.ptt.DISMISS_INCALL_ALERT broadcast.
 */
public class CallAlertBackgroundActivity extends BaseActivity {
    private static final String DIALOG_TAG = "incoming_call_alert";

    /**
     * Dismissal allows state loss because the broadcast can arrive after onSaveInstanceState,
     * where a normal dismiss would throw.
     */
    private final BroadcastReceiver mDismissReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            IncomingCallAlertDialog dialog = getDialog();
            if (dialog != null) {
                dialog.dismissAllowingStateLoss();
            }
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocalBroadcastManager.getInstance(this).registerReceiver(mDismissReceiver,
                new IntentFilter("com.motorola.ptt.DISMISS_INCALL_ALERT"));
        // A restored dialog fragment comes back without its listener, so it is reattached here;
        // without it, closing the dialog would leave this see-through activity open.
        if (savedInstanceState == null) {
            showAlert(getIntent());
        } else if (getDialog() != null) {
            getDialog().setOnDismissListener(mOnDismissListener);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        IncomingCallAlertDialog dialog = getDialog();
        if (dialog != null) {
            // The listener is removed first so that dismissing the old alert does not finish this
            // activity before the new alert is shown.
            dialog.setOnDismissListener(null);
            dialog.dismissAllowingStateLoss();
        }
        showAlert(intent);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mDismissReceiver);
        super.onDestroy();
    }

    private void showAlert(Intent intent) {
        String address = intent.getStringExtra("address");
        // Without an address there is nothing to show, so the activity ends at once; from
        // onNewIntent this happens after the old alert is already gone.
        if (address == null) {
            finish();
            return;
        }
        IncomingCallAlertDialog dialog = IncomingCallAlertDialog.newInstance(address);
        dialog.setOnDismissListener(mOnDismissListener);
        dialog.show(getSupportFragmentManager(), DIALOG_TAG);
    }

    private IncomingCallAlertDialog getDialog() {
        return (IncomingCallAlertDialog) getSupportFragmentManager().findFragmentByTag(DIALOG_TAG);
    }

    /**
     * Declared after onCreate but initialized at construction, before onCreate can run.
     */
    private final DialogInterface.OnDismissListener mOnDismissListener =
            new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    finish();
                }
            };
}
