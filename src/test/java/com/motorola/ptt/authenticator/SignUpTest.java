/*
 * Walks the e-mail sign-up against the local servers, from first run to the e-mail login. The
 * challenge code is read from what the server prints on System.out, so standard output is swapped
 * for a buffer while the code is requested. A code that surely differs is tried first to see the
 * error, and then the real one. The new password is refused while the subscription is not active
 * and accepted once RestServer marks it active. shown tells which step is on screen, and waitFor
 * polls it after each click.
 */
package com.motorola.ptt.authenticator;

import static com.motorola.ptt.LocalServers.dialogMessage;
import static com.motorola.ptt.LocalServers.pause;
import static com.motorola.ptt.LocalServers.waitFor;
import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.motorola.ptt.LocalServers;
import com.motorola.ptt.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import localserver.RestServer;

/**
 * Sign-up by e-mail: the address, the challenge code the server sends (RestServer prints it in place
 * of the e-mail), and the new password, which needs a paid subscription.
 */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest {

    @After
    public void tearDown() throws Exception {
        LocalServers.stop();
    }

    /**
     * The step on screen is the primary navigation fragment among the children of the fragment in
     * nav_host_fragment, and its type names the step.
     */
    private static Fragment shown(AuthenticatorActivity login) {
        return login.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment)
                .getChildFragmentManager().getPrimaryNavigationFragment();
    }

    /**
     * Every click goes through here, so each one is wrapped in the same LocalServers.pause calls
     * before and after.
     */
    private static void click(AuthenticatorActivity login, int button) {
        pause();
        login.findViewById(button).performClick();
        pause();
    }

    @Test
    public void anEmailSignUpGoesThroughTheCodeToTheNewPasswordOncePaid() throws Exception {
        LocalServers.start("55*100*3", "charlie-secret");
        AuthenticatorActivity login = LocalServers.firstRunToLogin().get();
        click(login, R.id.btn_signup);

        ((EditText) login.findViewById(R.id.edit_text_email)).setText("carla@company.example");
        // Output is swapped for an autoflushing buffer only while the code is requested, and the
        // finally block restores it even if waitFor fails.
        PrintStream out = System.out;
        ByteArrayOutputStream serverOut = new ByteArrayOutputStream();
        System.setOut(new PrintStream(serverOut, true));
        try {
            click(login, R.id.btn_continue);
            waitFor("the code screen", () -> shown(login) instanceof EmailSecurityCodeFragment);
        } finally {
            System.setOut(out);
        }
        // Takes the six digits that follow the subscriber in the server's line; find must run
        // before group can be read.
        Matcher code = Pattern.compile("challenge code for 55\\*100\\*3: (\\d{6})").matcher(serverOut.toString());
        code.find();

        EditText codeField = login.findViewById(R.id.edit_text_security_code);
        // Picks 111111 when the real code is 000000 and 000000 otherwise, so the first attempt is
        // always wrong.
        codeField.setText("000000".equals(code.group(1)) ? "111111" : "000000");
        click(login, R.id.btn_next);
        waitFor("the wrong code's message", () -> !dialogMessage().isEmpty());
        assertEquals(login.getString(R.string.simp_login_challenge_code_incorrect), dialogMessage());
        // The error dialog is dismissed so that the next answer's dialog is the one read.
        ShadowDialog.getLatestDialog().dismiss();

        codeField.setText(code.group(1));
        click(login, R.id.btn_next);
        waitFor("the password screen", () -> shown(login) instanceof SetPasswordFragment);

        ((EditText) login.findViewById(R.id.edit_text_password)).setText("new-secret1");
        ((EditText) login.findViewById(R.id.edit_text_confirm_password)).setText("new-secret1");
        click(login, R.id.btn_next);
        // Without an active subscription the password step is refused with the server's text.
        waitFor("the unpaid answer", () -> !dialogMessage().isEmpty());
        assertEquals("You have no active plan. Subscribe to a plan to use the service.", dialogMessage());
        ShadowDialog.getLatestDialog().dismiss();

        // Marking the subscription active and pressing next again with the same password completes
        // the sign-up and moves to the e-mail login.
        RestServer.setSubscriptionState("55*100*3", "ACTIVE");
        click(login, R.id.btn_next);
        waitFor("the e-mail login", () -> shown(login) instanceof EmailLoginFragment);
    }
}
