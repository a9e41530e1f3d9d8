/*
 * Plays NDM engine events for a private call from PEER with MainService running, and checks the
 * AudioManager mode and speakerphone state that NDMAudioManager leaves. setUp signs in, starts the
 * service and registers on NDM in that order, so the service is bound before any call event
 * arrives.
 */
package com.motorola.ptt.frameworks.audio;

import static com.motorola.ptt.frameworks.DispatchUser.PEER;
import static com.motorola.ptt.frameworks.DispatchUser.engine;
import static com.motorola.ptt.frameworks.DispatchUser.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.frameworks.DispatchUser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The audio path of dispatch calls as NDMAudioManager sets it when MainService hears of their
 * states: communication mode for the length of a call, the loudspeaker the user chose unless a
 * headset is plugged in.
 */
@RunWith(RobolectricTestRunner.class)
public class DispatchAudioTest {
    private AudioManager audio;

    @Before
    public void setUp() {
        MainApp app = DispatchUser.signIn();
        DispatchUser.startMainService();
        DispatchUser.registerOnNdm();
        audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    }

    @After
    public void tearDown() throws Exception {
        DispatchUser.stopMainService();
        DispatchUser.closeDatabase();
    }

    private static void plugHeadset(int state) {
        // Sends the headset-plug broadcast (state 1 plugged, 0 unplugged), then idles so the
        // receivers run.
        MainApp.getInstance().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state));
        idle();
    }

    @Test
    public void aCallHoldsTheAudioInCommunicationModeUntilItEnds() {
        // A paging request followed by a remotely locked channel makes the call active.
        engine().notifyPCReceivePagingRequest(PEER);
        idle();
        engine().notifyPCChannelLockedRemote();
        idle();
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());

        // Completing the call returns the mode to normal, and NDMAudioManager's dispatch mode then
        // reads 3.
        engine().notifyPCComplete((char) 0);
        idle();
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertEquals(3, NDMAudioManager.getDispatchMode());
    }

    @Test
    public void theLoudspeakerPlaysACallUnlessAHeadsetIsPluggedIn() {
        engine().notifyPCReceivePagingRequest(PEER);
        idle();
        engine().notifyPCChannelLockedRemote();
        idle();
        // With no headset, the call plays on the loudspeaker; plugging one in turns it off, and
        // unplugging turns it back on.
        assertTrue(audio.isSpeakerphoneOn());

        plugHeadset(1);
        assertFalse(audio.isSpeakerphoneOn());
        plugHeadset(0);
        assertTrue(audio.isSpeakerphoneOn());
    }
}
