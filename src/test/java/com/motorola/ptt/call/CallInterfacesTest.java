/*
 * Robolectric tests of MainService call handling over NDM. Each test starts from setUp, which
 * signs in, starts the service, registers on NDM and attaches statusHandler to the phone's
 * call-status events. Tests drive calls through the service binder, or through engine
 * notifications that stand for the network. Between steps they run the main looper with idle or
 * idleUntil, then check the logged conversation events, the phone state or the latest toast.
 * tearDown stops the service and closes the database, so each test starts with no stored events.
 */
package com.motorola.ptt.call;

import static com.motorola.ptt.frameworks.DispatchUser.PEER;
import static com.motorola.ptt.frameworks.DispatchUser.engine;
import static com.motorola.ptt.frameworks.DispatchUser.events;
import static com.motorola.ptt.frameworks.DispatchUser.idle;
import static com.motorola.ptt.frameworks.DispatchUser.idleUntil;
import static com.motorola.ptt.frameworks.DispatchUser.phone;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.MainService;
import com.motorola.ptt.R;
import com.motorola.ptt.SwitchWidget;
import com.motorola.ptt.conversation.ConversationEvent;
import com.motorola.ptt.frameworks.DispatchUser;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCall;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCallStatusData;
import com.motorola.ptt.frameworks.os.AsyncResult;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Dispatch calls as MainService runs them over NDM: dialled through its binder or rung in by the
 * engine, handed to the call interface of their kind, which logs them as conversation events.
 */
@RunWith(RobolectricTestRunner.class)
public class CallInterfacesTest {
    private MainService.MainServiceBinder binder;
    /**
     * Filled on the main looper, in arrival order, so it only grows while a test idles the looper.
     */
    private final List<DispatchCallStatusData.StatusType> statuses = new ArrayList<>();
    private final Handler statusHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Casts each message's obj to AsyncResult, with DispatchCallStatusData as its result.
            statuses.add(((DispatchCallStatusData) ((AsyncResult) msg.obj).result).getStatusType());
        }
    };

    @Before
    public void setUp() {
        DispatchUser.signIn();
        binder = DispatchUser.startMainService();
        DispatchUser.registerOnNdm();
        phone().registerForDispatchCallStatus(statusHandler, 0, null);
    }

    @After
    public void tearDown() throws Exception {
        DispatchUser.stopMainService();
        DispatchUser.closeDatabase();
    }

    /** Lets the wall clock, which the call interfaces time calls by, move on. */
    private static void pass(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Throws when the address has no events yet, so callers first make sure one was logged.
     */
    private static ConversationEvent lastEvent(String address) {
        List<ConversationEvent> events = events(address);
        return events.get(events.size() - 1);
    }

    private static String string(int id) {
        return MainApp.getInstance().getString(id);
    }

    @Test
    public void incomingPrivateCallIsLoggedWithHowLongTheFloorWasHeld() {
        engine().notifyPCReceivePagingRequest(PEER);
        idle();
        engine().notifyPCChannelLockedRemote();
        idle();
        // The 1100 ms slept between the remote lock and the channel opening is the least duration
        // the logged call must show.
        pass(1100);
        engine().notifyPCOpenChannel();
        idle();
        engine().notifyPCComplete((char) 0);
        idle();

        // Waits until the logged duration reaches the slept time, instead of asserting right after
        // the call completes.
        idleUntil(() -> lastEvent(PEER).getDuration() >= 1100);
        ConversationEvent event = lastEvent(PEER);
        assertEquals(ConversationEvent.EventType.Call, event.getType());
        assertEquals(ConversationEvent.EventDirection.Incoming, event.getDirection());
        assertEquals(ConversationEvent.EventCallSubtype.Private.ordinal(), event.getSubtype());
        assertFalse(event.isMissed());
    }

    @Test
    public void privateCallDialledThroughTheServiceIsLoggedAndItsFailureShown() {
        // The binder accepts the dial and returns true, yet the call ends idle and an
        // out-of-service toast is shown. The second idle lets the follow-up messages posted by the
        // first one run.
        assertTrue(binder.dialPrivate(PEER, false));
        idle();
        idle();

        ConversationEvent event = lastEvent(PEER);
        assertEquals(ConversationEvent.EventDirection.Outgoing, event.getDirection());
        assertEquals(ConversationEvent.EventCallSubtype.Private.ordinal(), event.getSubtype());
        assertEquals(DispatchCall.State.IDLE_OR_DISCONNECTED, phone().getForegroundDispatchCall().getState());
        assertEquals(string(R.string.error_out_of_service), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void groupCallFirstJoinsTheTalkgroupThenCallsIt() throws Exception {
        // The group is not joined yet, so dialGroup returns false. The registration accept for
        // talkgroup 12 that follows leads to the outgoing group call being logged.
        assertFalse(binder.dialGroup("#12"));
        idle();
        engine().notifyUpdRegistrationAccept(DispatchUser.OWN_ID, (char) 12, "", "", "");
        idle();
        idle();

        ConversationEvent event = lastEvent("#12");
        assertEquals(ConversationEvent.EventDirection.Outgoing, event.getDirection());
        assertEquals(ConversationEvent.EventCallSubtype.Talkgroup.ordinal(), event.getSubtype());
        assertEquals(12, phone().getDispatchServiceState(
                com.motorola.ptt.frameworks.dispatch.internal.Dispatch.Technology.NDM).getTalkgroupId());
    }

    @Test
    public void crowdCallsNeedOmicronService() throws Exception {
        // Crowd calls need Omicron service, and only NDM is registered here, so the dial is
        // refused with the service-restricted toast and no call starts.
        assertFalse(binder.dialCrowd("0a1b2c3d-0000-1111-2222-333344445555"));
        idle();
        assertEquals(string(R.string.message_service_restricted), ShadowToast.getTextOfLatestToast());
        assertEquals(DispatchCall.State.IDLE_OR_DISCONNECTED, phone().getForegroundDispatchCall().getState());
    }

    @Test
    public void callAlertsAreLoggedBothWays() {
        assertTrue(binder.dialCallAlert(PEER));
        idle();
        idle();
        ConversationEvent sent = lastEvent(PEER);
        assertEquals(ConversationEvent.EventType.Alert, sent.getType());
        assertEquals(ConversationEvent.EventDirection.Outgoing, sent.getDirection());

        // An incoming alert from a second address must be logged under that address as new and not
        // missed.
        engine().notifyCallAlertPagingRequest("1*2*4", (char) 0);
        idle();
        idle();
        ConversationEvent received = lastEvent("1*2*4");
        assertEquals(ConversationEvent.EventType.Alert, received.getType());
        assertEquals(ConversationEvent.EventDirection.Incoming, received.getDirection());
        assertTrue(received.isNewEvent());
        assertFalse(received.isMissed());
    }

    @Test
    public void pttHeldWhileTheOtherPartyTalksAsksForTheFloorOnceItOpens() {
        engine().notifyPCReceivePagingRequest(PEER);
        idle();
        engine().notifyPCChannelLockedRemote();
        idle();

        // The press is accepted while the other party holds the floor. No floor failure is
        // reported until the channel opens.
        assertTrue(binder.processPttKeyEvent(KeyEvent.ACTION_DOWN, PEER));
        idle();
        assertFalse(statuses.contains(DispatchCallStatusData.StatusType.DISPATCH_FLOOR_REQUEST_FAILED));

        engine().notifyPCOpenChannel();
        idle();
        idle();
        assertTrue(statuses.contains(DispatchCallStatusData.StatusType.DISPATCH_FLOOR_REQUEST_FAILED));

        // Releasing PTT must clear the pressed state that the earlier press set.
        assertTrue(binder.processPttKeyEvent(KeyEvent.ACTION_UP, PEER));
        assertFalse(binder.getIsPttPressed());
    }

    @Test
    public void missedCallsAreLoggedAsNewMissedEvents() {
        engine().notifyMissedPCReceived(PEER);
        idle();
        idleUntil(() -> !events(PEER).isEmpty());

        ConversationEvent missed = lastEvent(PEER);
        assertTrue(missed.isMissed());
        assertTrue(missed.isNewEvent());
        assertEquals(ConversationEvent.EventType.Call, missed.getType());
        assertEquals(ConversationEvent.EventCallSubtype.Private.ordinal(), missed.getSubtype());
    }

    @Test
    public void missedTalkgroupCallsAreNotLoggedForSixSecondsAfterTheUserLeftAGroupCall() {
        // The user joins and then leaves a group call. A missed group call that follows right away
        // must not be logged under "#0".
        engine().notifyGCReceivePagingRequest((char) 1);
        idle();
        binder.hangup();
        idle();
        engine().notifyMissedGCReceived();
        idle();
        assertTrue(events("#0").stream().noneMatch(ConversationEvent::isMissed));

        // Moves the Robolectric looper clock forward 6 seconds, unlike pass, which waits on the
        // wall clock. A missed group call after that must be logged.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        engine().notifyMissedGCReceived();
        idle();
        ConversationEvent missed = lastEvent("#0");
        assertTrue(missed.isMissed());
        assertEquals(ConversationEvent.EventCallSubtype.Talkgroup.ordinal(), missed.getSubtype());
    }

    @Test
    public void aStoppedServiceNoLongerActsOnTheDispatchServiceState() {
        // Broadcasts from before the stop are cleared, so only a status-change broadcast caused by
        // the state notification below could make the assertion fail.
        DispatchUser.stopMainService();
        shadowOf(MainApp.getInstance()).clearBroadcastIntents();
        phone().notifyDispatchServiceStateChanged(phone().getDispatchServiceState());
        idle();
        assertTrue(shadowOf(MainApp.getInstance()).getBroadcastIntents().stream()
                .noneMatch(intent -> SwitchWidget.SWITCHWIDGET_ACTION_STATUSCHANGE.equals(intent.getAction())));
    }
}
