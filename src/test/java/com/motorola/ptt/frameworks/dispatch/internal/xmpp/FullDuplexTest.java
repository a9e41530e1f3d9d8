/*
 * Tests full-duplex private calls through the signed-in session and a test peer that sends raw
 * Omicron stanzas to the session's local server. Incoming full-duplex calls come either from a pc
 * request with fd='true' (callTheApp) or from an upgrade-fd message during a half-duplex call. The
 * user's choices are simulated by handing an intent straight to FullDuplexIntentService
 * (tapNotification) or by hanging up through the binder. Pages sent by the app are accepted
 * through answer, which sends the page's id and sid back. Each test gets its own session from
 * signIn and closes it in signOff.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp;

import static com.motorola.ptt.frameworks.dispatch.internal.xmpp.OmicronPeer.attribute;
import static com.motorola.ptt.frameworks.dispatch.internal.xmpp.SignedInApp.APP_USER;
import static com.motorola.ptt.frameworks.dispatch.internal.xmpp.SignedInApp.DOMAIN;
import static com.motorola.ptt.frameworks.dispatch.internal.xmpp.SignedInApp.PEER_USER;
import static com.motorola.ptt.frameworks.dispatch.internal.xmpp.SignedInApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;

import com.motorola.ptt.capabilities.CapabilityManager;
import com.motorola.ptt.conversation.ConversationEvent;
import com.motorola.ptt.fd.ui.FullDuplexIntentService;
import com.motorola.ptt.frameworks.DispatchUser;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCall;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchConnection;
import com.motorola.ptt.frameworks.dispatch.internal.iden.PrivateCallConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Full duplex calls from another user, or its upgrade of a private call: the app rings, and the
 * user answers from the call's notification, which makes the call full duplex, or hangs up, which
 * ends it for the caller and logs it as seen, not missed. After the app's own full-duplex call the
 * microphone is free again: a PTT call to the peer and the peer's next call go through.
 */
@RunWith(RobolectricTestRunner.class)
public class FullDuplexTest {
    /**
     * One session per test, made in signIn and closed in signOff; null only if construction
     * failed.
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
    }

    /** The peer calls the app in full duplex; returns what identifies the answer to its request. */
    private String callTheApp(OmicronPeer peer) throws Exception {
        peer.send("<iq type='set' id='fd1' to='o1.dispatch.example'><pc xmlns='omic1' target='" + APP_USER + DOMAIN
                + "' relay='127.0.0.1:" + mSession.port + "' fd='true' p2p-capable='false' call-channel='1'/></iq>");
        waitFor("the app ringing", () -> mSession.callState() == DispatchCall.State.RINGING);
        PrivateCallConnection call = (PrivateCallConnection) mSession.app.getIpDispatch()
                .getForegroundDispatchCall().getConnection();
        assertTrue(call.isFullDuplex());
        assertEquals(PEER_USER, call.getAddress());
        return "id='fd1'";
    }

    /**
     * Builds the intent a notification action would carry, with the chosen action and the caller's
     * address, and runs FullDuplexIntentService on it synchronously. The notification itself is
     * never touched.
     */
    private void tapNotification(String action) {
        Intent tap = new Intent(mSession.app, FullDuplexIntentService.class)
                .putExtra("com.motorola.ptt.ACTION_FULL_DUPLEX", action).putExtra("address", PEER_USER);
        Robolectric.buildIntentService(FullDuplexIntentService.class, tap).handleIntent();
    }

    @Test
    public void aFullDuplexCallIsAnsweredFromItsNotification() throws Exception {
        try (OmicronPeer peer = mSession.peer()) {
            String result = callTheApp(peer);

            tapNotification("com.motorola.ptt.ACTION_ANSWER_FULL_DUPLEX");

            // The caller's pending request is answered with type result, and the call then moves
            // from RINGING to FULL_DUPLEX.
            assertEquals("result", attribute(peer.await(result), "type"));
            waitFor("the call in full duplex", () -> mSession.callState() == DispatchCall.State.FULL_DUPLEX);

            mSession.binder.hangup();
            // A hang-up from the app side is always expected to report LOCAL, in every test in
            // this class.
            assertEquals(DispatchConnection.DisconnectCause.LOCAL, mSession.awaitCallEnd());
        }
    }

    @Test
    public void afterTheAppsOwnFullDuplexCallAPttCallAndThePeersCallGoThrough() throws Exception {
        try (OmicronPeer peer = mSession.peer()) {
            CapabilityManager.getInstance(mSession.app).precheckUserCapability(PEER_USER);
            waitFor("the peer's capabilities",
                    () -> CapabilityManager.getInstance(mSession.app).isTargetOmicronCapable(PEER_USER));
            // Passing true asks for full duplex, so the page the peer sees carries fd='true'; the
            // later PTT page is filtered on fd='false'.
            assertTrue(mSession.binder.dialPrivate(PEER_USER, true));
            answer(peer, peer.await("<pc-page", "fd='true'"));
            waitFor("the call in full duplex", () -> mSession.callState() == DispatchCall.State.FULL_DUPLEX);
            mSession.binder.hangup();
            assertEquals(DispatchConnection.DisconnectCause.LOCAL, mSession.awaitCallEnd());

            // The point of this test: after the full-duplex call has ended, a PTT key press must
            // still open a half-duplex call and let the app talk.
            assertTrue(mSession.binder.processPttKeyEvent(KeyEvent.ACTION_DOWN, PEER_USER));
            answer(peer, peer.await("<pc-page", "fd='false'"));
            waitFor("the app talking", () -> mSession.callState() == DispatchCall.State.TALKING);
            mSession.binder.processPttKeyEvent(KeyEvent.ACTION_UP, PEER_USER);
            mSession.binder.hangup();
            assertEquals(DispatchConnection.DisconnectCause.LOCAL, mSession.awaitCallEnd());

            // The last check: the peer's next full-duplex call must still make the app ring.
            callTheApp(peer);
            mSession.binder.hangup();
            assertEquals(DispatchConnection.DisconnectCause.LOCAL, mSession.awaitCallEnd());
        }
    }

    /**
     * Accepts a page from the app by sending back its id and sid, with accept='true', code 0 and
     * an empty reason.
     */
    private static void answer(OmicronPeer peer, String page) throws Exception {
        peer.send("<iq type='result' id='" + attribute(page, "id") + "' to='o1.dispatch.example'><pc-page xmlns='omic1' sid='"
                + attribute(page, "sid") + "' accept='true' code='0' reason=''/></iq>");
    }

    @Test
    public void thePeersUpgradeOfAPrivateCallIsAcceptedFromItsNotification() throws Exception {
        try (OmicronPeer peer = mSession.peer()) {
            peer.send("<iq type='set' id='pc1' to='o1.dispatch.example'><pc xmlns='omic1' target='" + APP_USER + DOMAIN
                    + "' relay='127.0.0.1:" + mSession.port + "' fd='false' p2p-capable='false' call-channel='1'/></iq>");
            // The sid from the pc reply identifies the call that the upgrade-fd message below
            // refers to.
            String sid = attribute(peer.await("id='pc1'"), "sid");
            waitFor("the app listening", () -> mSession.callState() == DispatchCall.State.LISTENING);

            peer.send("<message to='o1.dispatch.example'><upgrade-fd xmlns='omic1' sid='" + sid + "'/></message>");
            // The upgrade makes an already listening call ring again, and it is then answered the
            // same way as a new full-duplex call.
            waitFor("the app ringing", () -> mSession.callState() == DispatchCall.State.RINGING);
            tapNotification("com.motorola.ptt.ACTION_ANSWER_FULL_DUPLEX");

            // Accepting an upgrade reaches the peer as a floor message in state fd, not as an iq
            // reply.
            assertNotNull(peer.await("<floor", "state='fd'"));
            waitFor("the call in full duplex", () -> mSession.callState() == DispatchCall.State.FULL_DUPLEX);
            mSession.binder.hangup();
            assertEquals(DispatchConnection.DisconnectCause.LOCAL, mSession.awaitCallEnd());
        }
    }

    @Test
    public void aFullDuplexCallTurnedDownEndsForTheCallerAndIsNotLoggedAsMissed() throws Exception {
        try (OmicronPeer peer = mSession.peer()) {
            callTheApp(peer);

            // Hanging up while the call is still RINGING is the turn-down path; the caller sees an
            // end message with code 0.
            mSession.binder.hangup();

            assertEquals("0", attribute(peer.await("<end"), "code"));
            assertEquals(DispatchConnection.DisconnectCause.LOCAL, mSession.awaitCallEnd());
            waitFor("the call logged", () -> !DispatchUser.events(PEER_USER).isEmpty());
            ConversationEvent logged = DispatchUser.events(PEER_USER).get(0);
            // getSubtype returns an int, so it is compared with the enum's ordinal; the call must
            // be logged as FullDuplex and not flagged as missed.
            assertEquals(ConversationEvent.EventCallSubtype.FullDuplex.ordinal(), logged.getSubtype());
            assertFalse(logged.isMissed());
        }
    }
}
