/*
 * Exercises call recording with the dispatch framework's fake engine. setUp signs in, grants the
 * record-PTT capability with two others, starts the main service and registers. receiveCall()
 * feeds the engine a paging request from the peer followed by call completion. Each test sets or
 * leaves the record preference, then inspects the call event's media and, for playback, the voice
 * note player singleton. tearDown resets that singleton before stopping the service, since it
 * lives on across tests.
 */
package com.motorola.ptt.recorder;

import static com.motorola.ptt.frameworks.DispatchUser.PEER;
import static com.motorola.ptt.frameworks.DispatchUser.engine;
import static com.motorola.ptt.frameworks.DispatchUser.events;
import static com.motorola.ptt.frameworks.DispatchUser.idle;
import static com.motorola.ptt.frameworks.DispatchUser.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.preference.PreferenceManager;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.capabilities.CapabilitiesIndex;
import com.motorola.ptt.conversation.ConversationEvent;
import com.motorola.ptt.conversation.Media;
import com.motorola.ptt.frameworks.DispatchUser;
import com.motorola.ptt.vn.VoiceNotePlayer;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Record PTT: with the setting on, the voice engine records each call into a file that becomes
 * the call event's media, and the voice note player plays it back with the vocoder the file names.
 */
@RunWith(RobolectricTestRunner.class)
public class CallRecordingTest {
    private MainApp app;

    @Before
    public void setUp() {
        app = DispatchUser.signIn();
        DispatchUser.setOwnCapabilities(CapabilitiesIndex.Omega, CapabilitiesIndex.Omicron, CapabilitiesIndex.RecordPtt);
        DispatchUser.startMainService();
        DispatchUser.registerOnNdm();
    }

    @After
    public void tearDown() throws Exception {
        VoiceNotePlayer.getInstance().reset();
        DispatchUser.stopMainService();
        DispatchUser.closeDatabase();
    }

    /**
     * Each engine notification is followed by idle() so the app handles it before the next one.
     * The first stored event for the peer is then taken as the call.
     */
    private ConversationEvent receiveCall() {
        engine().notifyPCReceivePagingRequest(PEER);
        idle();
        engine().notifyPCComplete((char) 0);
        idle();
        return events(PEER).get(0);
    }

    @Test
    public void aRecordedCallIsTheEventsMediaAndPlaysBack() {
        // The record preference must be in place before receiveCall(); the last test shows that
        // without it the call's media stays null.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("preference_record_ptt", 86400L).commit();

        Media recording = receiveCall().getMedia();
        assertTrue(recording.getPath().endsWith(".chd"));
        assertTrue(new File(recording.getPath()).exists());

        // Callbacks are appended in arrival order, and a failure adds the error's name. Any
        // failure therefore makes the final list differ from play then stop. Being a concurrent
        // list, it can be read by idleUntil while callbacks append.
        List<String> heard = new CopyOnWriteArrayList<>();
        VoiceNotePlayer player = VoiceNotePlayer.getInstance();
        VoiceNotePlayer.VoiceNotePlayerListener listener = new VoiceNotePlayer.VoiceNotePlayerListener() {
            @Override
            public void onPlay(long mediaId) {
                heard.add("play");
            }

            @Override
            public void onPause(long mediaId) {
            }

            @Override
            public void onStop(long mediaId) {
                heard.add("stop");
            }

            @Override
            public void onUpdate(int position) {
            }

            @Override
            public void onFail(long mediaId, VoiceNotePlayer.VoiceNotePlayerError error) {
                heard.add(error.name());
            }
        };
        player.addListener(listener);
        player.load(recording);
        player.play();
        // Waits for the stop callback, which the recording playing through to its end produces.
        idleUntil(() -> heard.contains("stop"));

        assertEquals(List.of("play", "stop"), heard);
    }

    @Test
    public void playingAPausedRecordingWhoseFileIsGoneStopsIt() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("preference_record_ptt", 86400L).commit();
        Media recording = receiveCall().getMedia();
        VoiceNotePlayer player = VoiceNotePlayer.getInstance();
        player.load(recording);
        // The engine ends a playback at once: play and pause until the pause comes first.
        for (int i = 0; i < 50 && player.getStatus() != VoiceNotePlayer.Status.PAUSED; i++) {
            player.play();
            player.pause();
            Thread.sleep(20);
        }
        // Fails if fifty rounds of play, pause and a 20 ms wait, about a second in all, never left
        // the player paused.
        assertEquals(VoiceNotePlayer.Status.PAUSED, player.getStatus());
        // The file is deleted under a paused player, so the next play() must end in STOPPED rather
        // than resume.
        assertTrue(new File(recording.getPath()).delete());

        player.play();

        assertEquals(VoiceNotePlayer.Status.STOPPED, player.getStatus());
    }

    @Test
    public void withRecordPttOffACallHasNoRecording() {
        assertNull(receiveCall().getMedia());
    }
}
