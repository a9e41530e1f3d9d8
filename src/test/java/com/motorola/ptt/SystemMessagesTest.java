/*
 * Robolectric tests of the app's error dialogs, toasts and account notices, each starting from a
 * faked sign-in held in a field. The app starts the message screen itself; shownBy takes that
 * started intent, brings the screen up and returns the latest dialog. Dialog text is read by view
 * id: the layout's own title and description ids for DialogActivity, and android.R.id.message for
 * LoggedOutActivity's AlertDialogs.
 */
package com.motorola.ptt;

import static com.motorola.ptt.LocalServers.show;
import static com.motorola.ptt.LocalServers.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.motorola.ptt.accounts.NdmAccount;
import com.motorola.ptt.authenticator.AuthenticatorActivity;
import com.motorola.ptt.subscription.HowToSubscribeActivity;
import com.motorola.ptt.util.PttUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's modal messages: the error dialogs of DialogActivity and the toasts of PttErrorMessage,
 * and the account notices that LoggedOutActivity shows for MainApp.
 */
@RunWith(RobolectricTestRunner.class)
public class SystemMessagesTest {
    /**
     * JUnit builds a new instance before each test, so signedIn runs again for every test.
     */
    private final Application app = LocalServers.signedIn("alice@company.example", "alpha-secret", "55*100*1");
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    private static String text(Dialog dialog, int id) {
        // Fails with an exception rather than an assertion if the dialog has no TextView with that
        // id.
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private Dialog shownBy(Class<? extends android.app.Activity> screen) {
        // started asserts that this screen was the next one started, so a message shown by another
        // screen fails here; getLatestDialog is null if the screen showed no dialog.
        show(Robolectric.buildActivity(screen, started(screen)));
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void aCallWhileTheServiceIsOffOffersToTurnItOn() {
        prefs.edit().putBoolean("service_enabled", false).commit();

        // With the service off, openConversation returns false and starts the dialog screen rather
        // than showing a toast.
        assertFalse(PttUtils.openConversation(app, "not a number"));

        Dialog dialog = shownBy(DialogActivity.class);
        assertEquals(app.getString(R.string.app_not_enabled_dialog_title, app.getString(R.string.app_name)),
                text(dialog, com.motorola.mototalk.R.id.text_view_title));
        // The positive button switches the service on.
        dialog.findViewById(R.id.btn_positive).performClick();
        assertTrue(NdmAccount.getNdmEnabled());
    }

    @Test
    public void airplaneModeAndNoNetworkGetADialogAndOtherwiseTheErrorIsToasted() {
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        // With airplane mode on, a dialog comes even though the number is invalid.
        PttUtils.openConversation(app, "not a number");
        Dialog airplane = shownBy(DialogActivity.class);
        // No system settings screen here: the dialog asks for the change by hand and opens the app's own.
        assertEquals(app.getString(R.string.airplane_enabled_manual_dialog_message),
                text(airplane, com.motorola.mototalk.R.id.text_view_description));
        airplane.findViewById(R.id.btn_positive).performClick();
        // The dialog's positive button opens the app's settings screen, which is taken here from
        // the started queue.
        started(com.motorola.ptt.settings.ui.SettingsActivity.class);

        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The real active network is kept so it can be restored below; null stands for no network.
        android.net.NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        PttUtils.openConversation(app, "not a number");
        assertEquals(app.getString(R.string.internet_not_available_dialog_title),
                text(shownBy(DialogActivity.class), com.motorola.mototalk.R.id.text_view_title));

        // With the network back and airplane mode off, the invalid number is the only error left:
        // it shows as a toast once the looper runs, and no screen is started.
        shadowOf(connectivity).setActiveNetworkInfo(online);
        PttUtils.openConversation(app, "not a number");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.message_dispatch_invalid_number), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void subscriptionNoticesShowTheirDialogOnlyWhileTheAppIsInTheForeground() {
        prefs.edit().putString("preference_subscription_status", "naturalPersonBillingIssue").commit();
        // With no screen in front, a notice starts nothing.
        assertNull(shadowOf(app).getNextStartedActivity());

        // A visible HelpActivity puts the app in the foreground for the notices that follow.
        show(Robolectric.buildActivity(HelpActivity.class));
        // Changing the status preference is enough to start LoggedOutActivity; no broadcast is
        // sent.
        prefs.edit().putString("preference_subscription_status", "carrierAccountRemoved").commit();
        assertEquals(app.getString(R.string.carrier_account_removed_message),
                text(shownBy(LoggedOutActivity.class), android.R.id.message));

        prefs.edit().putString("preference_subscription_status", "naturalPersonBillingIssue").commit();
        AlertDialog billing = (AlertDialog) shownBy(LoggedOutActivity.class);
        assertEquals(app.getString(R.string.account_billing_issue_message), text(billing, android.R.id.message));
        // The billing dialog's positive button leads to HowToSubscribeActivity once the looper
        // runs.
        billing.getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        started(HowToSubscribeActivity.class);

        // With no status but a pending subscription, the stored error text is shown as it is.
        prefs.edit().remove("preference_subscription_status").putString("preference_account_error_message", "Pay first")
                .putBoolean("preference_subscription_pending", true).commit();
        assertEquals("Pay first", text(shownBy(LoggedOutActivity.class), android.R.id.message));
    }

    @Test
    public void aPluggedHeadsetOffersItsShortcutUntilItIsUnplugged() {
        // The app is in the foreground again, so plugging the headset starts the notice screen.
        show(Robolectric.buildActivity(HelpActivity.class));
        prefs.edit().putBoolean("preference_headset_is_plugged", true).commit();
        ActivityController<LoggedOutActivity> notice =
                show(Robolectric.buildActivity(LoggedOutActivity.class, started(LoggedOutActivity.class)));
        assertEquals(app.getString(R.string.shortcut_dialog_description, app.getString(R.string.app_name)),
                text(ShadowDialog.getLatestDialog(), com.motorola.mototalk.R.id.text_view_description));

        prefs.edit().putBoolean("preference_headset_is_plugged", false).commit();
        // Unplugging makes the notice screen finish itself; the test never calls finish.
        assertTrue(notice.get().isFinishing());
    }

    @Test
    public void aRejectedPasswordSendsTheUserBackToLoginForTheAccount() {
        MainApp.showNotAuthorizedDialog(app);
        AlertDialog dialog = (AlertDialog) shownBy(LoggedOutActivity.class);
        // Not cancelable, so back or a tap outside cannot skip signing in again.
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent login = started(AuthenticatorActivity.class);
        // The login intent names the signed-in account in its username extra.
        assertEquals("alice@company.example", login.getStringExtra("username"));
        // Read with 0 as the default, so the check fails if this path never stored the status.
        assertEquals(2, prefs.getInt("preference_login_attempt_status", 0));
    }

    @Test
    public void withoutAMandatoryPermissionTheMainScreenHandsOverToDeactivation() {
        shadowOf(app).denyPermissions(android.Manifest.permission.RECORD_AUDIO);
        // With RECORD_AUDIO denied, the main screen starts settings with both the deactivate and
        // the ask-permissions extras, then finishes itself.
        MainActivity main = show(Robolectric.buildActivity(MainActivity.class)).get();

        Intent settings = started(com.motorola.ptt.settings.ui.SettingsActivity.class);
        assertTrue(settings.getBooleanExtra("EXTRA_DEACTIVATE", false));
        assertTrue(settings.getBooleanExtra("EXTRA_ASK_MANDATORY_PERMISSIONS", false));
        assertTrue(main.isFinishing());
    }
}
