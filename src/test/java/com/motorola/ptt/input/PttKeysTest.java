/*
 * Sends PTT key broadcasts through a running MainService for a signed-in user and checks what they
 * cause. setUp signs in and starts the service before every test, and tearDown stops it and closes
 * the database, so no service or open database carries over between tests. Device keys arrive
 * through app.sendBroadcast, while the app's own key actions go through LocalBroadcastManager.
 * idle or idleUntil then lets them be handled. The results are read back as the started activity,
 * the conversation events stored for PEER, or the keys seen by recording listeners.
 */
package com.motorola.ptt.input;

import static com.motorola.ptt.frameworks.DispatchUser.PEER;
import static com.motorola.ptt.frameworks.DispatchUser.events;
import static com.motorola.ptt.frameworks.DispatchUser.idle;
import static com.motorola.ptt.frameworks.DispatchUser.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.conversation.ConversationEvent;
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

/**
 * PTT keys: the broadcasts of devices' PTT buttons and of the app's accessories, received by
 * MainService and turned by InputManager into a conversation to open or a key for the listener
 * that has the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class PttKeysTest {
    private MainApp app;

    @Before
    public void setUp() {
        app = DispatchUser.signIn();
        DispatchUser.startMainService();
    }

    @After
    public void tearDown() throws Exception {
        DispatchUser.stopMainService();
        DispatchUser.closeDatabase();
    }

    @Test
    public void aDevicePttKeyOpensTheConversationItIsSetTo() {
        // commit writes synchronously, so the PTT1 mapping to the dedicated contact PEER is in
        // place before the key broadcast is handled.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("preference_dedicated_ptt1", "preference_dedicated_contacts")
                .putString("preference_dedicated_ptt1_address", PEER).commit();

        app.sendBroadcast(new Intent("com.sonim.intent.action.PTT_KEY_DOWN"));
        idle();

        // getNextStartedActivity returns the oldest started intent and removes it; a null here
        // fails at getComponent.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(ConversationActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(PEER, started.getStringExtra("address"));
        assertTrue(started.getBooleanExtra("CAN_START_CALL", false));
    }

    @Test
    public void aPttKeyOnAnOpenConversationCallsItsAddress() {
        DispatchUser.registerOnNdm();
        Intent open = new Intent(app, ConversationActivity.class).putExtra("address", PEER);
        // setup takes the activity through create, start and resume, so this conversation is in
        // front when the key arrives.
        Robolectric.buildActivity(ConversationActivity.class, open).setup();
        idle();

        app.sendBroadcast(new Intent("android.intent.action.PTT.down"));
        // The key-up is sent only once the key-down has stored an event for PEER.
        idleUntil(() -> !events(PEER).isEmpty());
        app.sendBroadcast(new Intent("android.intent.action.PTT.up"));
        idle();

        // The first stored event for PEER must be an outgoing call.
        ConversationEvent call = events(PEER).get(0);
        assertEquals(ConversationEvent.EventType.Call, call.getType());
        assertEquals(ConversationEvent.EventDirection.Outgoing, call.getDirection());
    }

    @Test
    public void keysGoToTheNewestListenerOneAtATime() {
        List<String> older = new ArrayList<>();
        List<String> newer = new ArrayList<>();
        InputManager input = InputManager.getInstance();
        // The older listener consumes every key and the newer one consumes none.
        input.registerInputEventListener(recorder(older, true));
        input.registerInputEventListener(recorder(newer, false));
        LocalBroadcastManager local = LocalBroadcastManager.getInstance(app);

        local.sendBroadcast(new Intent("com.motorola.ptt.ACTION_PTT_DOWN"));
        local.sendBroadcast(new Intent("com.motorola.ptt.ACTION_PTT2_DOWN")
                .putExtra("extra_event_source", "accessory"));
        local.sendBroadcast(new Intent("com.motorola.ptt.ACTION_PTT_UP"));
        app.sendBroadcast(new Intent("com.cyrus.intent.action.PTT_BUTTON")
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, 208)));
        idle();

        // Only the PTT1 down and up from local broadcasts are recorded. The accessory PTT2 down
        // and the global button broadcast with key code 208 reach neither listener.
        assertEquals(List.of("down ACTION_PTT1 SOURCE_CUSTOM", "up ACTION_PTT1 SOURCE_CUSTOM"), newer);
        // Both lists match: even though the newer listener consumes nothing, the older one still
        // records each key.
        assertEquals(newer, older);
        // No activity is started, because the keys went to listeners instead.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /**
     * Records each key as direction, action and source, and returns consume from both callbacks so
     * each test can choose whether the listener takes the key.
     */
    private static InputEventListener recorder(List<String> keys, boolean consume) {
        return new InputEventListener() {
            @Override
            public boolean onKeyDown(DeviceInputEvent event) {
                keys.add("down " + event.getAction() + " " + event.getSource());
                return consume;
            }

            @Override
            public boolean onKeyUp(DeviceInputEvent event) {
                keys.add("up " + event.getAction() + " " + event.getSource());
                return consume;
            }
        };
    }
}
