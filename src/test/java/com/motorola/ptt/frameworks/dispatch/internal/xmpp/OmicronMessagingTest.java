package com.motorola.ptt.frameworks.dispatch.internal.xmpp;

import static com.motorola.ptt.frameworks.dispatch.internal.xmpp.OmicronPeer.attribute;
import static com.motorola.ptt.frameworks.dispatch.internal.xmpp.SignedInApp.APP_USER;
import static com.motorola.ptt.frameworks.dispatch.internal.xmpp.SignedInApp.DOMAIN;
import static com.motorola.ptt.frameworks.dispatch.internal.xmpp.SignedInApp.PEER_USER;
import static com.motorola.ptt.frameworks.dispatch.internal.xmpp.SignedInApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.motorola.ptt.conversation.ConversationEvent;
import com.motorola.ptt.conversation.ConversationEventDAO;
import com.motorola.ptt.conversation.EventStatus;
import com.motorola.ptt.crowd.Crowd;
import com.motorola.ptt.crowd.CrowdDAO;
import com.motorola.ptt.frameworks.dispatch.internal.attachments.ContentManager;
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
 * Messages with their acknowledgements, crowd indications and presence between the app, signed
 * in to the local Omicron server through its own XmppRil, and a second user.
 */
@RunWith(RobolectricTestRunner.class)
public class OmicronMessagingTest {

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
    public void messageToThePeerReachesItAtSignInAndIsMarkedDeliveredOnItsAck() throws Exception {
        ContentManager.getInstance().sendMessage("Meet at gate 4", PEER_USER);

        try (OmicronPeer peer = mSession.peer()) {
            String delivery = OmicronPeer.child(peer.await("<omicron-message "), "omicron-message");
            assertEquals(APP_USER + DOMAIN, attribute(delivery, "originator"));
            assertEquals("Meet at gate 4", new String(Base64.getDecoder().decode(attribute(delivery, "message")),
                    StandardCharsets.UTF_8));
            String cid = attribute(delivery, "id");
            assertNotEquals(EventStatus.Status.Delivered, statusOfMessage(cid));

            peer.send("<message to='relay.host.example'><omicron-message-status xmlns='omic1' target='" + APP_USER
                    + DOMAIN + "' originator='" + PEER_USER + DOMAIN + "' id='" + cid + "' ackType='ack'/></message>");
            waitFor("the message delivered", () -> statusOfMessage(cid) == EventStatus.Status.Delivered);
        }
    }

    @Test
    public void messageFromThePeerIsStoredAndAcked() throws Exception {
        try (OmicronPeer peer = mSession.peer()) {
            String text = Base64.getEncoder().encodeToString("On my way".getBytes(StandardCharsets.UTF_8));
            peer.send("<iq type='set' id='m1' to='omsg.ptt.example'><omicron-message xmlns='omic1' target='" + APP_USER
                    + DOMAIN + "' originator='" + PEER_USER + DOMAIN + "' id='cid-1' message='" + text + "'/></iq>");
            assertEquals("false", attribute(peer.await("id='m1'", "<omicron-message-result"), "error"));

            String ack = peer.await("<omicron-message-status", "id='cid-1'");
            assertEquals("ack", attribute(ack, "ackType"));
            waitFor("the message stored", () -> messageEvent("cid-1") != null);
            ConversationEvent received = messageEvent("cid-1");
            assertEquals(ConversationEvent.EventDirection.Incoming, received.getDirection());
            assertEquals("On my way", received.getRemoteMedia().getText());
        }
    }

    @Test
    public void crowdThePeerCreatesIsStoredWithItsMembers() throws Exception {
        String crowdId = OmicronServer.createCrowd(PEER_USER, "Night shift", Arrays.asList(PEER_USER, APP_USER));

        waitFor("the crowd stored", () -> new CrowdDAO().getCrowdId(mSession.app, crowdId) != -1);
        Crowd crowd = new CrowdDAO().getCrowd(mSession.app, crowdId, true);
        assertEquals("Night shift", crowd.getAlias());
        assertEquals(2, new CrowdDAO().getCrowdMembers(mSession.app, new CrowdDAO().getCrowdId(mSession.app, crowdId)).size());
    }

    @Test
    public void presenceOfThePeerIsOnlineWhileSignedInAndOfflineAfter() throws Exception {
        List<PresenceInfo> answers = new CopyOnWriteArrayList<>();
        PresenceListener listener = answers::add;
        mSession.binder.addPresenceListener(listener);
        try {
            try (OmicronPeer peer = mSession.peer()) {
                mSession.binder.requestPresence(PEER_USER);
                String request = peer.await("<presence ");
                peer.send("<iq type='result' id='" + attribute(request, "id") + "' to='" + attribute(request, "from")
                        + "'><presence-result xmlns='omic1' presenceResponseDate='" + System.currentTimeMillis()
                        + "'/></iq>");
                waitFor("the peer online", () -> answers.size() == 1);
                assertEquals(PEER_USER, answers.get(0).getAddress());
                assertTrue(answers.get(0).isOnline());
            }

            mSession.binder.requestPresence(PEER_USER);
            waitFor("the peer offline", () -> answers.size() == 2);
            assertEquals(PresenceInfo.OFFLINE, answers.get(1).getStatus());
            assertTrue(answers.get(1).getTimestamp() > 0);
        } finally {
            mSession.binder.removePresenceListener(listener);
        }
    }

    private ConversationEvent messageEvent(String cid) {
        return new ConversationEventDAO().getContentEvent(mSession.app, cid, ConversationEvent.EventType.Media);
    }

    private EventStatus.Status statusOfMessage(String cid) {
        ConversationEvent event = messageEvent(cid);
        return event == null ? null : event.getGlobalStatus();
    }
}
