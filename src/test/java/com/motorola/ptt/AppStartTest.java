/*
 * Robolectric tests of a new user's first run against LocalServers. Each test starts the local
 * servers with one dispatch id and password, drives the welcome and login screens by clicking real
 * views, and follows the activities the app starts. The email test walks through the unpaid
 * refusal, the subscription screen, a second sign-in once the state is ACTIVE, the mandatory
 * profile, and the terms dialog that holds the dispatch service off. The phone test checks how a
 * sign-in by number names the account. tearDown stops the servers after each test, so the fixed
 * port is free for the next one.
 */
package com.motorola.ptt;

import static com.motorola.ptt.LocalServers.dialogMessage;
import static com.motorola.ptt.LocalServers.next;
import static com.motorola.ptt.LocalServers.pause;
import static com.motorola.ptt.LocalServers.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.preference.PreferenceManager;

import com.motorola.ptt.accounts.AccountHelper;
import com.motorola.ptt.accounts.NdmAccount;
import com.motorola.ptt.authenticator.AuthenticatorActivity;
import com.motorola.ptt.authenticator.ui.IdentificationView;
import com.motorola.ptt.subscription.HowToSubscribeActivity;
import com.motorola.ptt.util.AccountUtils;
import com.motorola.ptt.view.profile.MandatoryProfileActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import localserver.RestServer;

/**
 * The app's own start: a new user's first run, from the launcher screen through welcome, sign-in
 * against the local servers and the profile screen to the main screen behind the terms gate.
 * RestServer runs on the fixed port 8080: the token issuer and the subscription lookup have only
 * the DEVELOPMENT strings (http://localhost:8080), no setting; OmicronServer takes a free port.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * Runs even when a test fails, so the next test can bind the same port.
     */
    @After
    public void tearDown() throws Exception {
        LocalServers.stop();
    }

    /** Welcome, then MainActivity sends the user on to the login screen. */
    private static ActivityController<AuthenticatorActivity> welcomeToLogin() {
        ActivityController<AuthenticatorActivity> login = LocalServers.firstRunToLogin();
        login.get().findViewById(R.id.btn_login).performClick();
        pause();
        return login;
    }

    @Test
    public void aNewUserSignsInByEmailOncePaidAndReachesTheMainScreenBehindTheTerms() throws Exception {
        // No subscription state is set yet, so the first sign-in gets the unpaid answer.
        Application app = LocalServers.start("55*100*1", "alpha-secret");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        ActivityController<AuthenticatorActivity> login = welcomeToLogin();
        // Reaching the login screen has already marked the welcome as complete.
        assertTrue(prefs.getBoolean("preferences_welcome_complete", false));

        ((EditText) login.get().findViewById(R.id.edit_text_email)).setText("alice@company.example");
        ((EditText) login.get().findViewById(R.id.edit_text_password)).setText("alpha-secret");
        Button signIn = login.get().findViewById(R.id.btn_login);
        signIn.performClick();
        // Two waits in order: the subscription error flag is set first, then the dialog's message
        // appears.
        waitFor("the unpaid answer", () -> AccountUtils.hasSubscriptionError(app));
        waitFor("its dialog", () -> !dialogMessage().isEmpty());
        Dialog unpaid = ShadowDialog.getLatestDialog();
        assertEquals("You have no active plan. Subscribe to a plan to use the service.", dialogMessage());
        // A refused sign-in creates no account and keeps the login screen open for another try.
        assertNull(AccountHelper.getCurrentAccount(app));
        assertFalse(login.get().isFinishing());
        ((androidx.appcompat.app.AlertDialog) unpaid).getButton(Dialog.BUTTON_POSITIVE).performClick();
        pause();
        LocalServers.started(HowToSubscribeActivity.class);

        // Once the server reports ACTIVE, the same button on the same login screen is clicked
        // again, with the fields still filled in.
        RestServer.setSubscriptionState("55*100*1", "ACTIVE");
        signIn.performClick();
        // The login screen finishes only after a successful sign-in.
        waitFor("the sign-in", () -> login.get().isFinishing());
        assertFalse(AccountUtils.hasAccountError(app));
        assertEquals("alice@company.example", AccountHelper.getCurrentAccount(app).name);
        // The account is named by the email, but the user and the dispatch id are the server's
        // 55*100*1.
        assertEquals("55*100*1", NdmAccount.getCurrentNdmAccount().getUser());
        assertEquals("55*100*1", MainApp.getInstance().getIpDispatch().getDispatchId());

        ActivityController<MandatoryProfileActivity> profile = next(login, MandatoryProfileActivity.class);
        EditText name = profile.get().findViewById(R.id.first_field_edit);
        // The name field fills only once the server's profile arrives, so the test waits for it
        // before checking.
        waitFor("the profile from the server", () -> name.getText().length() > 0);
        assertEquals("Alice Alpha", name.getText().toString());
        profile.get().findViewById(R.id.btn_next_enabled).performClick();

        ActivityController<MainActivity> main = next(profile, MainActivity.class);
        assertFalse(main.get().isFinishing());
        assertNotNull(main.get().<DrawerLayout>findViewById(R.id.drawer_layout));
        // The terms dialog opens over MainActivity, and the dispatch service stays disabled until
        // the terms are accepted.
        Dialog terms = ShadowDialog.getLatestDialog();
        assertTrue(terms.isShowing());
        assertFalse(prefs.getBoolean("service_enabled", true));
        terms.findViewById(R.id.btn_continue).performClick();
        assertTrue("continue does nothing until the terms are ticked", terms.isShowing());
        // Ticking the box lets continue work; the second click closes the dialog and stores the
        // acceptance.
        terms.<CheckBox>findViewById(R.id.check_box_tnc).performClick();
        terms.findViewById(R.id.btn_continue).performClick();
        assertFalse(terms.isShowing());
        assertTrue(prefs.getBoolean("preference_new_terms_and_condition", false));
        // The test waits for the dispatch service state to reach 0 before checking that
        // service_enabled was turned on.
        waitFor("the service", () -> MainApp.getInstance().getIpDispatch().getDispatchServiceState().getState() == 0);
        assertTrue(prefs.getBoolean("service_enabled", false));
    }

    @Test
    public void phoneSignInKeepsTheAccountUnderTheNumber() throws Exception {
        Application app = LocalServers.start("55*100*2", "bravo-secret");
        // The subscription is set ACTIVE before the sign-in, so this test goes straight through
        // without the unpaid dialog.
        RestServer.setSubscriptionState("55*100*2", "ACTIVE");
        ActivityController<AuthenticatorActivity> login = welcomeToLogin();
        // btn_switch_login switches the form to identification by phone number.
        login.get().findViewById(R.id.btn_switch_login).performClick();
        pause();

        IdentificationView phone = login.get().findViewById(R.id.identification_view_phone);
        phone.<EditText>findViewById(com.motorola.mototalk.R.id.country_code).setText("55");
        // Country code 55 plus the number 11990000002 gives the account name u5511990000002
        // checked below.
        phone.setUserId("11990000002");
        ((EditText) login.get().findViewById(R.id.edit_text_password)).setText("bravo-secret");
        login.get().findViewById(R.id.btn_login).performClick();
        waitFor("the sign-in", () -> login.get().isFinishing());

        assertEquals("u5511990000002", AccountHelper.getCurrentAccount(app).name);
        // getNIIAccount is trimmed, so white space around the value does not matter.
        assertEquals("u5511990000002;YnJhdm8tc2VjcmV0", AccountHelper.getNIIAccount(app).trim());
        assertEquals("55*100*2", MainApp.getInstance().getIpDispatch().getDispatchId());
        // A sign-in by phone also goes on to the mandatory profile screen.
        next(login, MandatoryProfileActivity.class);
    }
}
