/*
 * Changes the user's subscription state on the local REST server while the app is signed in, and
 * checks how the app reacts. signIn starts that server, builds a SignedInApp on its port and waits
 * for service. Each test then sets one state, waits for the XMPP link to drop, and reads the
 * preference the app stored. signOff closes the session before it stops the server.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp;

import static com.motorola.ptt.frameworks.dispatch.internal.xmpp.SignedInApp.APP_USER;
import static com.motorola.ptt.frameworks.dispatch.internal.xmpp.SignedInApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.motorola.ptt.repository.SignedInRest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import localserver.RestServer;

/**
 * Changes of the user's subscription, made on the subscription server while the app is signed in
 * to the local Omicron server: the server's notification either names a billing issue, which the
 * app stores, or makes the app look its subscription up again; a subscription in error signs the
 * app off.
 */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionNotificationTest {

    private SignedInApp mSession;

    @Before
    public void signIn() throws Exception {
        SignedInRest.start(SignedInRest.USER);
        mSession = new SignedInApp("alpha-secret", RestServer.port());
        waitFor("the app in service", mSession::inService);
    }

    @After
    public void signOff() throws Exception {
        // Guards the case where the SignedInApp constructor threw and mSession was never set.
        if (mSession != null) {
            mSession.close();
        }
        SignedInRest.stop();
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(mSession.app);
    }

    @Test
    public void aBillingIssueIsStoredAndSignsTheAppOff() throws Exception {
        // Per the assert below, the PAYMENT_PENDING state ends up stored as the status
        // naturalPersonBillingIssue.
        RestServer.setSubscriptionState(APP_USER, "PAYMENT_PENDING");

        // Waiting for the disconnect first means the preference is read only after the app has
        // handled the notification.
        waitFor("the app signed off", () -> !mSession.ril.isConnected());
        assertEquals("naturalPersonBillingIssue", prefs().getString("preference_subscription_status", null));
    }

    @Test
    public void anotherChangeIsLookedUpAndAPendingSubscriptionSignsTheAppOff() throws Exception {
        // Per the assert below, this state leads to the pending flag; the false default makes an
        // unwritten flag fail the test.
        RestServer.setSubscriptionState(APP_USER, "SUBSCRIPTION_PENDING");

        waitFor("the app signed off", () -> !mSession.ril.isConnected());
        assertTrue(prefs().getBoolean("preference_subscription_pending", false));
    }
}
