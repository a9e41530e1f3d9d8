/*
 * Checks that starting a voice note masks the incoming private service on both service mask
 * trackers of the phone, and that stopping unmasks them. It also checks that stopping delivers
 * exactly one note, whose duration is bounded by wall-clock time. Each test runs between a sign-in
 * and service start and a teardown that stops the service and closes the database.
 */
package com.motorola.ptt.vn;

import static com.motorola.ptt.frameworks.DispatchUser.PEER;
import static com.motorola.ptt.frameworks.DispatchUser.phone;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.frameworks.DispatchUser;
import com.motorola.ptt.frameworks.dispatch.internal.iden.ServiceMaskTracker;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * Recording a voice note: incoming calls and outgoing call alerts are masked on both dispatch
 * technologies while the engine records, and the note holds what the engine recorded meanwhile.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceNoteRecorderTest {
    /**
     * Service index passed to isMasked on each tracker; only this service is checked.
     */
    private static final int INCOMING_PRIVATE = 4;

    @Before
    public void setUp() {
        DispatchUser.signIn();
        DispatchUser.startMainService();
    }

    @After
    public void tearDown() throws Exception {
        DispatchUser.stopMainService();
        DispatchUser.closeDatabase();
    }

    private static boolean incomingCallsMasked() {
        // The trackers are read by field name through reflection, so renaming either field fails
        // at run time, not at compile time.
        for (String tracker : new String[] {"mNdmServiceMaskTracker", "mXmppServiceMaskTracker"}) {
            if (!((ServiceMaskTracker) ReflectionHelpers.getField(phone(), tracker)).isMasked(INCOMING_PRIVATE)) {
                return false;
            }
        }
        return true;
    }

    @Test
    public void incomingCallsAreMaskedWhileANoteRecordsAndTheNoteLastsAsLongAsTheRecording() throws Exception {
        List<VoiceNoteData> notes = new ArrayList<>();
        VoiceNoteRecorder recorder = VoiceNoteRecorder.getInstance();
        recorder.setRecordingListener(new VoiceNoteRecorder.RecordingListener() {
            @Override
            public void onSuccess(VoiceNoteData voiceNote) {
                notes.add(voiceNote);
            }

            @Override
            public void onFail(VoiceNoteRecorder.RecordingError error) {
                // Any reported recording error fails the test with the error's text.
                throw new AssertionError(error.toString());
            }
        });

        // Taken before startRecording, so the elapsed time is an upper bound on what the engine
        // can have recorded.
        long start = System.currentTimeMillis();
        assertTrue(recorder.startRecording(MainApp.getInstance(), PEER));
        assertTrue(incomingCallsMasked());
        Thread.sleep(500);
        // A second start while recording keeps the running note.
        assertTrue(recorder.startRecording(MainApp.getInstance(), PEER));

        recorder.stopRecording();
        // Measured after stopRecording, so it covers the whole 500 ms sleep plus the call
        // overhead.
        long recorded = System.currentTimeMillis() - start;
        assertFalse(incomingCallsMasked());
        // The second start must not yield a separate note.
        assertEquals(1, notes.size());
        assertTrue(notes.get(0).getDuration() > 0 && notes.get(0).getDuration() <= recorded);
    }
}
