/*
 * Feeds raw stanza strings to PacketManager.parsePacket and checks the typed packets that reach
 * listeners and the XML their answers serialize to. setUp first drains the app's JingleHandler
 * looper, then registers the IQ and extension providers. It replaces all listeners with one that
 * collects packets in mReceived, and installs a voice client that records sent raw text in
 * mSentRaw; tearDown removes both. The int passed to parsePacket comes back as the packet's token.
 * An empty string with a token yields a timed-out packet that a token filter can route.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;

import com.motorola.ptt.frameworks.DispatchUser;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.filter.AndFilter;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.filter.PacketTokenFilter;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.filter.PacketTypeFilter;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.provider.ProviderManager;
import com.tuenti.voice.core.VoiceClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stanzas as the voice client hands them to PacketManager.parsePacket, with the parsers XmppRil
 * registers, and the XML the answers are sent as.
 */
@RunWith(RobolectricTestRunner.class)
public class PacketParsingTest {

    /**
     * Holds every packet PacketManager delivers, in order; tests clear it between stanzas because
     * receive expects exactly one.
     */
    private final List<Packet> mReceived = new ArrayList<Packet>();
    /**
     * Records raw text PacketManager sends on its own, such as the automatic error reply to an
     * unknown request.
     */
    private final List<String> mSentRaw = new ArrayList<String>();
    private final PacketListener mListener = new PacketListener() {
        @Override
        public void processPacket(Packet packet) {
            mReceived.add(packet);
        }
    };

    @Before
    public void setUp() {
        // The app's XmppRil registers these parsers, its own voice client and a listener that edits
        // packets on its thread (JingleHandler) as it starts: idling that looper keeps it from
        // replacing the test's below.
        shadowOf(((Handler) ReflectionHelpers.getField(DispatchUser.phone().getDispatchCommandsInterface(
                Dispatch.Technology.OMICRON), "mJingleHandler")).getLooper()).idle();
        ProviderManager providers = ProviderManager.getInstance();
        providers.addIQProvider("pc-page", "omic1", new OneToOnePageIq.Provider());
        providers.addIQProvider("pc", "omic1", new StartOneToOneIqResult.Provider());
        providers.addIQProvider("omicron-message", "omic1", new OmicronMessageIq.Provider());
        providers.addIQProvider("omicron-message-result", "omic1", new OmicronMessageIqResult.Provider());
        providers.addIQProvider("crowd-create", "omic1", new CrowdCreatedIndicationIq.Provider());
        providers.addExtensionProvider("floor", "omic1", new FloorStatus.Provider());
        providers.addExtensionProvider("omicron-message-status", "omic1", new OmicronMessageStatus.Provider());
        providers.addExtensionProvider("omicron-error", "omic1", new OmicronError.Provider());
        PacketManager.getInstance().getPacketListeners().clear();
        // A null filter lets this listener take every packet.
        PacketManager.getInstance().addPacketListener(mListener, null);
        PacketManager.getInstance().setVoiceClient(new VoiceClient() {
            @Override
            public void sendRaw(String data) {
                mSentRaw.add(data);
            }
        });
    }

    @After
    public void tearDown() {
        PacketManager.getInstance().removePacketListener(mListener);
        // Set to null so no recording client is left on the singleton for later tests.
        PacketManager.getInstance().setVoiceClient(null);
    }

    /**
     * Parses one stanza with token 7, requires parsePacket to report success and exactly one
     * delivery, and returns that packet; mReceived must be empty beforehand.
     */
    private Packet receive(String xml) {
        assertTrue(PacketManager.getInstance().parsePacket(xml, 7));
        assertEquals(1, mReceived.size());
        return mReceived.get(0);
    }

    @Test
    public void privateCallPageIsParsedAndAnsweredUnderItsName() {
        // from and to hold the server and the app's own full address; the answer built below swaps
        // them.
        OneToOnePageIq page = (OneToOnePageIq) receive("<iq type='set' id='p1' from='o1.dispatch.example'"
                + " to='100*200*1@dispatch.example/omicron-1'><pc-page xmlns='omic1' sid='s1' rid='42'"
                + " relay='10.0.0.1:5000' orig='100*200*2@dispatch.example/omicron-1' trackId='t1'"
                + " fd='true' p2p-allowed='true' encryption-key='AQID'/></iq>");

        assertEquals(IQ.Type.SET, page.getType());
        assertEquals(7, page.getPacketToken());
        assertEquals("s1", page.sid);
        assertEquals("42", page.rid);
        assertEquals("10.0.0.1:5000", page.omicronRelayServer);
        // The orig attribute is kept without its /omicron-1 resource.
        assertEquals("100*200*2@dispatch.example", page.originator);
        assertEquals("t1", page.getTrackId());
        assertTrue(page.fullDuplex);
        assertTrue(page.isP2pAllowed());
        // The encryption-key attribute text is turned into the byte array the assert expects.
        assertTrue(Arrays.equals(new byte[] {1, 2, 3}, page.getEncryptionKey()));

        // Built from the page, so it reuses its id, swaps to and from, and keeps the sid; false
        // becomes accept='false', and 227 with its reason become code and reason.
        String answer = new OneToOnePageIqResult(page, false, "", "", 227, "target-busy-in-another-call",
                true, false).toXML();
        // The outer iq is written with double quotes and the pc-page child with single quotes.
        assertTrue(answer, answer.startsWith("<iq id=\"p1\" to=\"o1.dispatch.example\""
                + " from=\"100*200*1@dispatch.example/omicron-1\" type=\"result\"><pc-page xmlns='omic1'"
                + " sid='s1' accept='false'"));
        assertTrue(answer, answer.contains(" code='227' reason='target-busy-in-another-call'"));
        assertTrue(answer, answer.endsWith("/></iq>"));
    }

    @Test
    public void floorGrantCarriesVocoderAndChannel() {
        Message message = (Message) receive("<message from='o1.dispatch.example'><floor xmlns='omic1'"
                + " sid='s1' state='talking' talker='100*200*1@dispatch.example' vocoder='4' PL='20'"
                + " RR='1' PT='2' call-channel='128' call-recording='true'/></message>");

        // The extension is looked up by namespace; here floor is the only omic1 child.
        FloorStatus floor = (FloorStatus) message.getExtension("omic1");
        assertEquals("floor", floor.getElementName());
        assertEquals("s1", floor.getSid());
        assertEquals("talking", floor.getState());
        assertEquals(4, floor.getVocoder());
        // The PL, RR and PT attributes become Integer entries keyed by attribute name.
        assertEquals(Integer.valueOf(20), floor.getVocoderOptions().get("PL"));
        assertEquals(Integer.valueOf(2), floor.getVocoderOptions().get("PT"));
        assertEquals(128, floor.getCallChannelTarget());
        assertEquals(Boolean.TRUE, floor.isCallRecording());

        RequestFloor request = new RequestFloor("s1");
        request.setCallChannel(1);
        // The channel is written after the sid, and the element closes with " />", exactly as
        // compared.
        assertEquals("<floor-request xmlns='omic1' sid='s1' call-channel='1' />", request.toXML());
    }

    @Test
    public void floorStatusWithoutVocoderUsesDefaultsAndLeavesRecordingUnknown() {
        Message message = (Message) receive(
                "<message><floor xmlns='omic1' sid='s1' state='open'/></message>");

        FloorStatus floor = (FloorStatus) message.getExtension("omic1");
        // Without vocoder, call-channel or call-recording, the floor falls back to DEFAULT_VOCODER
        // and channel 1.
        assertEquals(FloorStatus.DEFAULT_VOCODER, floor.getVocoder());
        assertEquals(1, floor.getCallChannelTarget());
        // A Boolean is used so a missing attribute reads as null, distinct from an explicit false.
        assertNull(floor.isCallRecording());
        assertTrue(floor.getVocoderOptions().isEmpty());
    }

    @Test
    public void textMessageResultAndAckAreParsed() {
        OmicronMessageIq incoming = (OmicronMessageIq) receive("<iq type='set' id='m1'"
                + " from='omsg.ptt.example'><omicron-message xmlns='omic1' id='c1'"
                + " originator='100*200*2@dispatch.example' message='a &amp; b'"
                + " serverCurrentDate='1000' serverReceivingDate='900'/></iq>");
        assertEquals("c1", incoming.getCid());
        // The &amp; entity in the attribute is unescaped to a plain &.
        assertEquals("a & b", incoming.getMessage());
        // serverCurrentDate and serverReceivingDate are parsed as long values.
        assertEquals(1000L, incoming.getServerCurrentDate());
        assertEquals(900L, incoming.getServerReceivingDate());

        // Cleared so the single-packet check in receive holds for the next stanza.
        mReceived.clear();
        OmicronMessageIqResult sent = (OmicronMessageIqResult) receive("<iq type='result' id='m2'>"
                + "<omicron-message-result xmlns='omic1' id='c2' originator='x' error='false'/></iq>");
        assertEquals(IQ.Type.RESULT, sent.getType());
        // getId returns the child's id c2, not the iq's id m2.
        assertEquals("c2", sent.getId());
        // error='false' makes isHasError false.
        assertFalse(sent.isHasError());

        mReceived.clear();
        Message ack = (Message) receive("<message from='omsg.ptt.example'><omicron-message-status"
                + " xmlns='omic1' id='c2' ackType='ack' target='100*200*2@dispatch.example'"
                + " serverCurrentDate='5'/></message>");
        OmicronMessageStatus status = (OmicronMessageStatus) ack.getExtension("omic1");
        assertEquals("c2", status.getCid());
        // The ackType text ack maps to the ACK_TYPE_ACK constant.
        assertEquals(OmicronMessageStatus.ACK_TYPE_ACK, status.getAckType());
        assertEquals(5L, status.getServerCurrentDate());
    }

    @Test
    public void crowdIndicationIsParsedAndAcknowledged() {
        CrowdCreatedIndicationIq created = (CrowdCreatedIndicationIq) receive("<iq type='set' id='c9'"
                + " from='o1.ptt-server.example' to='100*200*1@dispatch.example'>"
                + "<crowd-create xmlns='omic1' crowd-id='crowd1' owner='100*200*2@dispatch.example'"
                + " alias='Team' ver='3' serverCurrentDate='20' serverReceivingDate='10'>"
                + "<member jid='100*200*1@dispatch.example'/><member jid='100*200*2@dispatch.example'/>"
                + "</crowd-create></iq>");

        assertEquals("crowd1", created.getCrowdId());
        assertEquals("Team", created.getAlias());
        assertEquals(3, created.getCrowdVersion());
        // Members are kept in document order, one entry per member element.
        assertEquals(Arrays.asList("100*200*1@dispatch.example", "100*200*2@dispatch.example"),
                created.getMembers());
        assertEquals(10L, created.getServerReceivingDate());
        // The acknowledgement reuses id c9, swaps to and from, and carries only the crowd-id.
        assertEquals("<iq id=\"c9\" to=\"o1.ptt-server.example\" from=\"100*200*1@dispatch.example\""
                + " type=\"result\"><crowd-create xmlns='omic1' crowd-id='crowd1' /></iq>",
                new CrowdCreatedIqResult(created).toXML());
    }

    @Test
    public void errorIqKeepsConditionAndOmicronError() {
        IQ error = (IQ) receive("<iq type='error' id='e1' from='o1.ptt-service.example'>"
                + "<pc xmlns='omic1'/><error type='cancel'><undefined-condition"
                + " xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/><omicron-error xmlns='omic1'"
                + " code='229' reason='not-allowed' sid='s1'/></error></iq>");

        assertEquals(IQ.Type.ERROR, error.getType());
        // The condition is compared as text with the enum constant's toString.
        assertEquals(XMPPError.Condition.undefined_condition.toString(), error.getError().getCondition());
        // The omicron-error element is kept as an extension of the error, found by element name
        // and namespace.
        OmicronError omicronError = (OmicronError) error.getError().getExtension("omicron-error", "omic1");
        assertEquals("229", omicronError.getCode());
        assertEquals("not-allowed", omicronError.getReason());
        // Serialized again, the stanza keeps its error type and standard condition.
        assertTrue(error.toXML(), error.toXML().contains(" type=\"error\">"));
        assertTrue(error.toXML(), error.toXML().contains("<error type=\"cancel\"><undefined-condition"
                + " xmlns=\"urn:ietf:params:xml:ns:xmpp-stanzas\"/>"));
    }

    @Test
    public void errorWithoutKnownChildGivesPlainIq() {
        IQ error = (IQ) receive("<iq type='error' id='e2' from='presence.example'><error type='cancel'>"
                + "<service-unavailable xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/>"
                + "<text xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'>down</text></error></iq>");

        assertEquals(IQ.Type.ERROR, error.getType());
        assertEquals("service-unavailable", error.getError().getCondition());
        // No registered provider matches the error's children, so the IQ has no child element XML.
        assertNull(error.getChildElementXML());
    }

    @Test
    public void unknownRequestIsRefusedAndNotDelivered() {
        // A get request with an unregistered query returns false and is not delivered;
        // PacketManager answers it through the voice client instead.
        assertFalse(PacketManager.getInstance().parsePacket("<iq type='get' id='q1'"
                + " from='dispatch.example' to='u@dispatch.example/r'><query xmlns='jabber:iq:version'/></iq>", -1));

        assertTrue(mReceived.isEmpty());
        // The reply reuses id q1, swaps to and from, and names feature-not-implemented with type
        // cancel; it is the only raw send.
        assertEquals(Arrays.asList("<iq id=\"q1\" to=\"dispatch.example\" from=\"u@dispatch.example/r\""
                + " type=\"error\"><error type=\"cancel\"><feature-not-implemented"
                + " xmlns=\"urn:ietf:params:xml:ns:xmpp-stanzas\"/></error></iq>"), mSentRaw);
    }

    @Test
    public void unknownExtensionIsSkippedAndLaterOnesKept() {
        // The unknown z element is skipped together with its nested y, and the floor after it is
        // still parsed.
        Message message = (Message) receive("<message><z xmlns='omic1' z='abc'><y/></z>"
                + "<floor xmlns='omic1' sid='s2' state='open'/></message>");

        assertEquals(1, message.getExtensions().size());
        assertEquals("s2", ((FloorStatus) message.getExtension("omic1")).getSid());
    }

    @Test
    public void timeoutReachesOnlyTheListenerOfItsRequest() {
        final List<Packet> pings = new ArrayList<Packet>();
        PacketListener pingListener = new PacketListener() {
            @Override
            public void processPacket(Packet packet) {
                pings.add(packet);
            }
        };
        // This filter passes only IQ packets that carry token 5.
        PacketManager.getInstance().addPacketListener(pingListener,
                new AndFilter(new PacketTokenFilter(5), new PacketTypeFilter(IQ.class)));
        try {
            // The empty stanza with token 6 still returns true, but the token-5 filter keeps it
            // from pingListener.
            assertTrue(PacketManager.getInstance().parsePacket("", 6));
            assertTrue(pings.isEmpty());
            assertTrue(PacketManager.getInstance().parsePacket("", 5));
        } finally {
            // Removed in finally so a failing assert cannot leave this listener on the shared
            // PacketManager.
            PacketManager.getInstance().removePacketListener(pingListener);
        }

        assertEquals(1, pings.size());
        // The delivered packet is marked timed out and is a GET IQ.
        assertTrue(pings.get(0).timedOut);
        assertSame(IQ.Type.GET, ((IQ) pings.get(0)).getType());
    }

    @Test
    public void malformedStanzaIsRejected() {
        // A truncated stanza makes parsePacket return false, and nothing is delivered.
        assertFalse(PacketManager.getInstance().parsePacket("<iq type='set'><pc-page xmlns='omic1'", 1));
        assertTrue(mReceived.isEmpty());
    }
}
