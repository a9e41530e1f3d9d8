/*
 * Robolectric tests of CallAlertBackgroundActivity under a signed-in account. Each test builds the
 * activity with an address extra, shows it, and checks the alert dialog it opens. The alert closes
 * either through the DISMISS_INCALL_ALERT broadcast to CallAlertReceiver or through the dialog's
 * negative button, and either path must finish the activity.
 */
package com.motorola.ptt;

import static com.motorola.ptt.LocalServers.show;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * An incoming call alert over whatever is on screen, until the user answers it or its alarm runs
 * out (CallAlertReceiver).
 */
@RunWith(RobolectricTestRunner.class)
public class CallAlertTest {
    /**
     * JUnit creates a new instance for each test, so signedIn runs before every test.
     */
    private final Application app = LocalServers.signedIn("bruno@company.example", "bravo-secret", "55*100*2");

    private ActivityController<CallAlertBackgroundActivity> alertFrom(String address) {
        return show(Robolectric.buildActivity(CallAlertBackgroundActivity.class,
                new Intent(app, CallAlertBackgroundActivity.class).putExtra("address", address)));
    }

    @Test
    public void anAlertStaysUpUntilItsAlarmRunsOut() {
        ActivityController<CallAlertBackgroundActivity> alert = alertFrom("55*100*1");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.alert_label),
                ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // The dialog is not cancelable, so the back key cannot close it.
        assertFalse(shadowOf(dialog).isCancelable());

        // setClass sends the broadcast straight to CallAlertReceiver.
        app.sendBroadcast(new Intent("com.motorola.ptt.DISMISS_INCALL_ALERT").setClass(app, CallAlertReceiver.class));
        // Idling the main looper runs the receiver and the dismissal before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(alert.get().isFinishing());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void dismissingTheAlertClosesItsScreenAndAnAlertWithoutCallerShowsNothing() {
        ActivityController<CallAlertBackgroundActivity> alert = alertFrom("55*100*1");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(alert.get().isFinishing());

        // With a null address the activity finishes at once.
        assertTrue(alertFrom(null).get().isFinishing());
    }

    /** With the alert duration set to none, no ringtone alarm is set; dismissing still closes the alert. */
    @Test
    public void anAlertWithoutRingtoneTimeoutClosesOnDismiss() {
        // commit writes synchronously, so the setting is stored before the alert is built.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("alertdurationId", 0).commit();
        ActivityController<CallAlertBackgroundActivity> alert = alertFrom("55*100*1");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(alert.get().isFinishing());
    }
}
