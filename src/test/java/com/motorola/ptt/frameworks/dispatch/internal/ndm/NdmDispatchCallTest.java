/*
 * Builds on the phone MainApp already holds. setUp takes the phone's NDM commands interface and
 * the engine listener inside it, then registers one main-looper handler for five registrant lists,
 * sorting each report into its own list by message what. Each test feeds engine callbacks by hand
 * and calls idle, which runs NdmRil's handler thread, where the callbacks become tracker events,
 * and then the main looper, where the registrants deliver to the handler. Assertions read both the
 * collected reports and the phone's current state, so they check the order of transitions as well
 * as where the call ended.
 */
package com.motorola.ptt.frameworks.dispatch.internal.ndm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.frameworks.dispatch.DispatchServiceState;
import com.motorola.ptt.frameworks.dispatch.iden.DispatchNumberUtils;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCall.State;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCallStateException;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCallStatusData;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchConnection;
import com.motorola.ptt.frameworks.dispatch.internal.iden.GroupCallConnection;
import com.motorola.ptt.frameworks.dispatch.internal.iden.IdenDispatchPhone;
import com.motorola.ptt.frameworks.os.AsyncResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Dispatch calls over NDM as the app wires them: NdmRil turns the engine's callbacks into
 * IdenCallTracker events, and listeners of the phone hear of them through its registrant lists.
 * The engine is the voiceclient stand-in, which sends nothing to the network.
 */
@RunWith(RobolectricTestRunner.class)
public class NdmDispatchCallTest {
    /**
     * Message what values that tell the handler which list a report belongs to. SERVICE falls
     * through to the default branch.
     */
    private static final int STATE = 1;
    private static final int INCOMING = 2;
    private static final int DISCONNECT = 3;
    private static final int STATUS = 4;
    private static final int SERVICE = 5;

    private IdenDispatchPhone phone;
    private NdmRil ndmRil;
    private NdmClientListener engine;
    private final List<State> states = new ArrayList<>();
    private final List<DispatchConnection> incoming = new ArrayList<>();
    private final List<DispatchConnection> disconnected = new ArrayList<>();
    private final List<DispatchCallStatusData> statuses = new ArrayList<>();
    private final List<DispatchServiceState> services = new ArrayList<>();
    /** Registrants hold their handler weakly, so the test keeps it. */
    private Handler handler;

    @Before
    public void setUp() {
        phone = (IdenDispatchPhone) MainApp.getInstance().getIpDispatch();
        ndmRil = (NdmRil) phone.getDispatchCommandsInterface(Dispatch.Technology.NDM);
        // The listener inside NdmRil is where engine callbacks enter, so calling it directly is
        // how the tests feed engine events in.
        engine = ndmRil.mNdmClientListener;
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                Object result = ((AsyncResult) msg.obj).result;
                switch (msg.what) {
                    case STATE: states.add((State) result); break;
                    case INCOMING: incoming.add((DispatchConnection) result); break;
                    case DISCONNECT: disconnected.add((DispatchConnection) result); break;
                    case STATUS: statuses.add((DispatchCallStatusData) result); break;
                    default: services.add((DispatchServiceState) result); break;
                }
            }
        };
        phone.registerForDispatchStateChanged(handler, STATE, null);
        phone.registerForIncomingDispatchConnection(handler, INCOMING, null);
        phone.registerForDispatchDisconnect(handler, DISCONNECT, null);
        phone.registerForDispatchCallStatus(handler, STATUS, null);
        phone.registerForDispatchServiceStateChanged(handler, SERVICE, null);
    }

    private void idle() {
        // Order matters here. Engine callbacks are handled on NdmRil's thread, which posts
        // registrant messages to the main looper, so idling the main looper first would miss them.
        shadowOf(ndmRil.mHandlerThread.getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void receivePrivateCall() {
        // Each incoming private call in these tests comes from "1*2*3".
        engine.notifyPCReceivePagingRequest("1*2*3");
        idle();
    }

    @Test
    public void incomingPrivateCallFollowsTheFloorUntilItEnds() {
        receivePrivateCall();
        assertEquals(1, incoming.size());
        assertEquals("1*2*3", incoming.get(0).getAddress());

        // The floor events map one to one onto states. Paging gives CONNECTING, a remote lock
        // gives LISTENING and an open channel gives LISTEN_INHIBIT. A local lock then gives
        // TALKING, a second open channel gives TALK_INHIBIT, and completion gives
        // IDLE_OR_DISCONNECTED.
        engine.notifyPCChannelLockedRemote();
        idle();
        engine.notifyPCOpenChannel();
        idle();
        engine.notifyPCChannelLockedLocal();
        idle();
        engine.notifyPCOpenChannel();
        idle();
        // Cause 0 gives a NORMAL_COMPLETE disconnect.
        engine.notifyPCComplete((char) 0);
        idle();

        assertEquals(Arrays.asList(State.CONNECTING, State.LISTENING, State.LISTEN_INHIBIT,
                State.TALKING, State.TALK_INHIBIT, State.IDLE_OR_DISCONNECTED), states);
        assertEquals(1, disconnected.size());
        assertEquals(DispatchConnection.DisconnectCause.NORMAL_COMPLETE,
                disconnected.get(0).getDisconnectCause());
        assertEquals(Dispatch.DispatchState.IDLE, phone.getDispatchState());
    }

    @Test
    public void groupCallTalkerIsReportedWhileTheFloorIsTaken() {
        // Pages group call 1. The same char id is passed to the lock and open-channel calls that
        // follow.
        engine.notifyGCReceivePagingRequest((char) 1);
        idle();
        GroupCallConnection call = (GroupCallConnection) incoming.get(0);

        // A remote lock names the talker. It is reported as a GROUP_CALL_TALKER_ID status and kept
        // on the connection until the channel opens again, which clears it.
        engine.notifyGCChannelLockedRemote("1*2*9", (char) 1);
        idle();
        assertEquals(DispatchCallStatusData.StatusType.GROUP_CALL_TALKER_ID,
                statuses.get(statuses.size() - 1).getStatusType());
        assertEquals("1*2*9", call.getTalkerId());

        engine.notifyGCOpenChannel((char) 1);
        idle();
        assertEquals(State.LISTEN_INHIBIT, states.get(states.size() - 1));
        assertNull(call.getTalkerId());
    }

    @Test
    public void floorRequestTheEngineCannotSendIsReportedAsFailed() throws Exception {
        receivePrivateCall();

        // The engine cannot send the floor request, so a DISPATCH_FLOOR_REQUEST_FAILED status
        // follows and the call stays in CONNECTING.
        phone.getForegroundDispatchCall().requestFloor();
        idle();

        assertEquals(DispatchCallStatusData.StatusType.DISPATCH_FLOOR_REQUEST_FAILED,
                statuses.get(statuses.size() - 1).getStatusType());
        assertEquals(State.CONNECTING, phone.getForegroundDispatchCall().getState());
    }

    @Test
    public void hangupEndsTheCallAsLocalEvenWhenTheNetworkGivesACause() throws Exception {
        receivePrivateCall();
        engine.notifyPCChannelLockedRemote();
        idle();

        // The local hangup comes before the completion with cause 0xEB. On its own, that cause
        // gives CALL_TARGET_REJECTED, as the next test shows, but here the hangup wins and the
        // cause is LOCAL.
        phone.getForegroundDispatchCall().hangup();
        engine.notifyPCComplete((char) 0xEB);
        idle();

        assertEquals(1, disconnected.size());
        assertEquals(DispatchConnection.DisconnectCause.LOCAL,
                disconnected.get(0).getDisconnectCause());
        assertEquals(State.IDLE_OR_DISCONNECTED, states.get(states.size() - 1));
    }

    @Test
    public void remoteEndCauseSelectsTheDisconnectCause() {
        receivePrivateCall();

        // 235 is 0xEB. The detailed cause ORs it into 0x8400, giving 0x84EB.
        engine.notifyPCComplete((char) 235);
        idle();

        assertEquals(DispatchConnection.DisconnectCause.CALL_TARGET_REJECTED,
                disconnected.get(0).getDisconnectCause());
        assertEquals(0x8400 | 235, disconnected.get(0).getDetailedDisconnectCause());
    }

    @Test
    public void dialThatTheEngineCannotSendEndsOutOfService() throws Exception {
        // The engine refuses the dial, so the call goes from CONNECTING straight to
        // IDLE_OR_DISCONNECTED, with OUT_OF_SERVICE on the connection.
        DispatchConnection connection = phone.dialPrivate("1*2*3", Dispatch.Technology.NDM);
        idle();

        assertEquals(Arrays.asList(State.CONNECTING, State.IDLE_OR_DISCONNECTED), states);
        assertEquals(DispatchConnection.DisconnectCause.OUT_OF_SERVICE, connection.getDisconnectCause());
        assertEquals(Dispatch.DispatchState.IDLE, phone.getDispatchState());
    }

    @Test
    public void dialHungUpBeforeTheEngineAnswersEndsAsLocal() throws Exception {
        DispatchConnection connection = phone.dialPrivate("1*2*3", Dispatch.Technology.NDM);
        // The hangup comes before any idling, so the engine's answer has not been handled yet and
        // the hangup sets the LOCAL cause.
        phone.getForegroundDispatchCall().hangup();
        idle();

        assertEquals(DispatchConnection.DisconnectCause.LOCAL, connection.getDisconnectCause());
        assertEquals(Dispatch.DispatchState.IDLE, phone.getDispatchState());
    }

    @Test
    public void secondCallWhileOneIsUpIsRefused() throws Exception {
        receivePrivateCall();
        // The refused dial throws DispatchCallStateException and leaves the earlier call as the
        // foreground call. Reaching the end without that exception fails the test.
        try {
            phone.dialPrivate("1*2*4", Dispatch.Technology.NDM);
        } catch (DispatchCallStateException expected) {
            assertEquals("1*2*3", phone.getForegroundDispatchCall().getConnection().getAddress());
            return;
        }
        throw new AssertionError("dial accepted during a call");
    }

    @Test
    public void registrationAcceptAndDisconnectChangeTheNdmServiceState() {
        // The accept sets the NDM state to 0 and the dispatch id to the accepted UFMI. The
        // all-zero state change event then sets the state to 1, and the first and last service
        // reports show the same two states.
        engine.notifyUpdRegistrationAccept("1*2*3", (char) 0, "", "", "");
        idle();
        assertEquals(0, phone.getDispatchServiceState(Dispatch.Technology.NDM).getState());
        assertEquals("1*2*3", phone.getDispatchId());

        engine.stateChangeEvent(0, 0, 0);
        idle();
        assertEquals(1, phone.getDispatchServiceState(Dispatch.Technology.NDM).getState());
        assertEquals(Arrays.asList(0, 1), Arrays.asList(services.get(0).getState(),
                services.get(services.size() - 1).getState()));
    }

    @Test
    public void ufmiSurvivesTheFiveByteEncoding() {
        // Three UFMI fields, 500, 100 and 200000, fit in five bytes and decode back to the
        // star-separated text.
        byte[] encoded = DispatchNumberUtils.encodeUfmiId(500, 100, 200000);
        assertNotNull(encoded);
        assertEquals(5, encoded.length);
        assertEquals("500*100*200000", DispatchNumberUtils.decodeUfmiId(encoded));
    }
}
