/*
 * Each test signs in a fresh session through SignedInApp and opens a test peer as the second user.
 * The peer sends raw Omicron stanzas and waits for the app's stanzas by matching substrings. The
 * app is driven through its binder (PTT key events, dialing, hang-up) and observed through the
 * state and connection of its foreground dispatch call. A call's sid, taken from the first reply
 * or page, is carried in every later stanza of that call: floor, abort, end and modify-page.
 * Outgoing calls first run the capability precheck and wait for it. awaitCallEnd returns the
 * disconnect cause that most tests check last.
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
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import com.motorola.ptt.LoggedOutActivity;
import com.motorola.ptt.WelcomeActivity;
import com.motorola.ptt.accounts.AccountOverrides;
import com.motorola.ptt.accounts.NdmAccount;
import com.motorola.ptt.capabilities.CapabilityManager;
import com.motorola.ptt.conversation.ConversationEvent;
import com.motorola.ptt.crowd.CrowdDAO;
import com.motorola.ptt.frameworks.DispatchUser;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCall;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchConnection;
import com.motorola.ptt.frameworks.dispatch.internal.iden.CrowdCallConnection;
import com.motorola.ptt.frameworks.dispatch.internal.iden.CrowdCallParticipantStatus;
import com.motorola.ptt.frameworks.dispatch.internal.iden.PrivateCallConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import localserver.OmicronServer;

/**
 * Calls between the app, signed in to the local Omicron server through its own XmppRil, and a
 * second user: private calls both ways with the floor passing between them, crowd calls, the
 * upgrade to full duplex, early wake-ups, call alerts, missed calls, and the errors the app turns into a call end
 * cause or a service state.
 */
@RunWith(RobolectricTestRunner.class)
public class OmicronCallsTest {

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

    @Test
    public void appTakesThePeersPrivateCallAndListensUntilThePeerHangsUp() throws Exception {
        try (OmicronPeer peer = mSession.peer()) {
            peer.send("<iq type='set' id='pc1' to='o1.dispatch.example'><pc xmlns='omic1' target='" + APP_USER + DOMAIN
                    + "' relay='127.0.0.1:" + mSession.port + "' fd='false' p2p-capable='false' call-channel='1'/></iq>");

            // The reply to the pc request carries the sid used by the abort below.
            String started = peer.await("id='pc1'");
            assertEquals("result", attribute(started, "type"));
            // Floor states are named from the peer's side: talking here means the peer holds the
            // floor, so the app must be LISTENING.
            assertNotNull(peer.await("<floor", "state='talking'"));
            waitFor("the app listening", () -> mSession.callState() == DispatchCall.State.LISTENING);
            DispatchConnection call = mSession.app.getIpDispatch().getForegroundDispatchCall().getConnection();
            assertTrue(call.isIncoming());
            assertEquals(PEER_USER, call.getAddress());

            // The abort comes from the peer, so the cause is NORMAL_COMPLETE rather than LOCAL,
            // and the dispatch state returns to IDLE.
            peer.send("<message to='o1.dispatch.example'><abort xmlns='omic1' sid='" + attribute(started, "sid") + "'/></message>");
            assertEquals(DispatchConnection.DisconnectCause.NORMAL_COMPLETE, mSession.awaitCallEnd());
            assertEquals(Dispatch.DispatchState.IDLE, mSession.app.getIpDispatch().getDispatchState());
        }
    }

    @Test
    public void appCallsThePeerAndTheFloorPassesUntilTheAppHangsUp() throws Exception {
        try (OmicronPeer peer = mSession.peer()) {
            // Without this precheck-and-wait, the PTT press below would run before the app knows
            // the peer's capabilities; every test where the app dials does it first.
            CapabilityManager.getInstance(mSession.app).precheckUserCapability(PEER_USER);
            waitFor("the peer's capabilities",
                    () -> CapabilityManager.getInstance(mSession.app).isTargetOmicronCapable(PEER_USER));

            // Pressing PTT pages the peer; the page's id and sid are reused in the accepting
            // reply.
            assertTrue(mSession.binder.processPttKeyEvent(KeyEvent.ACTION_DOWN, PEER_USER));
            String page = peer.await("<pc-page");
            assertEquals(APP_USER + DOMAIN, attribute(page, "orig"));
            String sid = attribute(page, "sid");
            peer.send("<iq type='result' id='" + attribute(page, "id") + "' to='o1.dispatch.example'>"
                    + "<pc-page xmlns='omic1' sid='" + sid + "' accept='true' code='0' reason=''/></iq>");
            // Once the page is accepted, the peer is told the floor is listening with APP_USER as
            // the talker, while the app moves to TALKING.
            assertNotNull(peer.await("<floor", "state='listening'", "talker='" + APP_USER + "'"));
            waitFor("the app talking", () -> mSession.callState() == DispatchCall.State.TALKING);

            // Releasing PTT opens the floor; the peer's floor-request then turns the floor to
            // talking on its side and the app to LISTENING.
            assertTrue(mSession.binder.processPttKeyEvent(KeyEvent.ACTION_UP, PEER_USER));
            assertNotNull(peer.await("<floor", "state='open'"));
            peer.send("<message to='o1.dispatch.example'><floor-request xmlns='omic1' sid='" + sid + "'/></message>");
            assertNotNull(peer.await("<floor", "state='talking'"));
            waitFor("the app listening", () -> mSession.callState() == DispatchCall.State.LISTENING);

            mSession.binder.hangup();
            // Hanging up sends an end with the same sid, and the app reports LOCAL.
            assertNotNull(peer.await("<end", "sid='" + sid + "'"));
            assertEquals(DispatchConnection.DisconnectCause.LOCAL, mSession.awaitCallEnd());
        }
    }

    @Test
    public void appChecksItsCrowdsMembersCallsTheCrowdAndThePeerJoins() throws Exception {
        // The crowd is created on the server with both users as members, and the test waits until
        // the app has stored it; getCrowdId returns -1 while it is absent.
        String crowdId = OmicronServer.createCrowd(PEER_USER, "Night shift", Arrays.asList(PEER_USER, APP_USER));
        waitFor("the crowd stored", () -> new CrowdDAO().getCrowdId(mSession.app, crowdId) != -1);
        try (OmicronPeer peer = mSession.peer()) {
            // The precheck runs on the crowd id, but the wait is on the one member whose
            // capabilities matter, PEER_USER.
            CapabilityManager.getInstance(mSession.app).precheckUserCapability(crowdId);
            waitFor("the members' capabilities",
                    () -> CapabilityManager.getInstance(mSession.app).isTargetOmicronCapable(PEER_USER));
            assertTrue(mSession.binder.processPttKeyEvent(KeyEvent.ACTION_DOWN, false, crowdId, true));
            String page = peer.await("<cc-page2");
            assertEquals(crowdId, attribute(page, "crowd-id"));
            // The app is already TALKING before the peer accepts the cc-page2; the acceptance
            // comes afterwards and only moves the peer to JOINED.
            waitFor("the app talking", () -> mSession.callState() == DispatchCall.State.TALKING);
            peer.send("<iq type='result' id='" + attribute(page, "id") + "' to='o1.ptt-server.example'>"
                    + "<cc-page2 xmlns='omic1' sid='" + attribute(page, "sid") + "' accept='true' reason=''/></iq>");
            CrowdCallConnection call = (CrowdCallConnection) mSession.app.getIpDispatch()
                    .getForegroundDispatchCall().getConnection();
            // getParticipant returns null until the peer is listed, so it is checked first, then
            // polled until its status is JOINED.
            waitFor("the peer joined", () -> call.getParticipant(PEER_USER) != null
                    && call.getParticipant(PEER_USER).getStatus().status == CrowdCallParticipantStatus.Status.JOINED);

            mSession.binder.hangup();
            assertNotNull(peer.await("<end", "sid='" + attribute(page, "sid") + "'"));
            assertEquals(DispatchConnection.DisconnectCause.LOCAL, mSession.awaitCallEnd());
        }
    }

    @Test
    public void appJoinsTheCrowdCallThePeerStartsAndListens() throws Exception {
        String crowdId = OmicronServer.createCrowd(PEER_USER, "Night shift", Arrays.asList(PEER_USER, APP_USER));
        waitFor("the crowd stored", () -> new CrowdDAO().getCrowdId(mSession.app, crowdId) != -1);
        try (OmicronPeer peer = mSession.peer()) {
            peer.send("<iq type='set' id='cc1' to='o1.ptt-server.example'><cc xmlns='omic1' crowd-id='" + crowdId
                    + "' relay='127.0.0.1:" + mSession.port + "'/></iq>");
            String sid = attribute(peer.await("id='cc1'"), "sid");
            // The app joins the crowd call by itself; the peer sees this as a cc-status-group2
            // from the app with status joined.
            assertNotNull(peer.await("<cc-status-group2", "from='" + APP_USER + DOMAIN + "'", "status='joined'"));
            waitFor("the app listening", () -> mSession.callState() == DispatchCall.State.LISTENING);
            assertEquals(crowdId, mSession.app.getIpDispatch().getForegroundDispatchCall().getConnection().getAddress());
            NotificationManager notifications = (NotificationManager) mSession.app.getSystemService(Context.NOTIFICATION_SERVICE);
            // Polls until the notification with id 4 is posted during the call; the end of the
            // test checks that the same id is gone.
            waitFor("the call notification", () -> shadowOf(notifications).getNotification(4) != null);

            peer.send("<message to='o1.ptt-server.example'><abort xmlns='omic1' sid='" + sid + "'/></message>");
            assertEquals(DispatchConnection.DisconnectCause.NORMAL_COMPLETE, mSession.awaitCallEnd());
            // The heads-up's contact lookup runs in the background; what it posts late must not stay.
            Thread.sleep(1000);
            // Idling the main looper runs whatever the background work posted there during the
            // sleep, so a late notification would be seen by the check below.
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(shadowOf(notifications).getNotification(4));
        }
    }

    @Test
    public void appUpgradesThePeersCallToFullDuplex() throws Exception {
        try (OmicronPeer peer = mSession.peer()) {
            peer.send("<iq type='set' id='pc1' to='o1.dispatch.example'><pc xmlns='omic1' target='" + APP_USER + DOMAIN
                    + "' relay='127.0.0.1:" + mSession.port + "' fd='false' p2p-capable='false' call-channel='1'/></iq>");
            String sid = attribute(peer.await("id='pc1'"), "sid");
            waitFor("the app listening", () -> mSession.callState() == DispatchCall.State.LISTENING);

            // Dialing full duplex while listening to the peer's call sends a modify-page with the
            // existing sid instead of a new page.
            assertTrue(mSession.binder.dialPrivate(PEER_USER, true));
            String modify = peer.await("<modify-page", "sid='" + sid + "'");
            peer.send("<iq type='result' id='" + attribute(modify, "id") + "' to='o1.dispatch.example'>"
                    + "<modify-page xmlns='omic1' sid='" + sid + "' accept='true' code='0'/></iq>");
            // After the modify is accepted, the peer's floor goes to fd and the connection reports
            // full duplex.
            assertNotNull(peer.await("<floor", "state='fd'"));
            waitFor("the call in full duplex", () -> mSession.callState() == DispatchCall.State.FULL_DUPLEX);
            assertTrue(((PrivateCallConnection) mSession.app.getIpDispatch().getForegroundDispatchCall()
                    .getConnection()).isFullDuplex());

            mSession.binder.hangup();
            assertNotNull(peer.await("<end", "sid='" + sid + "'"));
            assertEquals(DispatchConnection.DisconnectCause.LOCAL, mSession.awaitCallEnd());
        }
    }

    @Test
    public void earlyWakeupOfTheTargetReachesThePeer() throws Exception {
        try (OmicronPeer peer = mSession.peer()) {
            mSession.app.startEarlyWakeupOfTarget(PEER_USER);
            try {
                // The wake-up reaches the peer as a message holding a z element, sent from the
                // app's full address with the /omicron-1 resource.
                assertEquals(APP_USER + DOMAIN + "/omicron-1", attribute(peer.await("<message", "<z xmlns='omic1'"), "from"));
            } finally {
                // Stopped in finally, so a failed assertion does not leave the wake-up running
                // into signOff.
                mSession.app.stopEarlyWakeupOfTarget();
            }
        }
    }

    @Test
    public void earlyWakeupOfACrowdsTargetsReachesThePeer() throws Exception {
        try (OmicronPeer peer = mSession.peer()) {
            // Same check as the single-target wake-up, but through the two-argument call, with the
            // second argument passed as it stands.
            mSession.app.startEarlyWakeupOfTargets(PEER_USER, "55*100*3");
            try {
                assertEquals(APP_USER + DOMAIN + "/omicron-1", attribute(peer.await("<message", "<z xmlns='omic1'"), "from"));
            } finally {
                mSession.app.stopEarlyWakeupOfTarget();
            }
        }
    }

    @Test
    public void callAlertsReachThePeerAndTheApp() throws Exception {
        try (OmicronPeer peer = mSession.peer()) {
            CapabilityManager.getInstance(mSession.app).precheckUserCapability(PEER_USER);
            waitFor("the peer's capabilities",
                    () -> CapabilityManager.getInstance(mSession.app).isTargetOmicronCapable(PEER_USER));
            // The outgoing alert is a ca-page; once the peer accepts it, the alert call ends with
            // NORMAL_COMPLETE and a toast naming the peer.
            assertTrue(mSession.binder.dialCallAlert(PEER_USER));
            String page = peer.await("<ca-page");
            assertEquals(APP_USER + DOMAIN, attribute(page, "orig"));
            peer.send("<iq type='result' id='" + attribute(page, "id") + "' to='o1.ptt-server.example'>"
                    + "<ca-page xmlns='omic1' sid='" + attribute(page, "sid") + "' accept='true' reason=''/></iq>");
            assertEquals(DispatchConnection.DisconnectCause.NORMAL_COMPLETE, mSession.awaitCallEnd());
            waitFor("the sent alert's toast", () -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals("Alert sent to " + PEER_USER, ShadowToast.getTextOfLatestToast());

            peer.send("<iq type='set' id='ca1' to='o1.ptt-server.example'><ca xmlns='omic1' target='"
                    + APP_USER + DOMAIN + "'/></iq>");
            assertEquals("0", attribute(peer.await("id='ca1'", "<ca "), "code"));
            assertEquals(DispatchConnection.DisconnectCause.NORMAL_COMPLETE, mSession.awaitCallEnd());
            // disconnected keeps ended calls in order: index 0 is the alert sent above, and index
            // 1 is the peer's alert, which must be incoming.
            assertTrue(mSession.disconnected.get(1).isIncoming());
        }
    }

    @Test
    public void callFromThePeerWhileTheAppIsSignedOffIsMissedAtItsSignIn() throws Exception {
        // Detach and wait until the RIL is disconnected, so the peer's call is refused with an
        // error while the app is signed off.
        mSession.app.detach();
        waitFor("sign-off", () -> !mSession.ril.isConnected());
        try (OmicronPeer peer = mSession.peer()) {
            peer.send("<iq type='set' id='pc1' to='o1.dispatch.example'><pc xmlns='omic1' target='" + APP_USER + DOMAIN
                    + "' relay='127.0.0.1:" + mSession.port + "' fd='false' p2p-capable='false' call-channel='1'/></iq>");
            assertEquals("error", attribute(peer.await("id='pc1'"), "type"));
        }

        mSession.app.attach();
        // After attach, the call must be logged for the peer as a missed Private call; the subtype
        // is compared by ordinal because getSubtype returns an int.
        waitFor("the missed call logged", () -> !DispatchUser.events(PEER_USER).isEmpty());
        ConversationEvent missed = DispatchUser.events(PEER_USER).get(0);
        assertTrue(missed.isMissed());
        assertEquals(ConversationEvent.EventCallSubtype.Private.ordinal(), missed.getSubtype());
    }

    @Test
    public void signInRefusalsSendTheUserBackWithoutRetrying() throws Exception {
        // Opening a second connection as APP_USER with the same password ends the app's sign-in.
        // The app must show LoggedOutActivity with dlg_type 0, NDM must be disabled, the RIL
        // disconnected, and no reconnect scheduled.
        try (OmicronPeer sameUser = new OmicronPeer(mSession.port, APP_USER, "alpha-secret")) {
            Intent loggedOut = mSession.awaitStartedActivity(LoggedOutActivity.class);
            assertEquals(0, loggedOut.getIntExtra("dlg_type", -1));
            assertFalse(NdmAccount.getNdmEnabled());
            assertFalse(mSession.ril.isConnected());
            assertFalse(mSession.reconnectScheduled());
        }

        // A wrong password set through the override makes the next attach fail; the app must go to
        // WelcomeActivity and must not schedule a reconnect.
        AccountOverrides.xmppPassword = "wrong-secret";
        mSession.app.attach();
        mSession.awaitStartedActivity(WelcomeActivity.class);
        assertFalse(mSession.ril.isConnected());
        assertFalse(mSession.reconnectScheduled());
    }
}
