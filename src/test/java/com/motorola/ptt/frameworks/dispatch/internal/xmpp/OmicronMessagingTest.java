/*
 * Drives the app's messaging end to end against the local server. Before each test the app is
 * signed in, and after it the app is signed off. Within a test, a second user opened through the
 * session's peer() exchanges raw stanzas with the app. What the app sends starts from its own
 * managers and binder, and the peer checks it on the wire. What the peer sends is checked in the
 * app's database through ConversationEventDAO and CrowdDAO. All of these checks are polled with
 * waitFor, so the main looper keeps running. The private helpers at the end look up stored
 * messages and live locations by their ids.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp;

import static com.motorola.ptt.frameworks.dispatch.internal.xmpp.OmicronPeer.attribute;
import static com.motorola.ptt.frameworks.dispatch.internal.xmpp.SignedInApp.APP_USER;
import static com.motorola.ptt.frameworks.dispatch.internal.xmpp.SignedInApp.DOMAIN;
import static com.motorola.ptt.frameworks.dispatch.internal.xmpp.SignedInApp.PEER_USER;
import static com.motorola.ptt.frameworks.dispatch.internal.xmpp.SignedInApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.motorola.ptt.conversation.ConversationEvent;
import com.motorola.ptt.conversation.ConversationEventDAO;
import com.motorola.ptt.conversation.EventStatus;
import com.motorola.ptt.conversation.location.ui.LocationUtils;
import com.motorola.ptt.crowd.Crowd;
import com.motorola.ptt.crowd.CrowdDAO;
import com.motorola.ptt.frameworks.dispatch.internal.attachments.ContentManager;
import com.motorola.ptt.frameworks.dispatch.internal.iden.CrowdManager;
import com.motorola.ptt.model.livelocation.LiveLocation;
import com.motorola.ptt.presence.PresenceInfo;
import com.motorola.ptt.presence.PresenceListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import localserver.OmicronServer;

/**
 * Messages with their acknowledgements, crowd indications, presence and live locations between the
 * app, signed in to the local Omicron server through its own XmppRil, and a second user.
 */
@RunWith(RobolectricTestRunner.class)
public class OmicronMessagingTest {

    /**
     * Created anew for each test and closed after it, so every test starts with a newly started
     * server and a newly signed-in app.
     */
    private SignedInApp mSession;

    @Before
    public void signIn() throws Exception {
        // The constructor starts the server and signs the app in. The wait then holds every
        // exchange back until inService reports the Omicron dispatch state as in service.
        mSession = new SignedInApp("alpha-secret");
        waitFor("the app in service", mSession::inService);
    }

    @After
    public void signOff() throws Exception {
        // Null when the constructor threw; in that case there is nothing to close.
        if (mSession != null) {
            mSession.close();
        }
    }

    @Test
    public void messageToThePeerReachesItAtSignInAndIsMarkedDeliveredOnItsAck() throws Exception {
        // The message is sent before the peer has signed in. The peer still finds it among the
        // stanzas it receives after signing in.
        ContentManager.getInstance().sendMessage("Meet at gate 4", PEER_USER);

        try (OmicronPeer peer = mSession.peer()) {
            // The text travels base64-encoded in the message attribute and the conversation id in
            // id. child cuts the stanza at the omicron-message element, so the attributes read are
            // that element's and not those of the wrapping stanza.
            String delivery = OmicronPeer.child(peer.await("<omicron-message "), "omicron-message");
            assertEquals(APP_USER + DOMAIN, attribute(delivery, "originator"));
            assertEquals("Meet at gate 4", new String(Base64.getDecoder().decode(attribute(delivery, "message")),
                    StandardCharsets.UTF_8));
            String cid = attribute(delivery, "id");
            // Before any acknowledgement the event must not yet be Delivered. A null status,
            // meaning the event is not stored yet, also passes.
            assertNotEquals(EventStatus.Status.Delivered, statusOfMessage(cid));

            // The acknowledgement targets the app, names the peer as originator and repeats the
            // same id. This is what the wait below expects to turn the stored event to Delivered.
            peer.send("<message to='relay.host.example'><omicron-message-status xmlns='omic1' target='" + APP_USER
                    + DOMAIN + "' originator='" + PEER_USER + DOMAIN + "' id='" + cid + "' ackType='ack'/></message>");
            waitFor("the message delivered", () -> statusOfMessage(cid) == EventStatus.Status.Delivered);
        }
    }

    @Test
    public void messageFromThePeerIsStoredAndAcked() throws Exception {
        try (OmicronPeer peer = mSession.peer()) {
            String text = Base64.getEncoder().encodeToString("On my way".getBytes(StandardCharsets.UTF_8));
            // An incoming message is an IQ set from the peer, carrying conversation id cid-1 and
            // the base64 text.
            peer.send("<iq type='set' id='m1' to='omsg.ptt.example'><omicron-message xmlns='omic1' target='" + APP_USER
                    + DOMAIN + "' originator='" + PEER_USER + DOMAIN + "' id='cid-1' message='" + text + "'/></iq>");
            // The reply to m1 must be an omicron-message-result whose error attribute is false.
            assertEquals("false", attribute(peer.await("id='m1'", "<omicron-message-result"), "error"));

            // Separately from the IQ reply, a status stanza for cid-1 with ackType ack reaches the
            // peer.
            String ack = peer.await("<omicron-message-status", "id='cid-1'");
            assertEquals("ack", attribute(ack, "ackType"));
            waitFor("the message stored", () -> messageEvent("cid-1") != null);
            // The event is looked up as a Media event under its conversation id. It must be
            // incoming and hold the decoded text.
            ConversationEvent received = messageEvent("cid-1");
            assertEquals(ConversationEvent.EventDirection.Incoming, received.getDirection());
            assertEquals("On my way", received.getRemoteMedia().getText());
        }
    }

    @Test
    public void crowdThePeerCreatesUpdatesAndDeletesFollowsOnTheApp() throws Exception {
        // The server creates the crowd for the peer with both users as members. The app, as one of
        // them, must store it.
        String crowdId = OmicronServer.createCrowd(PEER_USER, "Night shift", Arrays.asList(PEER_USER, APP_USER));

        CrowdDAO crowds = new CrowdDAO();
        waitFor("the crowd stored", () -> crowds.getCrowdId(mSession.app, crowdId) != -1);
        // The crowd manager stores a crowd, then its members, on a thread of its own (CrowdManagerThread);
        // idling its looper waits until the indication is handled to its end.
        Looper crowdManager = CrowdManager.getInstance().getLooper();
        shadowOf(crowdManager).idle();
        Crowd crowd = crowds.getCrowd(mSession.app, crowdId, true);
        assertEquals("Night shift", crowd.getAlias());
        // Two members, the peer and the app, as listed at creation.
        assertEquals(2, crowds.getCrowdMembers(mSession.app, crowds.getCrowdId(mSession.app, crowdId)).size());

        // The update renames the crowd and adds one member without removing any, so the count goes
        // from 2 to 3.
        OmicronServer.updateCrowd(PEER_USER, crowdId, "Day shift", Arrays.asList("55*100*3"), Arrays.asList());
        waitFor("the crowd updated", () -> "Day shift".equals(crowds.getCrowd(mSession.app, crowdId, true).getAlias()));
        // Idled again because the members are stored after the crowd itself, and the wait above
        // only sees the new alias.
        shadowOf(crowdManager).idle();
        assertEquals(3, crowds.getCrowdMembers(mSession.app, crowds.getCrowdId(mSession.app, crowdId)).size());

        OmicronServer.deleteCrowd(PEER_USER, crowdId);
        // Deletion is checked through isCrowdActive rather than through the id lookup.
        waitFor("the crowd gone", () -> !crowds.isCrowdActive(mSession.app, crowdId));
    }

    @Test
    public void presenceIsAnsweredAndThePeerIsOnlineWhileSignedInAndOfflineAfter() throws Exception {
        // A copy-on-write list lets the waits below read the answers while the listener may still
        // be adding to it.
        List<PresenceInfo> answers = new CopyOnWriteArrayList<>();
        PresenceListener listener = answers::add;
        mSession.binder.addPresenceListener(listener);
        try {
            try (OmicronPeer peer = mSession.peer()) {
                // First the peer asks the app for presence, and the app must answer with a
                // presence-result of type result.
                peer.send("<iq type='set' id='p1' to='" + APP_USER + DOMAIN + "'><presence xmlns='omic1'"
                        + " presenceRequestDate='" + System.currentTimeMillis() + "'/></iq>");
                assertEquals("result", attribute(peer.await("id='p1'", "<presence-result"), "type"));

                // Then the app asks for the peer's presence. The peer answers the request it
                // receives, reusing its id and sending to its from, so that the answer matches it.
                mSession.binder.requestPresence(PEER_USER);
                String request = peer.await("<presence ");
                peer.send("<iq type='result' id='" + attribute(request, "id") + "' to='" + attribute(request, "from")
                        + "'><presence-result xmlns='omic1' presenceResponseDate='" + System.currentTimeMillis()
                        + "'/></iq>");
                // Exactly one answer so far: the online one produced by the peer's result.
                waitFor("the peer online", () -> answers.size() == 1);
                assertEquals(PEER_USER, answers.get(0).getAddress());
                assertTrue(answers.get(0).isOnline());
            }

            // After the peer has signed off, a second request yields an OFFLINE answer with a set
            // timestamp, so answers then holds two entries.
            mSession.binder.requestPresence(PEER_USER);
            waitFor("the peer offline", () -> answers.size() == 2);
            assertEquals(PresenceInfo.OFFLINE, answers.get(1).getStatus());
            assertTrue(answers.get(1).getTimestamp() > 0);
        } finally {
            // In finally, so the listener is removed even when an assertion fails.
            mSession.binder.removePresenceListener(listener);
        }
    }

    @Test
    public void liveLocationSharedWithThePeerIsDeliveredOnItsAckAskedForAndEnded() throws Exception {
        try (OmicronPeer peer = mSession.peer()) {
            // The app shares a live location with the peer. The peer then receives a
            // location-notification whose sid names the session.
            ContentManager.getInstance().sendLiveLocation(PEER_USER, APP_USER,
                    new LiveLocation(-23.5, -46.6, System.currentTimeMillis(), 15, null));
            String notice = peer.await("<location-notification");
            assertEquals(APP_USER + DOMAIN, attribute(notice, "originator"));
            String sid = attribute(notice, "sid");
            // The session must be stored before the peer's result arrives, so that the result has
            // an event to mark Delivered.
            waitFor("the session stored", () -> sharedLocation(sid) != null);
            // An empty IQ result is the peer's acknowledgement of the notification.
            peer.result(notice);
            waitFor("the location delivered", () -> new ConversationEventDAO().selectLiveLocationBySessionIdAndAddress(
                    sid, APP_USER, mSession.app).getGlobalStatus() == EventStatus.Status.Delivered);

            // The peer asks for the session's latest location. The reply carries it base64-encoded
            // as the two coordinates given to LiveLocation, joined by a comma, which here gives
            // -23.5,-46.6.
            peer.send("<iq type='get' id='r1' to='location.service.example'><target-location-request xmlns='omic1'"
                    + " sid='" + sid + "'/></iq>");
            String latest = OmicronPeer.child(peer.await("id='r1'"), "location");
            assertEquals("-23.5,-46.6", new String(Base64.getDecoder().decode(attribute(latest, "latest-location")),
                    StandardCharsets.UTF_8));

            // Ending the share sends an end-location for the same sid, again carrying the last
            // location.
            LocationUtils.INSTANCE.sendLiveLocationEndMessage(sharedLocation(sid));
            String end = peer.await("<end-location", "sid='" + sid + "'");
            assertEquals("-23.5,-46.6", new String(Base64.getDecoder().decode(attribute(end, "latest-location")),
                    StandardCharsets.UTF_8));
        }
    }

    @Test
    public void liveLocationThePeerSharesIsStoredAckedAndEnded() throws Exception {
        try (OmicronPeer peer = mSession.peer()) {
            Base64.Encoder base64 = Base64.getEncoder();
            String location = base64.encodeToString("-22.9,-43.2".getBytes(StandardCharsets.UTF_8));
            // The peer starts sharing with the app. The reply to l1 repeats start-location with
            // the sid assigned to the session.
            peer.send("<iq type='set' id='l1' to='location.service.example'><start-location xmlns='omic1' id='7'"
                    + " location='" + location + "' duration='15' target='" + APP_USER + DOMAIN + "'/></iq>");
            String sid = attribute(OmicronPeer.child(peer.await("id='l1'"), "start-location"), "sid");
            // A location-ack for that sid, targeted at the app, follows.
            assertEquals(APP_USER + DOMAIN, attribute(peer.await("<location-ack", "sid='" + sid + "'"), "target"));
            // The session is stored under the peer's address as its only active live location.
            waitFor("the peer's location stored",
                    () -> new ConversationEventDAO().selectActiveLiveLocationsByAddress(PEER_USER, mSession.app).size() == 1);

            // The end names the session only by sid. Afterwards the peer's list of active live
            // locations must be empty.
            peer.send("<message to='location.service.example'><end-location xmlns='omic1' sid='" + sid
                    + "' latest_location='" + base64.encodeToString("-22.8,-43.1".getBytes(StandardCharsets.UTF_8))
                    + "'/></message>");
            waitFor("the peer's location ended",
                    () -> new ConversationEventDAO().selectActiveLiveLocationsByAddress(PEER_USER, mSession.app).isEmpty());
        }
    }

    /**
     * Scans the app's own active live locations for the session id. It returns null while no
     * session matches, which the waits above rely on until the session is stored.
     */
    private LiveLocation sharedLocation(String sid) {
        for (LiveLocation location : new ConversationEventDAO().selectActiveLiveLocationsByAddress(APP_USER, mSession.app)) {
            if (sid.equals(location.getSessionNumber())) {
                return location;
            }
        }
        return null;
    }

    private ConversationEvent messageEvent(String cid) {
        // The Media event stored under that conversation id, or null when none is stored yet.
        return new ConversationEventDAO().getContentEvent(mSession.app, cid, ConversationEvent.EventType.Media);
    }

    private EventStatus.Status statusOfMessage(String cid) {
        ConversationEvent event = messageEvent(cid);
        // Null stands for not stored yet, so comparisons with Delivered stay false instead of
        // throwing.
        return event == null ? null : event.getGlobalStatus();
    }
}
