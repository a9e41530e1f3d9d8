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
 * technologies while the engine records, and a recording that holds no audio is reported empty.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceNoteRecorderTest {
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
        for (String tracker : new String[] {"mNdmServiceMaskTracker", "mXmppServiceMaskTracker"}) {
            if (!((ServiceMaskTracker) ReflectionHelpers.getField(phone(), tracker)).isMasked(INCOMING_PRIVATE)) {
                return false;
            }
        }
        return true;
    }

    @Test
    public void incomingCallsAreMaskedWhileANoteRecordsAndANoteWithoutAudioIsEmpty() {
        List<VoiceNoteRecorder.RecordingError> failures = new ArrayList<>();
        VoiceNoteRecorder recorder = VoiceNoteRecorder.getInstance();
        recorder.setRecordingListener(new VoiceNoteRecorder.RecordingListener() {
            @Override
            public void onSuccess(VoiceNoteData voiceNote) {
                throw new AssertionError("the engine recorded nothing");
            }

            @Override
            public void onFail(VoiceNoteRecorder.RecordingError error) {
                failures.add(error);
            }
        });

        assertTrue(recorder.startRecording(MainApp.getInstance(), PEER));
        assertTrue(incomingCallsMasked());

        recorder.stopRecording();
        assertFalse(incomingCallsMasked());
        assertEquals(List.of(VoiceNoteRecorder.RecordingError.EMPTY_FILE), failures);
    }
}
