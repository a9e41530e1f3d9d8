/*
 * Checks missed calls in two ways. The first test detaches the session so the peer's private call
 * is refused, then re-attaches it and looks up the notification that follows under a fixed id. The
 * second test feeds nested JSON to MissedCallInfo.buildFromJson and checks the number of entries
 * it returns. Like the other session tests, each test signs in fresh, and signOff also closes the
 * DispatchUser database.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp;

import static com.motorola.ptt.frameworks.dispatch.internal.xmpp.SignedInApp.APP_USER;
import static com.motorola.ptt.frameworks.dispatch.internal.xmpp.SignedInApp.DOMAIN;
import static com.motorola.ptt.frameworks.dispatch.internal.xmpp.SignedInApp.PEER_USER;
import static com.motorola.ptt.frameworks.dispatch.internal.xmpp.SignedInApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.motorola.ptt.R;
import com.motorola.ptt.frameworks.DispatchUser;
import com.motorola.ptt.frameworks.dispatch.internal.missedcalls.MissedCallInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A private call the peer made while the app was signed off reaches the app at its next sign-in
 * and is posted as a missed-call notification naming the caller.
 */
@RunWith(RobolectricTestRunner.class)
public class MissedCallNotificationTest {

    /**
     * Made in signIn and closed in signOff; null only if construction failed.
     */
    private SignedInApp mSession;

    @Before
    public void signIn() throws Exception {
        mSession = new SignedInApp("alpha-secret");
        waitFor("the app in service", mSession::inService);
    }

    @After
    public void signOff() throws Exception {
        if (mSession != null) {
            mSession.close();
        }
        DispatchUser.closeDatabase();
    }

    /**
     * Looks the notification up by id 1000, not by channel; it returns null until the app has
     * posted it.
     */
    private Notification missedCall() {
        NotificationManager manager = (NotificationManager) mSession.app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(1000);
    }

    @Test
    public void aCallMissedWhileSignedOffIsNotifiedAtTheNextSignIn() throws Exception {
        // Detaching and then waiting for the RIL to disconnect makes sure the peer's call arrives
        // while the app is signed off.
        mSession.app.detach();
        waitFor("sign-off", () -> !mSession.ril.isConnected());
        try (OmicronPeer peer = mSession.peer()) {
            peer.send("<iq type='set' id='pc1' to='o1.dispatch.example'><pc xmlns='omic1' target='" + APP_USER + DOMAIN
                    + "' relay='127.0.0.1:" + mSession.port + "' fd='false' p2p-capable='false' call-channel='1'/></iq>");
            // The refused call returns an error reply to the caller, which leaves it to be
            // delivered as missed.
            assertEquals("error", OmicronPeer.attribute(peer.await("id='pc1'"), "type"));
        }

        // Signing in again is what makes the app post the notification; the test then checks its
        // text and that the title names the caller.
        mSession.app.attach();
        waitFor("the missed call notification", () -> missedCall() != null);
        Notification notification = missedCall();
        assertEquals(mSession.app.getString(R.string.conversation_incoming_missed_ptt),
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(PEER_USER, notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void aMissedCallOfAnUnknownTypeDoesNotLoseTheOthers() {
        // The events are JSON escaped so they can sit inside the string value of eventTime. The
        // one originator entry holds two events, one with event 99 and one with event 1. Expecting
        // one result means the event 99 must not make the whole entry fail to parse.
        String events = "[{\\\"time\\\":\\\"1000\\\",\\\"event\\\":99},{\\\"time\\\":\\\"2000\\\",\\\"event\\\":1}]";
        String missed = "[{\"originator\":\"" + PEER_USER + DOMAIN + "\",\"conversationId\":\"c1\",\"eventTime\":\"" + events + "\"}]";

        assertEquals(1, MissedCallInfo.buildFromJson(missed).size());
    }
}
