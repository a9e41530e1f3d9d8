/*
 * Drives the hidden settings entry points under Robolectric. Codes handed to
 * HiddenSettingsActivity.openSesame from a keypad activity either start a screen or return false.
 * The settings screen itself sits behind a password dialog. The field and answer helpers fill that
 * dialog, press its positive button and drain the main looper, so the outcome is settled before
 * any assert. The open helper clicks a preference and builds the activity it started, which lets
 * one test walk through every engineering screen.
 */
package com.motorola.ptt.hiddensettings.ui;

import static com.motorola.ptt.LocalServers.pause;
import static com.motorola.ptt.LocalServers.show;
import static com.motorola.ptt.LocalServers.started;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;
import android.view.View;
import android.view.ViewGroup;

import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.motorola.ptt.CapabilityOverridesActivity;
import com.motorola.ptt.EndUserLoggingActivity;
import com.motorola.ptt.R;
import com.motorola.ptt.about.AboutActivity;
import com.motorola.ptt.LocalServers;
import com.motorola.ptt.XmppConnectionSettingsActivity;
import com.motorola.ptt.XmppDebugActivity;
import com.motorola.ptt.authenticator.AuthenticatorActivity;
import com.motorola.ptt.authenticator.ui.IdentificationView;
import com.motorola.ptt.view.livelocation.LiveLocationDebugActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The hidden settings behind their codes and password: only the password's hash is in the app, so
 * these tests stay on the locked side, and reach the settings' entries behind the password dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class HiddenSettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Depth-first search of the view tree that returns the first EditText, visiting children in
     * index order. It returns null when there is none, so answer would throw NullPointerException
     * on a dialog without a text field.
     */
    private static EditText field(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        // The instanceof test in the loop condition ends the loop at once for a plain View, which
        // has no children to visit.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = field(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void answer(Dialog passwordDialog, String password) {
        field(passwordDialog.getWindow().getDecorView()).setText(password);
        // android.R.id.button1 is the dialog's positive button; clicking it submits the typed
        // password.
        passwordDialog.findViewById(android.R.id.button1).performClick();
        // Running the queued main-thread work lets the click's effects, such as finishing the
        // activity, happen before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theKeypadCodesOpenTheirScreensAndAWrongPasswordKeepsTheSettingsLocked() {
        // The keypad hands its activity in.
        Activity keypad = show(Robolectric.buildActivity(AboutActivity.class)).get();
        // True means the code was recognized and a screen was started; started then checks the
        // class of that started activity.
        assertTrue(HiddenSettingsActivity.openSesame(keypad, "##33284#"));
        started(EndUserLoggingActivity.class);
        // An unknown code returns false and must start nothing, which the null next-started
        // activity confirms.
        assertFalse(HiddenSettingsActivity.openSesame(keypad, "##0000#"));
        assertNull(shadowOf(app).getNextStartedActivity());

        assertTrue(HiddenSettingsActivity.openSesame(keypad, "##6564#"));
        // The activity is built from the intent openSesame started, so it runs exactly as the
        // keypad launched it.
        HiddenSettingsActivity settings = show(Robolectric.buildActivity(HiddenSettingsActivity.class,
                started(HiddenSettingsActivity.class))).get();
        Dialog password = ShadowDialog.getLatestDialog();
        // A dialog that is not cancelable cannot be dismissed with back to get past the password.
        assertFalse(shadowOf(password).isCancelable());
        answer(password, "guess");
        // A wrong answer finishes the settings activity instead of showing the settings.
        assertTrue(settings.isFinishing());
    }

    /**
     * findPreference returns null for an unknown key, so a renamed key fails here with
     * NullPointerException rather than with an assert.
     */
    private static Activity open(PreferenceFragmentCompat settings, String key, Class<? extends Activity> screen) {
        settings.findPreference(key).performClick();
        return show(Robolectric.buildActivity(screen, started(screen))).get();
    }

    @Test
    public void theEngineeringScreensOpenFromTheHiddenSettings() {
        LocalServers.signedIn("alice@company.example", "alpha-secret", "55*100*1");
        // The preference fragment is read from content_frame, the container it sits in inside
        // HiddenSettingsActivity.
        PreferenceFragmentCompat settings = (PreferenceFragmentCompat) show(Robolectric.buildActivity(
                HiddenSettingsActivity.class)).get().getSupportFragmentManager().findFragmentById(R.id.content_frame);

        RecyclerView capabilities = open(settings, "preference_capability_overrides_screen",
                CapabilityOverridesActivity.class).findViewById(R.id.self_capabilities_list);
        // isShown needs the list and all its ancestors visible; a positive item count shows the
        // list was filled for the signed-in user.
        assertTrue(capabilities.isShown() && capabilities.getAdapter().getItemCount() > 0);
        assertTrue(open(settings, "preference_xmpp_debug_screen", XmppDebugActivity.class)
                .findViewById(R.id.btn_sendNotificationIq).isShown());
        assertTrue(open(settings, "preference_live_location_debug_screen", LiveLocationDebugActivity.class)
                .findViewById(R.id.btn_startLocationIq).isShown());
    }

    @Test
    public void theCodeOnThePhoneLoginAsksTheSamePasswordBeforeTheXmppSettings() {
        ActivityController<AuthenticatorActivity> login = LocalServers.firstRunToLogin();
        login.get().findViewById(R.id.btn_login).performClick();
        pause();
        login.get().findViewById(R.id.btn_switch_login).performClick();
        pause();

        IdentificationView phone = login.get().findViewById(R.id.identification_view_phone);
        // The code is typed as both the user id and the password, so the login click below raises
        // the password dialog.
        phone.setUserId("##6564#");
        ((EditText) login.get().findViewById(R.id.edit_text_password)).setText("##6564#");
        login.get().findViewById(R.id.btn_login).performClick();
        answer(ShadowDialog.getLatestDialog(), "guess");
        // Every started intent is scanned, not just the next one, so an XMPP settings start at any
        // point fails the test; intents without a component are skipped.
        assertTrue(LocalServers.startedIntents().stream().noneMatch(i -> i.getComponent() != null
                && i.getComponent().getClassName().equals(XmppConnectionSettingsActivity.class.getName())));
        // After the wrong password the login screen stays open.
        assertFalse(login.get().isFinishing());
    }
}
