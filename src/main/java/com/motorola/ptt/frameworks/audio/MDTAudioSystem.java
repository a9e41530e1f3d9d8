package com.motorola.ptt.frameworks.audio;

import android.content.Context;
import android.os.Environment;

import com.motorola.ptt.R;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.vn.VoiceNotePlayer;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Proxy class used to communicate with the audio layer
 */
public final class MDTAudioSystem {
    /**
     * Dispatch mode commands to send to the audio layer
     */
    public static final int MODE_DISPATCH_HANGTIME = 0;
    public static final int MODE_DISPATCH_LISTEN = 1;
    public static final int MODE_DISPATCH_TALK = 2;
    public static final int MODE_DISPATCH_IDLE = 3;
    public static final int MODE_FULL_DUPLEX = 4;
    public static final int MODE_FD_RINGBACK = 5;
    public static final int MODE_FD_RINGING = 6;

    /**
     * Audio environment variables
     */
    public static final int AUDIO_ENV_LOW = 0;
    public static final int AUDIO_ENV_HIGH = 1;

    /**
     * Type of tone defines
     */
    public static final int TYPE_TONE_MOMENTARY = 0;
    public static final int TYPE_TONE_REPEATING = 1;
    public static final int TYPE_TONE_CONTINUOUS = 2;

    /**
     * List of id's matching the respective TONE_ defines
     */
    public static final int[] TONE_RESOURCE_ID_ARRAY = { R.raw.tone_ca_ack_rcvd,
            R.raw.tone_ca_no_ack_rcvd, R.raw.tone_ca_sent, R.raw.tone_clear_to_send,
            R.raw.tone_dispatch_busy, R.raw.tone_gc_rcvd, R.raw.tone_pc_rcvd,
            R.raw.tone_dispatch_tot_warning, R.raw.tone_reject, R.raw.tone_talk_permit,
            R.raw.tone_ptt_connecting, R.raw.tone_vn_record, R.raw.tone_ca_style_1,
            R.raw.tone_ca_style_2, R.raw.tone_ca_style_3, R.raw.tone_ca_style_4,
            R.raw.tone_ca_style_5, R.raw.tone_ca_style_6, R.raw.tone_ca_style_7,
            R.raw.tone_ca_style_8, R.raw.tone_ca_style_9, R.raw.tone_ca_style_10,
            R.raw.tone_ca_style_11, R.raw.tone_ca_style_12, R.raw.tone_call_waiting,
            R.raw.tone_fd_ringer, R.raw.tone_talk_prohibit };

    /**
     * Names of the tones, indexed by tone ID
     */
    public static final String[] TONE_NAME_ARRAY = { "TONE_CA_ACK_RCVD", "TONE_CA_NO_ACK_RCVD",
            "TONE_CA_SENT", "TONE_CLEAR_TO_SEND", "TONE_DISPATCH_SYSTEM_BUSY", "TONE_GC_RCVD",
            "TONE_PC_RCVD", "TONE_PROP_NACK", "TONE_REJECT", "TONE_TALK_PERMIT",
            "TONE_PTT_CONNECTING", "TONE_VN_RECORD", "TONE_CA_STYLE_1", "TONE_CA_STYLE_2",
            "TONE_CA_STYLE_3", "TONE_CA_STYLE_4", "TONE_CA_STYLE_5", "TONE_CA_STYLE_6",
            "TONE_CA_STYLE_7", "TONE_CA_STYLE_8", "TONE_CA_STYLE_9", "TONE_CA_STYLE_10",
            "TONE_CA_STYLE_11", "TONE_CA_STYLE_12", "TONE_CALL_WAITING", "TONE_FD_RINGER",
            "TONE_TALK_PROHIBIT" };

    /**
     * Tone definitions
     */
    public static final int TONE_CA_ACK_RCVD = 0;
    public static final int TONE_CA_NO_ACK_RCVD = 1;
    public static final int TONE_CA_SENT = 2;
    public static final int TONE_CLEAR_TO_SEND = 3;
    public static final int TONE_DISPATCH_SYSTEM_BUSY = 4;
    public static final int TONE_GC_RCVD = 5;
    public static final int TONE_PC_RCVD = 6;
    public static final int TONE_PROP_NACK = 7;
    public static final int TONE_REJECT = 8;
    public static final int TONE_TALK_PERMIT = 9;
    /**
     * ID 10 has no constant here; its entry in TONE_NAME_ARRAY is TONE_PTT_CONNECTING.
     */
    public static final int TONE_VN_RECORD = 11;
    /**
     * IDs 13 to 23 are the remaining CA styles and are reached only by name or through the
     * repeating range.
     */
    public static final int TONE_CA_STYLE_1 = 12;
    public static final int TONE_CALL_WAITING = 24;
    public static final int TONE_FD_RINGER = 25;
    /**
     * TONE_TALK_PROHIBIT must stay the last index (26) of TONE_NAME_ARRAY and
     * TONE_RESOURCE_ID_ARRAY. The constructor maps every ID from 0 up to it, so a tone placed
     * after it is never mapped, and a shorter name array makes construction throw.
     */
    public static final int TONE_TALK_PROHIBIT = 26;

    /**
     * Momentary Tone definitions
     */
    public static final int START_OF_MOMENTARY_TONE = TONE_CA_ACK_RCVD;
    /**
     * With inclusive ends the three ranges cover IDs 0-26 with no gap or overlap: momentary 0-11,
     * repeating 12-25, continuous 26 only. Moving a tone ID means checking these bounds.
     */
    public static final int END_OF_MOMENTARY_TONE = TONE_VN_RECORD;

    /**
     * Repeating Tone definitions
     */
    public static final int START_OF_REPEATING_TONE = TONE_CA_STYLE_1;
    public static final int END_OF_REPEATING_TONE = TONE_FD_RINGER;

    /**
     * Continuous Tone definitions
     */
    public static final int START_OF_CONTINUOUS_TONE = TONE_TALK_PROHIBIT;
    public static final int END_OF_CONTINUOUS_TONE = TONE_TALK_PROHIBIT;

    public static final int END_OF_PATH = 4;

    /**
     * Constant tone status indicating success
     */
    public static final int STATUS_TONE_PLAYING_SUCCESS = 0;

    /**
     * Dispatch technologies configurations
     */
    public static final int DISPATCH_OVER_NDM = 1;
    public static final int DISPATCH_OVER_QCHAT = 2;

    /* --------- Audio Dumper Constants ---------- */
    public static final int AUDIO_DUMP_MODE_NONE = 0;

    /* --------- Output Device Constants ---------- */
    public static final int DEVICE_OUT_EARPIECE = 0;
    public static final int DEVICE_OUT_SPEAKER = 1;
    public static final int DEVICE_OUT_WIRED_HEADSET = 2;
    public static final int DEVICE_OUT_BLUETOOTH_SCO = 3;
    public static final int DEVICE_OUT_BLUETOOTH_A2DP = 4;

    /**
     * Debug flag
     */
    private static final boolean DEBUG = false;

    /**
     * Logging TAG
     */
    private static final String TAG = MDTAudioSystem.class.getSimpleName();

    /**
     * Singleton pattern instance field
     */
    private static volatile MDTAudioSystem mInstance = null;

    /**
     * Singleton pattern for getting the MDTAudioSystem instance
     * 
     * @return The single instance of MDTAudioSystem created for the app
     */
    public static MDTAudioSystem getInstance() {
        /* double-checked locking on the volatile instance field */
        if (mInstance == null) {
            synchronized (MDTAudioSystem.class) {
                // Checked again under the lock because another thread may have created the
                // instance while this one waited. Without it two instances, and two native init()
                // calls, could occur.
                if (mInstance == null) {
                    mInstance = new MDTAudioSystem();
                }
            }
        }

        return (mInstance);
    }

    /*
     * Message type of incoming data received from the native layer.
     */
    private static final int IEXCHANGE_OB_DATA_RECEIVED = 9;

    /**
     * Map that keeps the tone name as the key and the TONE_ ID as the value
     */
    private Map<String, Integer> mToneNameIDMap;

    private final PtxHandler mPtxHandler;

    private int mDispatchTech;

    private OnToneStatusListener mOnToneStatusListener;

    /**
     * Listener notified about the status of a tone
     */
    public static interface OnToneStatusListener {
        /**
         * Callback that is fired when a tone has either finished playing or
         * playback failed.
         * 
         * @param event
         *            Event type: on completion OR on error
         * @param extra
         *            Extra parameter: in case of completion => TONE_INDEX, in
         *            case of
         *            error => ERROR_STATUS
         */
        public void onToneStatus(int event, int extra);

    }

    /**
     * Method used to perform the setup for the communication layer.
     */
    public void setup(int dispatchTech, Context context) {
        AudioSettings audioSettings = AudioSettings.getInstance();

        // The sampling rate is queried only for this log line.
        OLog.v(TAG, "Begin to setup MDTAudioSystem. setting sampling reate to "
                + audioSettings.querySystemSamplingRate());
        // Only the dispatch technology is kept. It decides whether setOnToneStatusListener
        // forwards the listener, so setup must run first or the listener is dropped without
        // notice.
        mDispatchTech = dispatchTech;
    }

    /**
     * @return The object used to communicate with the audio layers
     */
    private IAudioManager getAudioManager() {
        // The NDM manager is returned for every dispatch technology; mDispatchTech does not select
        // it.
        return NDMAudioManager.getInstance();
    }

    /**
     * Method used to notify the audio layer about a new state in the dispatch
     * communication
     * 
     * @param newState
     *            The new state
     * @return The result reported by the audio layer
     */
    public int setDispatchMode(int newState) {
        OLog.v(TAG, "setDispatchMode, mode = " + newState);
        // newState is one of the MODE_ constants and is passed on unchecked.
        return getAudioManager().setDispatchMode(newState);
    }

    /**
     * Method used to notify the audio layer about a change in the environment
     * 
     * @param newAudioEnv
     *            The new environment
     * @return The result reported by the audio layer
     */
    public int setAudioEnv(int newAudioEnv) {
        // AUDIO_ENV_LOW or AUDIO_ENV_HIGH, passed on unchecked.
        return getAudioManager().setAudioEnv(newAudioEnv);
    }

    /**
     * Method used to get the current environment audio configuration from the
     * audio layer
     * 
     * @return The current audio environment
     */
    public int getAudioEnv() {
        return getAudioManager().getAudioEnv();
    }

    /**
     * Method used to notify the audio layer to load and play a certain tone
     * 
     * @param toneId
     *            The tone id
     * @return The result reported by the audio layer
     */
    public int startTone(int toneId) {
        OLog.v(TAG, "Playing tone " + toneId);
        // toneId indexes TONE_NAME_ARRAY, 0 to TONE_TALK_PROHIBIT, and is not range-checked here.
        return getAudioManager().startTone(toneId);
    }

    /**
     * Method used to stop a tone
     */
    public int stopTone() {
        return getAudioManager().stopTone();
    }

    /**
     * Method used to start playing a ringback tone
     */
    public int startRingbackTone() {
        return getAudioManager().startRingbackTone();
    }

    public int stopRingbackTone() {
        return getAudioManager().stopRingbackTone();
    }

    /**
     * Method used to get a certain tone ID from a list of tone names
     * 
     * @param toneName
     *            The name of the tone
     * @return The ID of the tone
     */
    public int getToneIDForName(String toneName) {
        // Unboxing the map result throws NullPointerException for a name not in TONE_NAME_ARRAY,
        // including null.
        return mToneNameIDMap.get(toneName);
    }

    /**
     * Callback to set to be notified when a tone has finished playing
     * 
     * @param listener
     *            The listener
     */
    public void setOnToneStatusListener(OnToneStatusListener listener) {
        /* we only need the tones status listener if we're using QChat method. */
        if (DISPATCH_OVER_QCHAT == mDispatchTech) {
            // With any other technology, including before setup has run, the listener is ignored
            // and nothing reports it.
            getAudioManager().setOnToneStatusListener(listener);
        }
    }

    public void loadToneTuningData() {
        getAudioManager().loadToneTuningData();
    }

    public void loadEQValues() {
        getAudioManager().loadEQValues();
    }

    /**
     * Constructor
     */
    private MDTAudioSystem() {
        // init() runs before mPtxHandler exists, so a notifyiExMsgRcv call made during it would
        // fail on mPtxHandler.
        init();

        mToneNameIDMap = new HashMap<String, Integer>();

        mPtxHandler = new PtxHandler();
        /* initialize tones ID map with tone names as keys for quick access */
        for (int toneId = 0; toneId <= TONE_TALK_PROHIBIT; toneId++) {
            // Names must be unique; a duplicate keeps only the later ID.
            mToneNameIDMap.put(TONE_NAME_ARRAY[toneId], toneId);
        }
    }

    /**
     * Called by native code when a command message is received
     * 
     * @param command
     *            An integer indicating the type of command
     */
    private void notifyiExMsgRcv(int command, byte[] data) {
        OLog.v(TAG, "notifyiExMsgRcv: got command " + command);
        // Only data-received messages (9) are handled; any other command is logged and dropped.
        switch (command) {
            case IEXCHANGE_OB_DATA_RECEIVED:
                mPtxHandler.processIncomingData(data);
                break;
        }
    }

    public void audioQueueCreate(int sampleRate) {
        getAudioManager().audioQueueCreate(sampleRate);
    }

    public void audioQueueDestroy() {
        getAudioManager().audioQueueDestroy();
    }

    public void audioQueueStart() {
        getAudioManager().audioQueueStart();
    }

    public void audioQueueStop() {
        getAudioManager().audioQueueStop();
    }

    public void audioQueueWrite(short[] audioData, int size) {
        getAudioManager().audioQueueWrite(audioData, size);
    }

    public void audioRecordCreate(int audioSource, int sampleRate) {
        getAudioManager().audioRecordCreate(audioSource, sampleRate);
    }

    public void audioRecordDestroy() {
        getAudioManager().audioRecordDestroy();
    }

    public void audioRecordStart(int time) {
        getAudioManager().audioRecordStart(time);
    }

    public void audioRecordStop() {
        getAudioManager().audioRecordStop();
    }

    public boolean isHeadSetPlugged() {
        return getAudioManager().istHeadsetPlugged();
    }

    public boolean isMicAvailable() {
        return getAudioManager().isMicAvailable();
    }

    public void amrInit() {
        getAudioManager().amrInit();
    }

    public String getExtStoragePath() {
        String storagePath;
        storagePath = Environment.getExternalStorageDirectory().getAbsolutePath();
        OLog.v(TAG, "getExtStoragePath returns " + storagePath);
        return storagePath;
    }

    public String getIntStoragePath() {
        // Both storage paths come from the external storage directory, so this returns the same
        // value as getExtStoragePath.
        String intStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath();
        OLog.v(TAG, "getIntStoragePath returns " + intStoragePath);
        return intStoragePath;
    }

    /**
     * Returns the usable space in the internal storage path
     * 
     * @return the usable space in the storage path in bytes
     */
    @Deprecated
    public long getAvailableInternalStorageSpace() {
        // Stays 0 when no path is available, so 0 means either no space or no path.
        long availableInternalStorageFreeSpace = 0;
        String storagePath = getIntStoragePath();

        if (null != storagePath) {
            // Counts only bytes this app may use, and gives 0 for a path that names no partition.
            availableInternalStorageFreeSpace = new File(storagePath).getUsableSpace();
        }
        OLog.v(TAG,
                "availableInternalStorageFreeSpace():" + availableInternalStorageFreeSpace);
        return availableInternalStorageFreeSpace;
    }

    public void showAlertDialog(int dialogType) {
        // The dialog type is passed under the key extra_dialog_type.
        getAudioManager().showDialog("extra_dialog_type", dialogType);

    }

    public void showErrorMessage(int errorType) {
        // Stopping runs on a new thread, so this returns before playback has stopped; each call
        // starts another thread.
        Thread thread = new Thread() {
            @Override
            public void run() {
                VoiceNotePlayer.getInstance().stop();
            }
        };

        thread.start();
    }

    public void clearAudioMode() {
        getAudioManager().clearAudioMode();
    }

    /**
     * Callers pass 1 to enable and 2 to disable the data exchange, and treat 0 as success.
     */
    public native int iExSendCommand(int command);

    /**
     * PTXMyInfoSender sends one 18-byte segment per call, between the enable and disable commands.
     */
    public native int iExSendData(byte[] data);

    public native int recordedDataReady(short[] buf, int size);

    public native void startAudioDump(int mode);

    public native void setAudioDumpModeNative(int mode);

    public native void setAudioDumpDir(String dirPath, String filePrefix);

    public native void freeAudioDumpDir();

    public native int waitJitterPacketsOut();

    public native void setAudioBoost(int multiplierIndex);

    public native void setAutoTuningPath(String basePath, String siteId);

    public native void setAutoTuningEnabled(boolean enabled);

    public native int getInitialRxSlot();

    public native int getInitialTxSlot();

    public native int getActiveVocoder();

    private native void init();

}
