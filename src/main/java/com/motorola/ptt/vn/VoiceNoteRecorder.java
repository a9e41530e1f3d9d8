/*
 * Single shared recorder that records one outgoing voice note at a time to a file through
 * NdmClient and MDTAudioSystem, reporting to one RecordingListener. startRecording checks free
 * space, microphone and file path, opens a record stream, and masks incoming voice and outgoing
 * call alerts on both NDM and OMICRON. stopRecording unmasks, tears down the stream, then reports
 * either a VoiceNoteData for a non-empty file or an error. Both methods synchronize on the
 * instance, and mIsRecording and mFilePath carry state from one to the other.
 */
package com.motorola.ptt.vn;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.PttTonePlayer;
import com.motorola.ptt.capabilities.CapabilityManager;
import com.motorola.ptt.conversation.ConversationEvent;
import com.motorola.ptt.frameworks.audio.MDTAudioSystem;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.ServiceMask;
import com.motorola.ptt.frameworks.dispatch.internal.iden.IdenDispatchPhone;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmClient;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmRil;
import com.motorola.ptt.frameworks.logger.OLog;

import java.io.File;

public final class VoiceNoteRecorder {

    private static final String TAG = VoiceNoteRecorder.class.getSimpleName();

    private static final int VOICE_NOTE_RECORD = 2;

    /**
     * 300 × 1024 = 307,200 bytes.
     */
    private static final long MIN_VOICE_NOTE_SPACE = 300 * 1024;

    public enum RecordingError {
        CANT_WRITE_FILE,
        EMPTY_FILE,
        INSUFFICIENT_SPACE,
        MICROPHONE_BUSY
    }

    public interface RecordingListener {
        void onSuccess(VoiceNoteData voiceNote);

        void onFail(RecordingError error);
    }

    private static VoiceNoteRecorder sInstance;

    private final MDTAudioSystem mAudioSystem;

    private final NdmClient mNdmClient;

    /**
     * Only one listener is kept; setting another replaces it, and null silences reports.
     */
    private RecordingListener mRecordingListener;

    private String mFilePath;

    private boolean mIsRecording;

    private VoiceNoteRecorder() {
        mAudioSystem = MDTAudioSystem.getInstance();
        mNdmClient = NdmRil.mNdmClient;
    }

    public static VoiceNoteRecorder getInstance() {
        if (sInstance == null) {
            sInstance = new VoiceNoteRecorder();
        }

        return sInstance;
    }

    public void setRecordingListener(RecordingListener listener) {
        mRecordingListener = listener;
    }

    private boolean isDiskSpaceSufficient() {
        File path = Environment.getExternalStorageDirectory().getAbsoluteFile();
        // The check is strict: exactly 307,200 usable bytes on external storage counts as
        // insufficient.
        return path.getUsableSpace() > MIN_VOICE_NOTE_SPACE;
    }

    /**
     * Applies the same mask to both technologies: true while recording, false from stopRecording.
     */
    private void maskServices(boolean enabled) {
        IdenDispatchPhone dispatch = (IdenDispatchPhone) MainApp.getInstance().getIpDispatch();

        dispatch.maskServices(ServiceMask.INCOMING_VOICE_AND_OUTGOING_CALL_ALERT, enabled, ServiceMask.SOURCE_OMEGA_APP, Dispatch.Technology.NDM);
        dispatch.maskServices(ServiceMask.INCOMING_VOICE_AND_OUTGOING_CALL_ALERT, enabled, ServiceMask.SOURCE_OMEGA_APP, Dispatch.Technology.OMICRON);
    }

    public synchronized boolean startRecording(Context context, String ufmi) {

        CapabilityManager capabilityManager =
                CapabilityManager.getInstance(context);

        // Opus is used only when this device and the target both support it. This choice sets the
        // file extension and the vocoder number.
        boolean toOpus = capabilityManager.isSelfVnOpusCapable()
                && capabilityManager.isTargetVNOpusCapable(ufmi);

        // A second start while recording reports true without touching the stream or the listener.
        if (mIsRecording) {
            OLog.v(TAG, "Voice note is already being record.");
            return mIsRecording;
        }

        // A running recording keeps its path. A new one's extension matches the vocoder picked
        // from toOpus.
        mFilePath = VoiceNoteUtils.generateFilePath(
                context, ufmi, ConversationEvent.EventDirection.Outgoing, toOpus);

        // The checks run in order: space, then microphone, then path. Each failure notifies the
        // listener with its own error and returns false, since mIsRecording is still false here.
        if (!isDiskSpaceSufficient()) {
            OLog.e(TAG, "Insufficient storage space to start a new voice note.");
            if (mRecordingListener != null) {
                mRecordingListener.onFail(RecordingError.INSUFFICIENT_SPACE);
            }
            return mIsRecording;
        }

        if (!mAudioSystem.isMicAvailable()) {
            OLog.e(TAG, "Microphone is busy.");
            if (mRecordingListener != null) {
                mRecordingListener.onFail(RecordingError.MICROPHONE_BUSY);
            }
            return mIsRecording;
        }

        if (TextUtils.isEmpty(mFilePath)) {
            OLog.e(TAG, "Can't write voice note file.");
            if (mRecordingListener != null) {
                mRecordingListener.onFail(RecordingError.CANT_WRITE_FILE);
            }
            return mIsRecording;
        }

        // The record tone sounds before the stream is set up.
        PttTonePlayer.startTone(PttTonePlayer.TONE_VN_RECORD);

        mAudioSystem.setDispatchMode(0);
        mNdmClient.initVoiceNote(VOICE_NOTE_RECORD, mFilePath);
        mNdmClient.createLocalVoiceStream();
        // 2 for Opus and 1 otherwise, the same numbers getAudioFileVocoder gives for the "vhd" and
        // "vnf" extensions chosen above.
        int vocoder = toOpus ? 2 : 1;
        mNdmClient.setLocalVocoder(vocoder);
        // Stream state 1 here, where VoiceNotePlayer uses 2 for playback; dispatch mode 2 follows
        // once the stream is set.
        mNdmClient.setLocalVoiceStreamState(1, 0);
        mAudioSystem.setDispatchMode(2);
        mIsRecording = true;

        maskServices(true);

        return mIsRecording;
    }

    public synchronized void stopRecording() {
        // Calling stop when not recording does nothing and sends no callback.
        if (mIsRecording) {

            maskServices(false);

            // Teardown mirrors VoiceNotePlayer.stop: stream state 0, destroy, then dispatch modes
            // 0 and 3.
            mNdmClient.setLocalVoiceStreamState(0, 0);
            mNdmClient.destroyLocalVoiceStream();
            mAudioSystem.setDispatchMode(0);
            mAudioSystem.setDispatchMode(3);

            if (TextUtils.isEmpty(mFilePath)) {
                OLog.e(TAG, "Can't write voice note file.");
                if (mRecordingListener != null) {
                    mRecordingListener.onFail(RecordingError.CANT_WRITE_FILE);
                }
            } else {
                File voiceNoteFile = new File(mFilePath);
                // A missing or zero-length file counts as a failed recording: EMPTY_FILE is
                // reported and the file is deleted. VoiceNoteData is only built when a listener is
                // set.
                if (voiceNoteFile.exists() && voiceNoteFile.length() > 0) {
                    if (mRecordingListener != null) {
                        VoiceNoteData voiceNote = new VoiceNoteData(voiceNoteFile);
                        mRecordingListener.onSuccess(voiceNote);
                    }
                } else {
                    OLog.e(TAG, "Fail to write voice note file");
                    if (mRecordingListener != null) {
                        mRecordingListener.onFail(RecordingError.EMPTY_FILE);
                    }
                    deleteCurrentFile();
                }
            }

            // Cleared only after the listener runs, so the callback still sees a recording in
            // progress.
            mIsRecording = false;
        }
    }

    /**
     * A failed delete is only logged; the recorder state is unaffected.
     */
    private void deleteCurrentFile() {
        if (!TextUtils.isEmpty(mFilePath)) {
            File file = new File(mFilePath);
            if (file.delete()) {
                OLog.v(TAG, "Voice Note file deleted: " + mFilePath);
            } else {
                OLog.e(TAG, "Failed to delete Voice Note file: " + mFilePath);
            }
        }
    }
}
