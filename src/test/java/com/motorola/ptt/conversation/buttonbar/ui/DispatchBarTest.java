/*
 * Exercises the conversation's bottom bar against the app's MainService, whose binder reports
 * whether push-to-talk is pressed. Touches and key events go to real views and to the activity.
 * Each reaction is then awaited by idling the looper until the binder or the fragment in
 * bottom_frame shows the new state. Recording a voice note swaps the bar to VoiceNoteControlBar
 * and then to ConfirmationControlBar. The confirmed note is read back from the pending events. No
 * dispatch server answers, so no call is ever set up.
 */
package com.motorola.ptt.conversation.buttonbar.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.MainService;
import com.motorola.ptt.R;
import com.motorola.ptt.capabilities.CapabilityManager;
import com.motorola.ptt.conversation.ConversationEvent;
import com.motorola.ptt.conversation.ConversationEventDAO;
import com.motorola.ptt.conversation.SignedInUser;
import com.motorola.ptt.conversation.buttonbar.ui.vn.VoiceNoteControlBar;
import com.motorola.ptt.conversation.ui.ConversationActivity;
import com.motorola.ptt.frameworks.DispatchUser;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The conversation's bottom bar driving the app's MainService: push-to-talk, a voice note with
 * its send confirmation, joining a talkgroup. The voice engine is the native stand-in and there
 * is no dispatch server, so no call is set up.
 */
@RunWith(RobolectricTestRunner.class)
public class DispatchBarTest {
    private static final String ADDRESS = "1*2*3";

    private Context context;

    @Before
    public void setUp() {
        SignedInUser.signIn();
        context = RuntimeEnvironment.getApplication();
        // The target gets the full capability mask, so the bar offers push-to-talk and voice notes
        // for "1*2*3".
        CapabilityManager.getInstance(context).setTargetCapabilities(ADDRESS, SignedInUser.capabilities());
    }

    @After
    public void tearDown() throws Exception {
        DispatchUser.closeDatabase();
    }

    /**
     * The bar is whatever fragment currently sits in bottom_frame. The tests watch it change type
     * as the user moves from recording to confirming.
     */
    private static Fragment bottomBar(ConversationActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.bottom_frame);
    }

    /**
     * Sends a single touch at (0, 0) with the same down time and event time, taken from
     * uptimeMillis when the call is made.
     */
    private static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 0, 0, 0));
    }

    @Test
    public void holdingThePttButtonOrKeyPressesTheAppsPttUntilReleased() {
        ConversationActivity activity = SignedInUser.openConversation(ADDRESS);
        MainService.MainServiceBinder binder = MainApp.getInstance().getMainServiceBinder();
        View ptt = activity.findViewById(R.id.ptt_button);

        touch(ptt, MotionEvent.ACTION_DOWN);
        // The press reaches MainService asynchronously, so the test waits until the binder reports
        // it.
        SignedInUser.idleUntil(binder::getIsPttPressed);
        touch(ptt, MotionEvent.ACTION_UP);
        SignedInUser.idleUntil(() -> !binder.getIsPttPressed());

        // Without a dedicated PTT button, volume down is the PTT key unless the user picks another.
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        // The key events are passed straight to the activity's handlers, not through a view.
        SignedInUser.idleUntil(binder::getIsPttPressed);
        activity.onKeyUp(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN));
        SignedInUser.idleUntil(() -> !binder.getIsPttPressed());
    }

    @Test
    public void aCancelledTouchOnThePttButtonReleasesThePtt() {
        ConversationActivity activity = SignedInUser.openConversation(ADDRESS);
        MainService.MainServiceBinder binder = MainApp.getInstance().getMainServiceBinder();
        View ptt = activity.findViewById(R.id.ptt_button);

        touch(ptt, MotionEvent.ACTION_DOWN);
        SignedInUser.idleUntil(binder::getIsPttPressed);
        // A parent that takes the gesture over sends the button a cancel instead of an up.
        touch(ptt, MotionEvent.ACTION_CANCEL);
        SignedInUser.idleUntil(() -> !binder.getIsPttPressed());
    }

    @Test
    public void aRecordedVoiceNoteIsSentOnceConfirmed() throws Exception {
        ConversationActivity activity = SignedInUser.openConversation(ADDRESS);
        // In a private conversation the right button switches the bottom bar to voice-note
        // recording.
        activity.findViewById(R.id.right_button).performClick();
        SignedInUser.idleUntil(() -> bottomBar(activity) instanceof VoiceNoteControlBar);

        View record = activity.findViewById(R.id.voice_note_button);
        touch(record, MotionEvent.ACTION_DOWN);
        // Holds the record button for half a second of real time before releasing it.
        Thread.sleep(500);
        touch(record, MotionEvent.ACTION_UP);
        // Releasing ends the recording and brings up the send confirmation in place of the
        // recording bar.
        SignedInUser.idleUntil(() -> bottomBar(activity) instanceof ConfirmationControlBar);

        // In the confirmation bar the same right button confirms the send.
        activity.findViewById(R.id.right_button).performClick();
        // Saving is asynchronous, so this waits until a pending event exists. The first pending
        // event must then be an outgoing voice note.
        SignedInUser.idleUntil(() -> !new ConversationEventDAO().getAllPendingEvents(context).isEmpty());
        List<ConversationEvent> pending = new ConversationEventDAO().getAllPendingEvents(context);
        assertEquals(ConversationEvent.EventDirection.Outgoing, pending.get(0).getDirection());
        assertEquals(ConversationEvent.EventMediaSubtype.VoiceNote.ordinal(), pending.get(0).getSubtype());
    }

    /** Talkgroups are joined on the NDM service, which has no server here: the user is told so. */
    @Test
    public void joiningATalkgroupGoesToTheTalkgroupService() {
        // Setting this static package name is what makes "#12" open with TalkgroupControlBar, as
        // ConversationControlBarTest also shows.
        MainApp.sManifestPackage = "com.motorola.ptt";
        ConversationActivity activity = SignedInUser.openConversation("#12");
        assertTrue(bottomBar(activity) instanceof TalkgroupControlBar);
        View join = activity.findViewById(R.id.right_button);
        assertTrue(join.isEnabled());

        join.performClick();
        // Clicking join is answered with a toast saying the service is restricted, and the
        // conversation stays open.
        SignedInUser.idleUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(context.getString(R.string.message_service_restricted), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }
}
