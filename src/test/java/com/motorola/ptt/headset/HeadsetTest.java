/*
 * Checks the headset path, from plug broadcasts and button presses to the local PTT broadcasts the
 * app sends. setUp signs a user in, starts the main service and registers keyReceiver. keyReceiver
 * records each headset-key and PTT action by its short name, so tests compare a plain ordered
 * list. Each test drives input through a plug broadcast, the PttService media session callback,
 * the conversation screen or PttHeadphoneStateManager. It then idles the loopers that carry the
 * work before it reads keys. tearDown stops the main service and closes the database.
 */
package com.motorola.ptt.headset;

import static com.motorola.ptt.frameworks.DispatchUser.PEER;
import static com.motorola.ptt.frameworks.DispatchUser.engine;
import static com.motorola.ptt.frameworks.DispatchUser.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.PttService;
import com.motorola.ptt.callmanager.PttHeadphoneStateManager;
import com.motorola.ptt.conversation.ui.ConversationActivity;
import com.motorola.ptt.frameworks.DispatchUser;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Wired headsets: plugging one in starts PttService, which turns the headset's button into PTT
 * keys; on the conversation screen the button presses or releases PTT as the floor stands.
 */
@RunWith(RobolectricTestRunner.class)
public class HeadsetTest {
    private MainApp app;
    /**
     * Holds action names in arrival order; tests clear it so that earlier broadcasts are not
     * counted.
     */
    private final List<String> keys = new ArrayList<>();
    private final BroadcastReceiver keyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action's prefix is stripped, so the PTT down action is recorded as PTT_DOWN.
            keys.add(intent.getAction().replace("com.motorola.ptt.ACTION_", ""));
        }
    };

    @Before
    public void setUp() {
        app = DispatchUser.signIn();
        DispatchUser.startMainService();
        IntentFilter filter = new IntentFilter("com.motorola.ptt.ACTION_HEADSET_KEY_DOWN");
        filter.addAction("com.motorola.ptt.ACTION_HEADSET_KEY_UP");
        filter.addAction("com.motorola.ptt.ACTION_PTT_DOWN");
        filter.addAction("com.motorola.ptt.ACTION_PTT_UP");
        // Registered with LocalBroadcastManager, so only local broadcasts reach it.
        LocalBroadcastManager.getInstance(app).registerReceiver(keyReceiver, filter);
    }

    @After
    public void tearDown() throws Exception {
        DispatchUser.stopMainService();
        DispatchUser.closeDatabase();
    }

    private void plug(int state) {
        // The state extra is 1 for plugged and 0 for unplugged in these tests; idle lets the
        // receivers run before the asserts.
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state));
        idle();
    }

    private Intent lastStartedService() {
        // Drains Robolectric's queue of started services and returns the last one, or null if none
        // was started; the queue is left empty.
        Intent last = null;
        for (Intent next = shadowOf(app).getNextStartedService(); next != null;
                next = shadowOf(app).getNextStartedService()) {
            last = next;
        }
        return last;
    }

    @Test
    public void pluggingAHeadsetStartsThePttServiceUntilItIsUnplugged() {
        plug(1);
        assertEquals(PttService.class.getName(), lastStartedService().getComponent().getClassName());
        // The plug also stores the plugged flag, whose false default makes a missing write fail.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("preference_headset_is_plugged", false));

        plug(0);
        // Unplugging stops the same service.
        assertEquals(PttService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void thePttServiceTurnsTheHeadsetButtonIntoHeadsetKeys() {
        // Only created, not started, so the test drives its media session directly.
        ServiceController<PttService> service = Robolectric.buildService(PttService.class).create();
        MediaSessionCompat session = ReflectionHelpers.getField(service.get(), "mediaSession");
        // The session's callback, which the platform calls when the headset's button is pressed
        // and released.
        MediaSessionCompat.Callback buttons = ReflectionHelpers.getField(ReflectionHelpers.getField(
                ReflectionHelpers.getField(session.getMediaSession(), "mCallback"), "mCallback"), "this$0");

        // Sends a down event and then an up event, idling after each so every broadcast lands
        // before the next.
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            buttons.onMediaButtonEvent(new Intent(Intent.ACTION_MEDIA_BUTTON)
                    .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, KeyEvent.KEYCODE_HEADSETHOOK)));
            idle();
        }
        service.destroy();

        // With no conversation open, the button only yields headset-key actions, in press order.
        assertEquals(List.of("HEADSET_KEY_DOWN", "HEADSET_KEY_UP"), keys);
    }

    @Test
    public void onAConversationTheHeadsetButtonPressesPttAndReleasesItWhileTalking() {
        // registerOnNdm is called before the screen opens.
        DispatchUser.registerOnNdm();
        ConversationActivity conversation = Robolectric.buildActivity(ConversationActivity.class,
                new Intent(app, ConversationActivity.class).putExtra("address", PEER)).setup().get();
        // The call controller takes PTT keys on a thread of its own (PttEventDispatcher), started
        // with the screen; idling its looper waits until it is ready for a press.
        Looper presses = ((HandlerThread) ReflectionHelpers.getField(ReflectionHelpers.getField(conversation,
                "mConversationController"), "mPttEventDispatcher")).getLooper();
        // The dispatcher's looper is idled first, then the main looper for anything the dispatcher
        // posted.
        shadowOf(presses).idle();
        idle();
        // Cleared so only the two presses below are compared.
        keys.clear();

        // The floor is still idle, so this press yields PTT_DOWN.
        pressHeadsetButton(conversation, presses);
        engine().notifyPCReceivePagingRequest(PEER);
        idle();
        // After the peer's page, the local channel lock puts the app in the talking state, so the
        // next press releases.
        engine().notifyPCChannelLockedLocal();
        idle();
        // Pressed while talking, so this press yields PTT_UP.
        pressHeadsetButton(conversation, presses);

        assertEquals(List.of("PTT_DOWN", "PTT_UP"), keys);
    }

    @Test
    public void offlineWithTheServiceOffAPressIsReleasedAfterIt() {
        // With no active network, the service disabled and the floor at STANDARD, the press cannot
        // reach a call.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // commit writes synchronously, so the manager sees the disabled service at once.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("service_enabled", false).commit();
        PttHeadphoneStateManager.INSTANCE.updateFloorState(PttHeadphoneStateManager.FloorState.STANDARD);
        keys.clear();

        // A single press returns true, and after idling it yields both PTT_DOWN and PTT_UP.
        assertTrue(PttHeadphoneStateManager.INSTANCE.onHeadphoneButtonPressed(KeyEvent.KEYCODE_HEADSETHOOK));
        idle();

        assertEquals(List.of("PTT_DOWN", "PTT_UP"), keys);
    }

    /** A press handled to its end: its broadcast, the call controller's PTT key on its thread, the dial that makes. */
    private static void pressHeadsetButton(ConversationActivity conversation, Looper presses) {
        // The key goes through the screen; the main looper, the dispatcher's looper and the main
        // looper again are idled in that order, so each hop's work is done.
        conversation.onKeyDown(KeyEvent.KEYCODE_HEADSETHOOK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
        idle();
        shadowOf(presses).idle();
        idle();
    }
}
