/*
 * Manages PTT audio on top of the platform AudioManager through one shared instance. It tracks the
 * dispatch state (hang time, listen, talk, idle, full duplex, FD ringback, FD ringing) and routes
 * output between handset, loudspeaker, wired headset and Bluetooth SCO. It also owns the playback
 * queue, recorder, tone player, ringback generator and vibrator. Callers change state through
 * setDispatchMode and setAudioEnv; while a tone plays, listen, talk and in-call environment
 * changes are parked and replayed from onToneComplete. updateSpeaker runs after nearly every state
 * change and after every broadcast the internal receiver gets, so routing always follows the
 * latest flags. The PTT volume level is kept in default preferences, and levels above the
 * voice-call stream maximum count as audio boost steps.
 */
package com.motorola.ptt.frameworks.audio;

import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Bundle;
import android.os.StatFs;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.motorola.ptt.DialogActivity;
import com.motorola.ptt.MainApp;
import com.motorola.ptt.PttTonePlayer;
import com.motorola.ptt.R;
import com.motorola.ptt.callmanager.PttHeadphoneStateManager;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmClient;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmRil;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.media.MediaUtils;
import com.motorola.ptt.util.DeviceProfile;
import com.motorola.ptt.util.PttUtils;
import com.motorola.ptt.vn.VoiceNotePlayer;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Objects;

/**
 * Also registers itself as the tone status listener of its own TonePlayer, so tone completion
 * flows into onToneStatus and then onToneComplete.
 */
public class NDMAudioManager implements IAudioManager,
        MDTAudioSystem.OnToneStatusListener {
    /* Local definitions. */
    static private final String TAG = "NDMAudioManager";

    /* Define the maximal steps of Audio boost feature for PTT playback stream. */
    public static final int AUDIO_BOOST_STEPS = 3;

    /* Define the gain controlled by increasing or decreasing on step of Audio
     * Boost. The unit is dB.
     */
    private static final int AUDIO_BOOST_STEP_GAIN = 3;

    /** Sleep time in ms between audio mode polls. */
    private static final int AUDIO_POLL_SLEEP_TIMER = 250;

    /**
     * This string is used as the preference key that holds the persisted PTT volume level, not as
     * a file name.
     */
    private static final String FILE_NDM_APPS_VOLUME_STORE = "preference_ptt_volume";

    /**
     * Set by the constructor itself and lazily by getInstance, so every caller shares one set of
     * routing, volume and dispatch flags.
     */
    private static NDMAudioManager sInstance;

    // Ringback Tone variables
    private boolean mIsRingbackTonePlaying = false;
    /**
     * Created fresh on each startRingbackTone call and released in stopRingbackTone only when
     * mIsRingbackTonePlaying is true.
     */
    private ToneGenerator mRingbackToneGenerator;

    /**
     * Created once by checkConfigurationUpdate and passed to the update client on every later
     * call.
     */
    private ConfigurationUpdateClient.ResultListener mResultListener = null;

    /** Listener associated to tone playing status. */
    private MDTAudioSystem.OnToneStatusListener
            mOnToneStatusListener = null;

    /** Stores information about headset plugging state. */
    private boolean mIsHeadsetPlugged = false;

    /** Create a constant for length of time to pause between vibrate. */
    private static final int PAUSE_LENGTH = 1200;

    /**
     * Replaced by a new thread on every startVibrator call; stopVibrator only drops the reference
     * and relies on Vibrator.cancel to end the pattern.
     */
    VibratorThread mVibratorThread = null;
    /**
     * Stays null until the first startVibrator call, which is why callers check it before calling
     * stopVibrator.
     */
    Vibrator mVibrator = null;

    /* Modes for vibration playing */
    private static final int TONE_ONLY = 0;
    /**
     * These values are the results of getVibeMode and the cases startTone switches on; TONE_ONLY
     * is 0, the default when no ringer case matches.
     */
    private static final int VIBE_ONLY = 1;
    private static final int VIBE_AND_TONE = 2;
    private static final int SILENCE = 3;

    /** Vibration control variables. */
    // Long vibrate pattern. 0 = start vibrating at time 0 - anchor vibrator.
    static private final long[] mVibePatternLong = { 0, 500, 1500, 500, 1500 };
    // Short vibrate pattern. 0 = start vibrating at time 0 - anchor vibrator.
    static private final long[] mVibePatternShort = { 0, 500, 2000 };

    /**
     * Handed to Vibrator.vibrate, where entries alternate off and on durations in ms: the short
     * pattern waits 0, vibrates 500, then pauses 2000.
     */
    private long[] mCurrentVibePattern = mVibePatternShort;
    /**
     * Repeat index for Vibrator.vibrate: 0 loops the pattern from its start until cancel, -1 plays
     * it once; startTone uses 0 only for tone 25.
     */
    private int mVibRepeat;
    /**
     * Set on a transient focus loss while a cellular call rings outside full duplex, so the next
     * focus gain restores the speaker from the audio environment instead of recomputing the route.
     */
    private boolean mPausedByRinging = false;

    /**
     * True only when hang time switched the device into communication mode itself; isMicAvailable
     * and the idle handler rely on it.
     */
    private boolean talkAllowed = false;
    /**
     * Marks that communication mode may still need reverting; clearAudioMode acts only while it is
     * true.
     */
    private boolean mClearAudioMode = false;

    /** Auto tuning mode ("rec" or "play") and file name. */
    private String tuning_mode = null;
    /**
     * Kept between auto-tuning broadcasts, so a request without FILE_NAME and without a usable
     * MODE reuses the previous name.
     */
    private String file_name = null;

    /**
     * Updated from the stream's real mute state on newer platforms, so it can stay false when Do
     * Not Disturb blocks the mute.
     */
    public boolean isRingerMuted = false;

    /** Stores bluetooth headset status (0: Unconnected, 1: Connected). */
    private int mBluetoothHeadsetStatus = 0;

    /** Stores previous PTT audio environment status (0: Normal, 1: Loudspeaker). */
    private int mPreviousEnvMode = 0;
    /**
     * Bluetooth preference saved at FD ringback; handleDispatchIdle restores BT as wanted when
     * either this or the current preference is true.
     */
    private boolean mPreviousUserWantBTOn = true;

    /** PTT audio path status (None/Loudspeaker/Bluetooth/Headset). */
    private final int FORCE_ROUTE_NONE = 0;
    /**
     * Route codes stored in mCurVoiceSpkStatus; updateSpeaker acts only when a newly computed code
     * differs from the stored one.
     */
    private final int FORCE_ROUTE_SPEAKER = 1;
    private final int FORCE_ROUTE_SCO = 2;
    private final int FORCE_ROUTE_WIRED_HEADSET = 3;

    /** Stores current PTT audio speaker path status (None/Loudspeaker/Bluetooth/Headset). */
    private int mCurVoiceSpkStatus = FORCE_ROUTE_NONE;

    /**
     * Combined user and system wish to route over Bluetooth; a Bluetooth broadcast resets it to
     * true only if Bluetooth is enabled and a headset is connected.
     */
    private boolean mUserWantBTOn = true;

    /** Stores the buffer size of PTT audio queue. */
    private int mAudioTrackBufferSizeMsec = 0;

    /**
     * Taken from NdmRil when the instance is built; volume, speakerphone state and microphone
     * muting are mirrored to the native side through it.
     */
    private final NdmClient mNdmClient = NdmRil.mNdmClient;
    /**
     * Set only by the internal-storage branch of cleanUpAudioDumpDirectory and media-scanned when
     * the call returns to idle.
     */
    private String currentDumpDir = null;

    /**
     * Caps how many dump files one idle transition sends to the media scanner; recurDumpCnt counts
     * toward it and is reset afterwards.
     */
    private final int MAX_RECUR_DUMP_FILES = 110;
    private int recurDumpCnt = 0;

    /**
     * Marks that a full-duplex call changed the audio environment, so handleDispatchIdle restores
     * environment, Bluetooth preference and focus.
     */
    private boolean isFDCall = false;
    /**
     * True when FD ringback or ringing started while another dispatch state was active; the
     * loudspeaker is then not toggled off for the call.
     */
    private boolean mIsUpgradeFDCall = false;
    /**
     * Set by startRingbackTone when it switched to communication mode, so hang time or idle switch
     * the mode back.
     */
    private boolean audioModeChange = false;

    /** Stores current boost level for PTT playback stream. */
    private int mAudioBoostSteps = 0;

    /**
     * Focus changes come from the platform; only a gain and a transient loss change state, the
     * other losses are only logged.
     */
    final AudioManager.OnAudioFocusChangeListener mAudioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
            case (AudioManager.AUDIOFOCUS_GAIN): {
                OLog.v(TAG, "received AUDIOFOCUS_GAIN");
                // After a ringing pause the speaker follows the audio environment directly (1
                // means loudspeaker), skipping the route change check in updateSpeaker.
                if (mPausedByRinging) {
                    mAudioManager.setSpeakerphoneOn(getAudioEnv() == 1);
                    mPausedByRinging = false;
                } else {
                    updateSpeaker();
                }
                break;
            }
            case (AudioManager.AUDIOFOCUS_LOSS): {
                OLog.v(TAG, "Received AUDIOFOCUS_LOSS");
                break;
                }
            case (AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK): {
                OLog.v(TAG, "Received AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                break;
                }
             // The pause flag is set only when the cellular state is ringing and the manager is
             // not in full duplex (mode 4).
             case (AudioManager.AUDIOFOCUS_LOSS_TRANSIENT): {
                OLog.v(TAG, "Received AUDIOFOCUS_LOSS_TRANSIENT");
                // Pause for incoming cellular phone calls.
                if (MainApp.getInstance().mAudioModeManager.getUMTSCallState() ==
                        TelephonyManager.CALL_STATE_RINGING && mDispatchMode != 4) {
                    mPausedByRinging = true;
                }
                break;
                }
            default: {
                OLog.e(TAG, "Unknown audio focus change code");
            }
        }
        }
     };

    /**
     * Contructor
     */
    private NDMAudioManager(Context context) {
        // Dispatch mode is static and starts at 3 (idle), so updateSpeaker and the log strings see
        // idle until setDispatchMode is called.
        mDispatchMode = 3;
        /** TonePlayer used to play PTT tones. */
        mTonePlayer = new TonePlayer(context, this);

        OLog.v(TAG, "Start get system audiomananger...");
        mContext = context;
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mTonePlayer.setOnToneStatusListener(this);
        // Create Intent Filters and register them
        IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        // Custom actions let test tools trigger tones, speaker toggling and auto tuning; each of
        // them is ignored unless the auto-tuning preference is true.
        filter.addAction("com.motorola.ptt.framework.audio.INTENT_PLAY_TONES");
        filter.addAction("com.motorola.ptt.framework.audio.INTENT_SET_VOICE_VOLUME");
        filter.addAction("com.motorola.ptt.framework.audio.INTENT_TOGGLE_SPEAKER");
        filter.addAction("com.motorola.ptt.framework.audio.INTENT_ENABLE_AUTO_TUNING");
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction("com.motorola.ptt.ACTION_REFRESH_TUNING_VALUES");
        // Every intent, even one with no action or no matching branch, ends in updateSpeaker and a
        // reload of AudioSettings.
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                Bundle extras = intent.getExtras();
                if (null != action) {
                    OLog.v(TAG, "onReceive(): action = " + action);
                    if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
                        {
                            // A missing state extra counts as unplugged; only state 1 means
                            // plugged.
                            int state = intent.getIntExtra("state", 0);
                            mIsHeadsetPlugged = (state == 1);
                        }
                        OLog.v(TAG, "Headset " +
                                (mIsHeadsetPlugged ? "Plugged!" : "Unplugged!"));
                        MainApp.getInstance().mAudioModeManager.updateAudioModeChange();
                        PttHeadphoneStateManager.INSTANCE.updateHeadphoneState(mIsHeadsetPlugged ?
                                PttHeadphoneStateManager.PttHeadphoneState.PLUGGED
                                : PttHeadphoneStateManager.PttHeadphoneState.UNPLUGGED);
                    } else if (action.equals(BluetoothManager.ACTION_BLUETOOTH_STATUS_CHANGED) |
                            action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                        // Bluetooth status 1 means a headset is connected; a missing extra reads
                        // as 0, so an adapter state change without it reads as disconnected.
                        mBluetoothHeadsetStatus = intent.getIntExtra(BluetoothManager.BLUETOOTH_STATUS_EXTRA, 0);
                        // The user preference is reset here: any Bluetooth event turns BT routing
                        // on again when Bluetooth is not disabled by configuration and a headset
                        // is connected.
                        mUserWantBTOn = !isBluetoothDisabled() && mBluetoothHeadsetStatus == 1;
                        MainApp.getInstance().mAudioModeManager.updateAudioModeChange();
                        OLog.v(TAG, "mBluetoothHeadsetStatus = " + mBluetoothHeadsetStatus);
                    } else if (action.equals("com.motorola.ptt.framework.audio.INTENT_PLAY_TONES")) {
                        // The constructor resets this preference to false, so these test hooks
                        // stay inert until it is enabled again after start.
                        boolean enableAutoTuning = mSharedPreferences.getBoolean(
                                "preference_audio_auto_tuning_enabled", false);
                        if (enableAutoTuning) {
                            if (extras != null) {
                                if (extras.containsKey("TONE_NAME")) {
                                    String toneName = Objects.requireNonNull(extras.getString("TONE_NAME")).toUpperCase();
                                    // TONE_NAME is uppercased first, so "all" or "All" also starts
                                    // a ToneTuningThread.
                                    if (toneName.equals("ALL")) {
                                        ToneTuningThread mToneTuner = new ToneTuningThread();
                                        mToneTuner.start();
                                    } else {
                                        // The tone id is the index of the name in
                                        // MDTAudioSystem.TONE_NAME_ARRAY; -1 means no entry
                                        // matched and shows a dialog instead.
                                        int mRingTone = Arrays.asList(MDTAudioSystem.TONE_NAME_ARRAY).indexOf(toneName);
                                        if (mRingTone == -1) {
                                            OLog.v(TAG, "tone name does not exist. ");
                                            showDialog("extra_dialog_type",
                                                    DialogActivity.DialogType.FILE_NAME_NOT_EXIST.ordinal());
                                        } else {
                                            PttTonePlayer.startTone(mRingTone);
                                        }
                                    }
                                }
                            } else {
                                OLog.v(TAG, "adb command must have at least an extra named TONE_NAME.");
                            }
                        }
                    } else if (action.equals("com.motorola.ptt.framework.audio.INTENT_TOGGLE_SPEAKER")) {
                        boolean enableAutoTuning = mSharedPreferences.getBoolean(
                                "preference_audio_auto_tuning_enabled", false);
                        if (enableAutoTuning) {
                            MainApp.getInstance().mAudioModeManager.toggleAudioMode();
                        }
                    } else if (action.equals("com.motorola.ptt.framework.audio.INTENT_ENABLE_AUTO_TUNING")) {
                        boolean enableAutoTuning = mSharedPreferences.getBoolean(
                                "preference_audio_auto_tuning_enabled", false);
                        if (enableAutoTuning) {
                            // Auto tuning is switched only when ENABLE_AUTO_TUNING is present;
                            // without it the path and name are left untouched.
                            boolean enableAutoTuningTest = false;
                            String path = "/auto_tuning";
                            if (extras != null) {
                                if (extras.containsKey("ENABLE_AUTO_TUNING")) {
                                    enableAutoTuningTest = extras.getBoolean("ENABLE_AUTO_TUNING");
                                    MDTAudioSystem.getInstance().setAutoTuningEnabled(enableAutoTuningTest);
                                }
                                // With the default path, a request with MODE "rec" and no
                                // FILE_NAME or DIR_NAME ends as path "/auto_tuning" and name
                                // "outgoing_call".
                                if (enableAutoTuningTest) {
                                    if (extras.containsKey("MODE"))
                                        tuning_mode = extras.getString("MODE");
                                    if (extras.containsKey("DIR_NAME")) {
                                        // A relative DIR_NAME gets a leading slash, so "tuning"
                                        // becomes "/tuning".
                                        path = extras.getString("DIR_NAME");
                                        // enforce the path to be the absolute one
                                        if (path != null && !path.substring(0,1).equals("/"))
                                            path = "/" + path;
                                    }
                                    // An explicit FILE_NAME wins; otherwise the name is derived
                                    // from MODE, and an unknown or missing MODE only logs an
                                    // error.
                                    if (extras.containsKey("FILE_NAME"))
                                        file_name = extras.getString("FILE_NAME");
                                    else {
                                        if (tuning_mode != null) {
                                            if (tuning_mode.equalsIgnoreCase("rec"))
                                                file_name = "outgoing_call";
                                            else if (tuning_mode.equalsIgnoreCase("play"))
                                                file_name = "incoming_call";
                                            else
                                                OLog.e(TAG, "typo of MODE option: " +
                                                        tuning_mode + ", should be \"rec\" or \"play\"");
                                        } else {
                                            OLog.e(TAG, "MODE input is missing. This is a must-have option.");
                                        }
                                    }
                                    // Called even when MODE was invalid, in which case file_name
                                    // may be null or left from an earlier request.
                                    MDTAudioSystem.getInstance().setAutoTuningPath(path, file_name);
                                }
                            }
                        }
                    } else if ("com.motorola.ptt.ACTION_REFRESH_TUNING_VALUES".equals(action)) {
                        // Reloads tone tuning and EQ values from their stored data without going
                        // through the server update path.
                        boolean enableAutoTuning = mSharedPreferences.getBoolean(
                                "preference_audio_auto_tuning_enabled", false);
                        if (enableAutoTuning) {
                            PttTonePlayer.loadToneTuningData();
                            PttTonePlayer.loadEQValues();
                        }
                    }
                }
                // Runs for every received intent so routing follows the new headset, Bluetooth or
                // tuning state at once.
                updateSpeaker();
                AudioSettings.getInstance().loadSettingsFromFile();
            }
        };
        // The same receiver serves system broadcasts here and the in-app Bluetooth status
        // broadcast below, so both feed the branch that handles Bluetooth.
        mContext.registerReceiver(receiver, filter);
        // ACTION_BLUETOOTH_STATUS_CHANGED is sent through LocalBroadcastManager, so it needs this
        // separate local registration.
        IntentFilter btFilter = new IntentFilter(BluetoothManager.ACTION_BLUETOOTH_STATUS_CHANGED);
        LocalBroadcastManager.getInstance(mContext).registerReceiver(receiver, btFilter);

        /** Stores PTT tone playing status. */
        mIsTonePlaying = false;
        /** Stores PTT session ongoing status. */
        mIsPttStarted = false;

        /** Stores the current playing type. */
        mOngoingTone = -1;
        /** Stores pending dispatch mode. */
        mPendingDispatchMode = -1;
        /** Stores pending Audio Env mode. */
        mPendingAudioEnv = -1;

        // audio queue
        mAudioQueue = null;
        // Queue and recorder start empty; they are created on demand by audioQueueCreate,
        // audioQueueWrite and audioRecordCreate.
        mAudioRecorder = null;

        // The EQ data object also answers the Bluetooth and boost configuration questions used by
        // isBluetoothDisabled and isVolBoostDisabled.
        mAudioEqData = new AudioEqCoeffsData(mContext);

        /* Init the volume according the max volume of voice call stream.
         * Usually, PTT volume should be lower than voice call stream.
         */
        int maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL) - 2;
        // A first start stores the default level, two below the voice-call maximum: with a maximum
        // of 7 the stored level is 5.
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        if (!mSharedPreferences.contains(FILE_NDM_APPS_VOLUME_STORE)) {
            editor.putInt(FILE_NDM_APPS_VOLUME_STORE, maxVolume);
            editor.apply();
        }
        int volume = mSharedPreferences.getInt(FILE_NDM_APPS_VOLUME_STORE, maxVolume);
        // applyNd false only stores the level and pushes it natively; the voice-call stream is not
        // touched at startup.
        setCurrentVolumeLevel(volume, false);
        mAudioDumpMode = 0;
        // Repeats the native push already done in setCurrentVolumeLevel, using the same stored
        // value.
        mNdmClient.setNativeVolume(mCurrentVolumeLevel);
        // Both test preferences are forced off on every construction, so tuning and automatic FD
        // calls never survive a restart.
        editor.putBoolean("preference_audio_auto_tuning_enabled", false);
        editor.putBoolean("preference_auto_fd_call_enabled", false);
        editor.apply();
        // Assigned before the Bluetooth manager is built, so getInstance already returns this
        // object during the remaining setup.
        sInstance = this;
        // Instantiate bluetooth manager
        mBluetoothManager = BluetoothManager.getInstance(mContext);
        // Seeds the headset status so routing is right before the first Bluetooth broadcast
        // arrives.
        mBluetoothHeadsetStatus = mBluetoothManager.isBluetoothHeasetConnected() ? 1 : 0;
        // Gives the native client the app's private files directory as its working path.
        mNdmClient.setNativeAppPath(mContext.getFilesDir().toString());
    }

    /** Routes the PTT audio to the proper output path.
     */
    public void updateSpeaker() {
        // Check and set Speaker
        OLog.v(TAG, "Tone" + (mIsTonePlaying ? " is" : " Not") + " Playing, "
                + (mDispatchMode != 3 ? " Is" : " Not")
                + " In Dispatch calling.");
        // A cellular call that is off hook blocks every routing change below, so stored route
        // state stays as it was until a later call.
        final int cellularCallState = MainApp.getInstance().mAudioModeManager.getUMTSCallState();

        // Routing to handset is the starting point, kept when no branch below picks another route.
        int speakerRoute = FORCE_ROUTE_NONE;
        // Idle without any tone or ringback only releases a forced route; the route logic below
        // needs a tone, ringback or active dispatch state.
        if (!mIsRingbackTonePlaying && !mIsTonePlaying && mDispatchMode == 3) {
            // While a voice or communication call owns the audio mode, the speaker and SCO state
            // are left alone.
            if (mAudioManager.getMode() != AudioManager.MODE_IN_CALL && mAudioManager.getMode() != AudioManager.MODE_IN_COMMUNICATION) {
                OLog.v(TAG, "Setting Speaker when not in voice call, speaker route = " + speakerRoute);
                // Speaker and SCO are switched off only if this manager had forced a route; a
                // fresh manager with route NONE leaves them as found.
                if (mCurVoiceSpkStatus != FORCE_ROUTE_NONE && cellularCallState != TelephonyManager.CALL_STATE_OFFHOOK) {
                    mAudioManager.setSpeakerphoneOn(false);
                    mAudioManager.setBluetoothScoOn(false);
                }
                // Reset even when the cellular call blocked the switch-off, so the next forced
                // route is always applied anew.
                mCurVoiceSpkStatus = FORCE_ROUTE_NONE;
            }
        } else {
            // Check headset event FIRST.
            if (mIsHeadsetPlugged) {
                // Priority is wired headset, then Bluetooth (connected and wanted), then
                // loudspeaker if the environment is 1; a plugged headset wins even with Bluetooth
                // connected.
                speakerRoute = FORCE_ROUTE_WIRED_HEADSET;
            } else if (mBluetoothHeadsetStatus == 1 && mUserWantBTOn) {
                speakerRoute = FORCE_ROUTE_SCO;
            } else {
                // Then check for Audio Env status.
                speakerRoute = (mAudioEnvMode == 1) ?
                        FORCE_ROUTE_SPEAKER : FORCE_ROUTE_NONE;
                // Tones 5 and 6 force the loudspeaker whenever no headset or Bluetooth is in use,
                // even in normal environment.
                if (mOngoingTone == 6 || mOngoingTone == 5) {
                    speakerRoute = FORCE_ROUTE_SPEAKER;
                }
            }
            OLog.v(TAG, "Setting Speaker during tone playing or active omega call. SpeakerRoute = " + speakerRoute);
            OLog.v(TAG,  "    previous speaker option = " + mCurVoiceSpkStatus);
            // Nothing is done when the route is unchanged, so repeated calls are cheap and don't
            // toggle hardware.
            if (mCurVoiceSpkStatus != speakerRoute && cellularCallState != TelephonyManager.CALL_STATE_OFFHOOK) {
                switch (speakerRoute) {
                // Unknown codes fall through to the handset case, which also serves the wired
                // headset: SCO and speaker off lets the platform pick the plugged headset.
                default:
                case FORCE_ROUTE_NONE:
                case FORCE_ROUTE_WIRED_HEADSET:
                    mBluetoothManager.disconnectAudio();
                    mAudioManager.setBluetoothScoOn(false);
                    mAudioManager.setSpeakerphoneOn(false);
                    if (mDispatchMode == 4) {
                        mNdmClient.FDSetSpeakerphoneState(false);
                    }
                    // The short sleeps after each switch give the platform time to apply the route
                    // before tones or voice start.
                    SystemClock.sleep(100);
                    break;
                case FORCE_ROUTE_SCO:
                    /*
                     * It may take some time for the BT audio to get ready,
                     * overlapping BT and Cellular audio could happen if telecom
                     * cues are played too soon. Adding 50ms delay before it may
                     * be needed
                     */
                    mAudioManager.setSpeakerphoneOn(false);
                    // In full duplex (mode 4) the native side is told of the speakerphone state as
                    // well, since it handles that call's audio.
                    if (mDispatchMode == 4) {
                        mNdmClient.FDSetSpeakerphoneState(false);
                    }
                    OLog.w(TAG, "Sleep 50 ms before Setting sco on.");
                    // Speaker goes off first and SCO on 50 ms later, then the Bluetooth manager
                    // starts the SCO audio link.
                    SystemClock.sleep(50);
                    mAudioManager.setBluetoothScoOn(true);
                    //start voice over SCO
                    mBluetoothManager.connectAudio();
                    break;
                case FORCE_ROUTE_SPEAKER:
                    // Leaving SCO for the loudspeaker waits a full second before turning the
                    // speaker on.
                    if (mCurVoiceSpkStatus == FORCE_ROUTE_SCO) {
                        SystemClock.sleep(1000);
                    }
                    mAudioManager.setSpeakerphoneOn(true);
                    if (mDispatchMode == 4) {
                        mNdmClient.FDSetSpeakerphoneState(true);
                    }
                    SystemClock.sleep(100);
                    break;
                }
                // Stored only after the switch, so a route blocked by an off-hook cellular call is
                // tried again on the next call.
                mCurVoiceSpkStatus = speakerRoute;
                // Full duplex, FD ringing and FD ringback skip this; handleFullDuplex sets the
                // voice-call volume from its own preference.
                if (mDispatchMode != 4 &&
                        mDispatchMode != 6 &&
                        mDispatchMode != 5) {
                    applyVolume(getCurrentVolumeLevel());
                }
            }
        }
        // The EQ is told of the active accessory on every call, whether or not the route changed.
        if (mAudioEqData != null) mAudioEqData.updateActiveAudioAccessory(getActivePath());
    }

    /**
     * Lazily builds the instance from the application context; the constructor also assigns
     * sInstance.
     */
    public static NDMAudioManager getInstance() {
        if (sInstance == null) {
            sInstance = new NDMAudioManager(MainApp.getInstance().getApplicationContext());
        }
        return sInstance;
    }

    /**
     * Returns -1 only for an unknown mode. A refused transition (for example listen while not in
     * hang time) still returns 0, and the handler only logs an error.
     */
    @Override
    public int setDispatchMode(int mode) {
        switch (mode) {
        case 0:
            OLog.v(TAG, "AM-DISPATCH-HangTime-I-1");
            break;
        case 1:
            OLog.v(TAG, "AM-DISPATCH-Listen-I-1");
            break;
        case 2:
            OLog.v(TAG, "AM-DISPATCH-Talk-I-1");
            break;
        case 3:
            OLog.v(TAG, "AM-DISPATCH-Idle-I-1");
            break;
        case 4:
            OLog.v(TAG, "AM-FULL-DUPLEX-I-1");
            break;
        case 5:
            OLog.v(TAG, "AM-FD-RINGBACK-I-1");
            break;
        case 6:
            OLog.v(TAG, "AM-FD-RINGING-I-1");
            break;
        default:
            OLog.w(TAG, "Illegal value: setDispatchMode: " + mode);
            return -1;
        }

        // Listen and talk wait until the ongoing tone has completed
        if (mIsTonePlaying && (mode == 1
                || mode == 2)) {
            // Listen and talk wait for the tone to end; onToneComplete replays the stored mode.
            // The newest request overwrites an older pending one.
            mPendingDispatchMode = mode;
            OLog.v(TAG, "setDispatchMode() pending, mode=" + mode);
            return 0;
        }

        // Any other mode clears a parked listen or talk, so it won't be replayed after a later
        // tone.
        mPendingDispatchMode = -1;
        // Each handler checks the previous mode itself and sets mDispatchMode only on a valid
        // transition.
        switch (mode) {
        case 0:
            handleDispatchHangtime();
            break;
        case 1:
            handleDispatchListen();
            break;
        case 2:
            handleDispatchTalk();
            break;
        case 3:
            handleDispatchIdle();
            break;
        case 4:
            handleFullDuplex();
            break;
        case 5:
            handleFDRingback();
            break;
        case 6:
            handleFDRinging();
            break;
        }

        switch (mode) {
        case 0:
            OLog.v(TAG, "AM-DISPATCH-HangTime-O-1");
            break;
        case 1:
            OLog.v(TAG, "AM-DISPATCH-Listen-O-1");
            break;
        case 2:
            OLog.v(TAG, "AM-DISPATCH-Talk-O-1");
            break;
        case 3:
            OLog.v(TAG, "AM-DISPATCH-Idle-O-1");
            break;
        case 4:
            OLog.v(TAG, "AM-FULL-DUPLEX-O-1");
            break;
        case 5:
            OLog.v(TAG, "AM-FD-RINGBACK-O-1");
            break;
        case 6:
            OLog.v(TAG, "AM-FD-RINGING-O-1");
            break;
        }
        return 0;
    }

    @Override
    public int setAudioEnv(int envMode) {
        OLog.v(TAG, "enter setAudioEnv() with envMode = " + envMode);
        if (mIsTonePlaying) {
            // in call tones
            if (mOngoingTone >= 0 && mOngoingTone <= 11) {
                // Only in-call tones (ids 0 to 11) defer the change; the value is stored
                // unchecked, but onToneComplete replays only 0 or 1.
                mPendingAudioEnv = envMode;
                return 0;
            }
        }
        // Values other than 0 (normal) and 1 (loudspeaker) are rejected with -1 and change
        // nothing.
        if (envMode == 0 || envMode == 1) {
            mAudioEnvMode = envMode;
            updateSpeaker();
        } else {
            OLog.e(TAG, "Invalid envMode: " + envMode);
            return -1;
        }

        return 0;
    }

    @Override
    public int getAudioEnv() {
        return mAudioEnvMode;
    }

    /**
     * Maps the platform ringer mode and preferences to TONE_ONLY, VIBE_ONLY, VIBE_AND_TONE or
     * SILENCE; any other ringer mode gives TONE_ONLY.
     */
    public int getVibeMode() {
        int audioVibeMode = 0;
        switch (mAudioManager.getRingerMode()) {
        // Normal ringer: the app's vibrate-on-call preference comes first, then the system
        // vibrate-when-ringing setting; if neither is set, the result is TONE_ONLY.
        case AudioManager.RINGER_MODE_NORMAL: {
            if (mSharedPreferences.getBoolean("preferences_vibrate_on_call", false)) {
                audioVibeMode = VIBE_AND_TONE;
            } else {
                // A missing system setting throws, is logged, and leaves TONE_ONLY.
                try {
                    if (Settings.System.getInt(mContext.getContentResolver(),
                            "vibrate_when_ringing") == 1) {
                            audioVibeMode = VIBE_AND_TONE;
                    }
                } catch (Settings.SettingNotFoundException e) {
                    OLog.e(TAG, "Setting not Found", e);
                }
            }
            break;
        }
        // Vibrate ringer still plays tones as well when the ring stream volume is above zero.
        case AudioManager.RINGER_MODE_VIBRATE: {
            audioVibeMode = VIBE_ONLY;
            if (mAudioManager.getStreamVolume(AudioManager.STREAM_RING) > 0) {
                audioVibeMode = VIBE_AND_TONE;
            }
        }
        break;
            case AudioManager.RINGER_MODE_SILENT:
                audioVibeMode = SILENCE;
                break;
        }
        return audioVibeMode;
    }

    /**
     * Returns the playTone result where a tone is played, otherwise 0; a tone that only vibrates
     * or is silenced also returns 0.
     */
    @Override
    public int startTone(int tone) {
        OLog.v(TAG, "startTone, tone = " + tone);
        // Any tone except 11 stops the voice note player first.
        if (tone != 11) {
            //stop ringer when media will start
            VoiceNotePlayer.getInstance().stop();
        }
        int ret = 0;
        // Vibrate patterns: long for ids 12 to 25 and above 26, short for 5 and 6; tone 25 loops
        // its pattern until stopVibrator.
        int mAudioVibeMode = getVibeMode();
        switch(mAudioVibeMode) {
        case VIBE_AND_TONE:
            // Example: tone 25 with VIBE_AND_TONE sets repeat 0, uses the long pattern, and plays
            // the tone as a notification.
            mVibRepeat = (tone == 25 ? 0 : -1);
            if ((tone >= 12 && tone <= 25) || (tone > 26)) {
                mCurrentVibePattern = mVibePatternLong;
                startVibrator();
            } else if (tone == 5 || tone == 6) {
                mCurrentVibePattern = mVibePatternShort;
                startVibrator();
            }
            // In VIBE_AND_TONE the tone is always played, so an id above 26 vibrates and then gets
            // -1 from playTone.
            ret = playTone(tone);
            break;
        case VIBE_ONLY:
            mVibRepeat = (tone == 25 ? 0 : -1);
            if ((tone >= 12 && tone <= 25) || (tone > 26)) {
                mCurrentVibePattern = mVibePatternLong;
                startVibrator();
            } else if (tone == 5 || tone == 6) {
                mCurrentVibePattern = mVibePatternShort;
                startVibrator();
            } else {
                // In VIBE_ONLY, ids without a pattern, such as 0 to 4, 7 to 11 and 26, still
                // sound.
                ret = playTone(tone);
            }
            break;
        case TONE_ONLY:
            ret = playTone(tone);
            break;
        case SILENCE:
            // Silent ringer plays only in-call tones other than 5 and 6 and the ids 25 and 26; all
            // other ids make no sound and return 0.
            if ((tone >= 0 && tone < 5) || (tone > 6 && tone <= 11) ||
                    (tone == 25 || tone == 26)) {
                ret = playTone(tone);
            }
            break;
        default:
            OLog.e(TAG, "invalid vibe mode");
        }
        return ret;
    }

    /**
     * Classifies the id: 0 to 11 audible, 12 to 25 notification, 26 continuous; anything else
     * returns -1 without touching state.
     */
    public int playTone(int tone) {
        // 0: audible tone, 1: notification, 2: continuous
        int type;
        if (tone >= 0 &&
                tone <= 11) {
            type = 0;
        } else if (tone >= 12 &&
                tone <= 25) {
            type = 1;
        } else if (tone == 26) {
            type = 2;
        } else {
            OLog.e(TAG, "Unsupport tone playing! id = " + tone);
            return -1;
        }

        if (mTonePlayer == null) {
            OLog.e(TAG, "TonePlayer is null!");
            return -1;
        }

        OLog.v(TAG, "calling TonePlayer to play tone " + tone);
        // The playing flag and mOngoingTone are set before updateSpeaker, so routing picks the
        // tone path and the loudspeaker override for tones 5 and 6.
        mIsTonePlaying = true;
        if (null != mAudioQueue) {
            mAudioQueue.enablePlaying(false);
        }
        // Remembered so onToneStatus can match the completion callback to this tone.
        mOngoingTone = tone;
        updateSpeaker();
        mTonePlayer.play(mContext, tone, type);
        return 0;
    }

    /**
     * The Vibrator service is looked up only on the first call; every call starts a new
     * VibratorThread that reads the current pattern and repeat fields.
     */
    private void startVibrator(){
            if (mVibratorThread == null) {
                mVibratorThread = new VibratorThread();
                mVibrator = (Vibrator)mContext.getSystemService(Context.VIBRATOR_SERVICE);
                mVibratorThread.start();
            } else {
                mVibratorThread = new VibratorThread();
                mVibratorThread.start();
            }
    }

    private void stopVibrator() {
        if(mVibratorThread != null) {
            mVibratorThread = null;
        }
        // Precondition: mVibrator must be non-null; both callers check it before calling.
        mVibrator.cancel();
    }

    @Override
    public int stopTone() {
        OLog.v(TAG, "stopTone()");
        if (mTonePlayer == null) {
            return -1;
        }
        mTonePlayer.stop();
        if(mVibrator != null){
            stopVibrator();
        }
        // Cleared before onToneComplete, so a later completion callback from the player no longer
        // matches and won't run the completion handling twice.
        mOngoingTone = -1;
        // Run directly, so parked dispatch and environment changes are applied even when the
        // player never reports completion.
        onToneComplete();
        return 0;
    }

    /** Returns 0: handset, 1: loudspeaker, 2: headphones, 3: bluetooth. */
    public int getActivePath() {
        // Same priority as updateSpeaker without the tone override: headset and Bluetooth
        // connected gives 2, nothing plugged in normal environment gives 0.
        int activeDev = 0;
        if (mIsHeadsetPlugged) {
            activeDev = 2;
        } else if (mBluetoothHeadsetStatus == 1 && mUserWantBTOn) {
            activeDev = 3;
        } else {
            activeDev = (mAudioEnvMode == 1)? 1 : activeDev;
        }
        OLog.v(TAG, "Active path = " + activeDev);
        return activeDev;
    }

    /**
     * Hang time is reachable from idle, listen, talk, full duplex and FD ringback; from FD ringing
     * or an unknown state it logs and leaves the state unchanged.
     */
    private void handleDispatchHangtime() {
        boolean updateSpkPath = false;
        switch (mDispatchMode) {
            // Coming from idle starts the PTT session: dump directory, transient voice-call focus
            // and communication mode.
            case 3:
                updateSpkPath = true;
                OLog.v(TAG, "requestAudioFocus() called in HANGTIME!");
                // Runs before the session starts so dump files of this session go to a fresh
                // timestamped directory.
                cleanUpAudioDumpDirectory();
                mAudioManager.requestAudioFocus(mAudioFocusListener,
                        AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
                // If another app already holds communication mode, talking is not allowed and the
                // mode is not taken over.
                if (mAudioManager.getMode() == AudioManager.MODE_IN_COMMUNICATION) {
                    talkAllowed = false;
                } else {
                    talkAllowed = true;
                    // The mode switch can be disabled by the app, but "voip=on" is still sent and
                    // the mode is marked for later clearing.
                    if (!MainApp.getInstance().disableSetAudioMode()) {
                        mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                    }
                    mAudioManager.setParameters("voip=on");
                    mClearAudioMode = true;
                }
                break;
            // After listening or full duplex, queued voice packets are drained first, unless a
            // voice note is still playing.
            case 1:
            case 4:
                if (VoiceNotePlayer.getInstance().getStatus() == VoiceNotePlayer.Status.STOPPED) {
                    MDTAudioSystem.getInstance().waitJitterPacketsOut();
                }
                break;
            case 0:
            case 2:
                break;
            case 5:
                // Ringback may have put the device in communication mode; it is reverted only when
                // startRingbackTone set it.
                if (audioModeChange) {
                    mAudioManager.setMode(AudioManager.MODE_NORMAL);
                    mAudioManager.setParameters("voip=off");
                    audioModeChange = false;
                }
                break;
            default:
                OLog.e(TAG, "Error DispatchMode: " + mDispatchMode);
                return;
        }
        // In hang time neither direction is active, so recording and playback are both disabled.
        if (null != mAudioRecorder) {
            mAudioRecorder.enableRecording(false);
        }
        if (null != mAudioQueue) {
            mAudioQueue.enablePlaying(false);
        }
        mDispatchMode = 0;
        OLog.v(TAG, "DispatchMode transit to DISPATCH_HANGTIME");
        // Routing is only recomputed when coming from idle; within a session the route chosen
        // earlier is kept.
        if (updateSpkPath) {
            updateSpeaker();
        }
    }
    private void handleDispatchListen() {
        // Listen is valid only from hang time, so a session always passes through hang time
        // between listen and talk.
        if (mDispatchMode == 0) {
            if (mAudioDumpMode != 0) {
                // Dump passes 1 for listen, 0 for talk and 2 for full duplex to
                // MDTAudioSystem.startAudioDump.
                MDTAudioSystem.getInstance().startAudioDump(1);
            }
            if (null != mAudioQueue) {
                mAudioQueue.enablePlaying(true);
            }
        } else {
            OLog.e(TAG, "Error DispatchMode: " + mDispatchMode);
            return;
        }
        // mIsPttStarted stays true until idle, which is what isPTTOngoing reports.
        mDispatchMode = 1;
        mIsPttStarted = true;
        OLog.v(TAG, "DispatchMode transit to DISPATCH_LISTEN");
    }

    private void handleDispatchTalk() {
        if (mDispatchMode == 0) {
            if (mAudioDumpMode != 0) {
                // Talk uses dump argument 0; the recorder stays disabled while the recorder does
                // not exist yet.
                MDTAudioSystem.getInstance().startAudioDump(0);
            }
            if (null != mAudioRecorder) {
                mAudioRecorder.enableRecording(true);
            }
        } else {
            OLog.e(TAG, "Error DispatchMode: " + mDispatchMode);
            return;
        }
        mDispatchMode = 2;
        mIsPttStarted = true;
        OLog.v(TAG, "DispatchMode transit to DISPATCH_TALK");
    }

    /**
     * Idle is reachable from any state and always succeeds; it ends with a routing update.
     */
    private void handleDispatchIdle() {
        // Resets the upgrade flag first so the next FD ringback or ringing decides it anew.
        mIsUpgradeFDCall = false;
        // The recorder is always released, while the queue is kept during an active dispatch call.
        if (null != mAudioRecorder) {
            mAudioRecorder.release();
            mAudioRecorder = null;
        }
        if (mVibrator != null) {
            stopVibrator();
        }

        // Only destroy audio queue if user is not in a dispatch call
        if (null != mAudioQueue && !PttUtils.isDispatchCallActive()) {
            // Releasing here means the next audioQueueWrite recreates the queue with the last
            // buffer size.
            OLog.v(TAG, "Destroy Audio Queue");
            mAudioQueue.release();
            mAudioQueue = null;
        }

        // Communication mode is reverted only when this manager set it in hang time or during
        // ringback.
        if (talkAllowed || audioModeChange) {
            if (mAudioManager.getMode() == AudioManager.MODE_IN_COMMUNICATION) {
                mAudioManager.setMode(AudioManager.MODE_NORMAL);
                mAudioManager.setParameters("voip=off");
                mClearAudioMode = false;
            }
        }

        if (mAudioDumpMode != 0) {
            MDTAudioSystem.getInstance().freeAudioDumpDir();
            // Media-scan the audio dump files so they can be used for offline analysis.
            if (null != currentDumpDir) {
                // Media-scans the last internal dump directory, up to MAX_RECUR_DUMP_FILES files,
                // then resets the counter for the next session.
                File audioDir = new File(currentDumpDir);
                mediaScanRecursive(audioDir);
                recurDumpCnt = 0;
            }
        }
        // Focus is given up only once the mode is back to normal; otherwise clearAudioMode
        // finishes the job later.
        if (mAudioManager.getMode() == AudioManager.MODE_NORMAL) {
            OLog.v(TAG, "abandonAudioFocus() called in IDLE!");
            mAudioManager.abandonAudioFocus(mAudioFocusListener);
        } else {
            mClearAudioMode = true;
        }
        // After a full-duplex call the saved Bluetooth preference and audio environment are
        // restored and focus is released.
        if (isFDCall) {
            SystemClock.sleep(200);
            // Bluetooth stays wanted if either the current or the saved preference wants it.
            if (mUserWantBTOn || mPreviousUserWantBTOn) {
                mUserWantBTOn = true;
            } else {
                mUserWantBTOn = false;
            }
            // toggleAudioMode is called only when the current environment differs from the one
            // saved before the call.
            if (mPreviousEnvMode != getAudioEnv()) {
                MainApp.getInstance().mAudioModeManager.toggleAudioMode();
            }
            MainApp.getInstance().mAudioModeManager.updateAudioModeChange();
            isFDCall = false;
            mAudioManager.abandonAudioFocus(mAudioFocusListener);
        }
        // All session flags are reset after the FD restore, since that block reads isFDCall and
        // getAudioEnv.
        mDispatchMode = 3;
        mIsPttStarted = false;
        talkAllowed = false;
        audioModeChange = false;
        OLog.v(TAG, "DispatchMode transit to IDLE");
        updateSpeaker();
    }

    private void handleFullDuplex()
    {
        // Answering from FD ringing saves the environment and, unless upgrading an ongoing call,
        // toggles away from loudspeaker.
        if (mDispatchMode == 6) {
            final int mAudioEnvMode = getAudioEnv();
            mPreviousEnvMode = mAudioEnvMode;
            if (!mIsUpgradeFDCall && mAudioEnvMode == 1) {
                MainApp.getInstance().mAudioModeManager.toggleAudioMode();
            }
        }
        // Marked as an FD call so handleDispatchIdle restores environment and Bluetooth
        // afterwards.
        isFDCall = true;
        cleanUpAudioDumpDirectory();

        // FD records and plays at the same time, so both recorder and queue are enabled with dump
        // argument 2.
        if (mAudioDumpMode != 0) {
            MDTAudioSystem.getInstance().startAudioDump(2);
        }
        if (null != mAudioRecorder) {
            mAudioRecorder.enableRecording(true);
        }
        if (null != mAudioQueue) {
            mAudioQueue.enablePlaying(true);
        }

        if (mAudioEqData != null) {
            mAudioEqData.updateActiveAudioAccessory(getActivePath());
        }

        /* The default FD volume is two steps below the maximal voice call volume. */
        int fdVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL) - 2;
        // The default FD volume applies when no "preference_fd_volume" is stored, for example 5
        // with a voice-call maximum of 7.
        fdVolume = mSharedPreferences.getInt("preference_fd_volume", fdVolume);
        // Set directly on the voice-call stream; updateSpeaker skips applyVolume in full duplex.
        mAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, fdVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
        mDispatchMode = 4;
        OLog.v(TAG, "DispatchMode transit to FULL_DUPLEX");
    }

    @Override
    public void setOnToneStatusListener(MDTAudioSystem.OnToneStatusListener listener) {
        mOnToneStatusListener = listener;
    }

    /**
     * Status 0 means completion; every status, including completion, is forwarded to the
     * registered listener afterwards.
     */
    @Override
    public void onToneStatus(int status, int toneType) {
        // 0: tone completed
        if (status == 0) {
            OLog.v(TAG, "Tone (tone: " + toneType + ") Completed!");
            // Only the ongoing tone's completion counts, so a late callback after stopTone or a
            // newer tone is ignored here.
            if (mOngoingTone == toneType) {
                mOngoingTone = -1;
                onToneComplete();
            }
        }

        // The forwarded listener is the one set through setOnToneStatusListener and may be null.
        if (null != mOnToneStatusListener) {
            mOnToneStatusListener.onToneStatus(status, toneType);
        }
    }

    /**
     * Runs after every tone end: resumes playback, applies parked changes and may release
     * Bluetooth audio.
     */
    protected void onToneComplete() {
        mIsTonePlaying = false;

        // Playback muted by playTone resumes only when listening; in other states it stays off.
        if (null != mAudioQueue) {
            if( mDispatchMode == 1 ) {
                mAudioQueue.enablePlaying(true);
            }
        }
        // The environment is applied before the pending dispatch mode, so the replayed mode
        // already sees the new routing.
        if (mPendingAudioEnv == 1
                || mPendingAudioEnv == 0) {
            setAudioEnv(mPendingAudioEnv);
            MainApp.getInstance().mAudioModeManager.updateAudioModeChange();
            mPendingAudioEnv = -1;
        }

        // mIsTonePlaying is already false here, so in idle this releases any route forced for the
        // tone.
        updateSpeaker();
        // The replay goes through setDispatchMode with no tone playing, so it is not deferred
        // again.
        if (mPendingDispatchMode >= 0) {
            OLog.v(TAG, "onToneComplete(), set pending mode= " + mPendingDispatchMode);
            setDispatchMode(mPendingDispatchMode);
        }
        OLog.v("OMICRON_INT_KPI", "NDM_AUDIO_MANAGER_TONE_COMPLETE");
        // In idle, Bluetooth audio opened for the tone is disconnected and the route reset, so the
        // next tone reconnects SCO.
        if (this.isBluetoothConnected() && !this.isBluetoothDisabled()
                && this.getUserWantBT()
                && (mDispatchMode == 3)) {
            mBluetoothManager.disconnectAudio();
            mCurVoiceSpkStatus = FORCE_ROUTE_NONE;
        }
    }

    @Override
    public void loadToneTuningData() {
        if (null == mTonePlayer) {
            return;
        }
        mTonePlayer.loadToneTuningData();
    }

    @Override
    public void loadEQValues() {
        if (null == mAudioEqData) {
            return;
        }
        mAudioEqData.loadEQValues();
    }

    public boolean isPTTOngoing() {
        return mIsPttStarted;
    }

    /**
     * An existing queue is reused only when its buffer size matches; the size is kept for lazy
     * recreation in audioQueueWrite.
     */
    @Override
    public void audioQueueCreate(int bufferSizeMsec) {
        OLog.v(TAG, "audioQueueCreate");
        if (null != mAudioQueue) {
            if (mAudioQueue.mAudioTrackbufferSizeMsec != bufferSizeMsec) {
                mAudioQueue.release();
                mAudioQueue = null;
            }
        }

        if (null == mAudioQueue) {
            mAudioQueue = new AudioQueue(mContext, bufferSizeMsec);
            // Before the first create this size is 0, which is what audioQueueWrite would use.
            mAudioTrackBufferSizeMsec = bufferSizeMsec;
        }
    }

    @Override
    public void audioQueueDestroy() {
    }

    @Override
    public void audioQueueStart() {
        OLog.v(TAG, "audioQueueStart");
        if (null != mAudioQueue) {
            mAudioQueue.play();
        }
    }

    @Override
    public void audioQueueStop() {
        OLog.v(TAG, "audioQueueStop");
        if (null != mAudioQueue) {
            mAudioQueue.stop();
        }
    }

    /**
     * Writes never fail for a missing queue: a new one is created and started with the last buffer
     * size before writing.
     */
    @Override
    public void audioQueueWrite(short[] buffer, int flag) {
        if (null == mAudioQueue) {
            // Do we have an audio track created?
            OLog.v(TAG, "AudioQueueWrite creating audioqueue");
            audioQueueCreate(mAudioTrackBufferSizeMsec);
            audioQueueStart();
            // A new queue plays only when listening and no tone is active, matching
            // onToneComplete.
            if(mOngoingTone == -1)
            {
                if(mDispatchMode == 1)
                {
                    mAudioQueue.enablePlaying(true);
                }
            }
        }
        mAudioQueue.write(buffer, flag);
    }

    /**
     * Recreated only on a sampling rate change; a different frame size alone keeps the old
     * recorder.
     */
    synchronized private void audioRecordCreate(int samplingRate, int frameSize,
            boolean forEpoc) {
        if (null != mAudioRecorder) {
            if (samplingRate != mAudioRecorder.getSamplingRate()) {
                mAudioRecorder.release();
                mAudioRecorder = null;
            }
        }
        if (null == mAudioRecorder) {
            try {
                mAudioRecorder = new AudioRecorder(mContext,
                        MDTAudioSystem.getInstance(), samplingRate, frameSize,
                        forEpoc);
            } catch (IllegalStateException e) {
                // On failure the recorder stays null, so later start and stop calls do nothing.
                OLog.e(TAG, "mAudioRecorder failed to be intialized.");
            }
        }
    }

    @Override
    public void audioRecordCreate(int samplingRate, int frameSize) {
        audioRecordCreate(samplingRate, frameSize, false);
    }

    @Override
    public void audioRecordDestroy() {
        if (null != mAudioRecorder) {
            mAudioRecorder.release();
            mAudioRecorder = null;
        }
    }

    /**
     * Does nothing when no recorder was created or its creation failed.
     */
    @Override
    synchronized public void audioRecordStart(int samplingRate) {
        if (null != mAudioRecorder)
            mAudioRecorder.startRecording(samplingRate);
    }

    @Override
    public void audioRecordStop() {
        if (null != mAudioRecorder)
            mAudioRecorder.stopRecording();
    }

    @Override
    public boolean istHeadsetPlugged() {
        return mIsHeadsetPlugged;
    }

    @Override
    public boolean isMicAvailable() {
        int mode = mAudioManager.getMode();
        // The mic counts as free when this manager took communication mode itself, or the device
        // is in normal or ringtone mode.
        if (talkAllowed || mode == AudioManager.MODE_NORMAL ||
               mode == AudioManager.MODE_RINGTONE) {
           return true;
        } else {
           OLog.v(TAG, "mic not available");
           return false;
        }
    }

    /**
     * applyNd true recomputes boost steps and can change the stream volume; false only stores the
     * level and reapplies the current boost steps.
     */
    private void setCurrentVolumeLevel(int value, boolean applyNd) {
        int maxVolume = 0;
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        // Persisted and sent to the native side before any boost math, so those always hold the
        // raw level.
        editor.putInt(FILE_NDM_APPS_VOLUME_STORE, value);
        editor.apply();
        mNdmClient.setNativeVolume(value);
        // Levels above the voice-call maximum are boost steps: with maximum 7, level 9 gives 2
        // steps, i.e. 6 dB.
        maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);

        /* If value is higher than max volume, it will be regarded
         * as Audio Boost case.
         */
        if (value > maxVolume) {
            // Without applyNd the steps are not recomputed, so the gain passed uses whatever step
            // count was already stored.
            if (applyNd)
                mAudioBoostSteps = value - maxVolume;
            // Each step adds AUDIO_BOOST_STEP_GAIN dB to the PTT playback stream.
            MDTAudioSystem.getInstance().setAudioBoost(mAudioBoostSteps * AUDIO_BOOST_STEP_GAIN);
        } else {
            // At or below the maximum the boost is cleared, but the native side is told only when
            // applyNd is set.
            mAudioBoostSteps = 0;
            if (applyNd)
                MDTAudioSystem.getInstance().setAudioBoost(mAudioBoostSteps);
        }

        // In idle the voice-call stream is left alone; the level is applied when routing changes
        // during a session.
        if(mDispatchMode != 3 && applyNd) {
            applyVolume(value);
        }

        // Stored last, so getCurrentVolumeLevel returns the new level only after boost and stream
        // have been updated.
        mCurrentVolumeLevel = value;
        OLog.v(TAG, "setCurrentVolume to " + mCurrentVolumeLevel + ". Adjust stream level: " + applyNd);
    }

    /**
     * On newer platforms the stream is moved one step at a time and ends at the target: from 2 to
     * 5 it sets 2, 3, 4, 5; from 6 to 4 it sets 6, 5, 4.
     */
    private void applyVolume(int value) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int volume = mAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
            if (value > volume) {
                while (volume <= value) {
                    mAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, volume++,
                            AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                }
            } else {
                while (volume >= value) {
                    mAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, volume--,
                            AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                }
            }
        } else {
            // Older platforms set the target level in one call.
            mAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, value,
                    AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
        }
    }
    /**
     * Static and 3 until the constructor loads the stored level.
     */
    private static int mCurrentVolumeLevel = 3;

    public void setCurrentVolumeLevel(int value) {
        setCurrentVolumeLevel(value, true);
    }

    public int getCurrentVolumeLevel() {
        OLog.v(TAG, "mCurrentVolumeLevel is " + mCurrentVolumeLevel);
        return mCurrentVolumeLevel;
    }

    /**
     * Clamps a boosted level back to the voice-call maximum; the else branch in
     * setCurrentVolumeLevel then clears the boost.
     */
    public void disableAudioBoost() {
        int maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
        if (mCurrentVolumeLevel > maxVolume) {
            setCurrentVolumeLevel(maxVolume);
        }
    }

    /* Synchronize the volume between voice call stream and PTT playback stream.
     * Usually, PTT volume should be lower than voice call stream.
     * If the user dials down the voice call stream, PTT volume
     * should be dialed down the same amount.
     */
    public void syncVolumeLevel() {
        // Only during a session, and only when the voice-call stream is below its maximum: stream
        // 5 with 1 boost step stores level 6.
        if (mDispatchMode != 3) {
            int maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
            int currentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
            // The stream is not touched again (applyNd false), so this only follows a change the
            // user made to the stream.
            if ((currentVolume < maxVolume)) {
                // Only apply volume sync if current volume is less than the maximal
                // volume the system can get.
                setCurrentVolumeLevel((currentVolume + mAudioBoostSteps), false);
            }
        }

    }

    /**
     * Always returns 0; the generator is replaced on each call.
     */
    @Override
    public int startRingbackTone() {
        mIsRingbackTonePlaying = true;
        // Communication mode is taken only if not already active, and audioModeChange records that
        // it was taken here.
        if (mAudioManager.getMode() != AudioManager.MODE_IN_COMMUNICATION) {
           mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
           mAudioManager.setParameters("voip=on");
           audioModeChange = true;
        }
        mAudioManager.requestAudioFocus(mAudioFocusListener,
                                        AudioManager.STREAM_VOICE_CALL,
                                        AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        // 100 is the top of the ToneGenerator volume range, relative to the voice-call stream
        // volume.
        mRingbackToneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 100);
        mRingbackToneGenerator.startTone(ToneGenerator.TONE_CDMA_NETWORK_USA_RINGBACK);
        return 0;
    }

    @Override
    public int stopRingbackTone() {
        OLog.v(TAG, "+stopRingbackTone");
        // A stop without a running ringback does nothing, so the generator is released at most
        // once per start.
        if (mIsRingbackTonePlaying) {
            mIsRingbackTonePlaying = false;
            mRingbackToneGenerator.stopTone();
            mRingbackToneGenerator.release();
        }
        OLog.v(TAG, "-stopRingbackTone");
        return 0;
    }

    @Override
    public void amrInit() {
        OLog.v(TAG, "amrInit");
    }

    /**
     * Static, so other classes read the current dispatch state without an instance.
     */
    public static int getDispatchMode() {
        return mDispatchMode;
    }

    /** Stores current dispatch mode */
    private static int mDispatchMode;
    /** Stores current audio environment, 0: normal, 1: loudspeaker */
    private int mAudioEnvMode = 1;
    /** Stores tone playing status */
    private boolean mIsTonePlaying = false;
    /** Stores Poc session ongoing status */
    private boolean mIsPttStarted;
    /** Stores the current playing type */
    private int mOngoingTone;
    /** Stores pending dispatch mode */
    private int mPendingDispatchMode;

    /**
     * Parked audio environment, -1 when none; onToneComplete applies it only if it is 0 or 1.
     */
    private int mPendingAudioEnv;

    /** Context used by PTT App */
    private final Context mContext;
    /** AudioManager instance */
    private final AudioManager mAudioManager;
    /** NotificationManager instance */
    private final NotificationManager mNotificationManager;

    /** SharedPreferences object */
    private final SharedPreferences mSharedPreferences;
    /** AudioRecorder object */
    private AudioRecorder mAudioRecorder;
    /** AudioQueue object */
    private AudioQueue mAudioQueue;
    /** TonePlayer object */
    private final TonePlayer mTonePlayer;

    /**
     * Taken from BluetoothManager.getInstance in the constructor and used for SCO connect and
     * disconnect in routing.
     */
    private BluetoothManager mBluetoothManager;

    /** AudioEqCoeffsData object */
    private final AudioEqCoeffsData mAudioEqData;

    // 0: audio dump disabled
    private int mAudioDumpMode;

    public int getAudioDumpSetting() {
        return mAudioDumpMode;
    }

    /**
     * A non-zero mode enables dumps natively and checks free storage space.
     */
    public void setAudioDumpSetting(Integer dumpMode) {
        OLog.v(TAG, "setAudioDumpSetting " + dumpMode);
        mAudioDumpMode = dumpMode;
        MDTAudioSystem.getInstance().setAudioDumpModeNative(mAudioDumpMode);
        /* Show alert if space is insufficient */
        if (mAudioDumpMode != 0) {
            String path = DeviceProfile.getStoragePath();
            StatFs stat = new StatFs(path);
            // Free space in MB is available blocks times block size divided by 1048576: 200 blocks
            // of 4096 bytes give about 0.78 MB.
            double availSize = (double) stat.getAvailableBlocksLong() * (double) stat.getBlockSizeLong() / 1048576.0D;
            OLog.v(TAG, "Available space  at " + path + " = " + availSize + " MB.");
            // Below 1 MB a dialog warns the user, but dump mode stays on.
            if (availSize < 1.0D) {
                showDialog("extra_dialog_type", DialogActivity.DialogType.AUDIO_DUMP_INSUFFICIENT_MEMORY.ordinal());
            }
        }
    }

    /**
     * Picks a fresh, timestamp-named dump directory for the coming session; nothing happens while
     * dumps are off.
     */
    private void cleanUpAudioDumpDirectory() {
        int maxCnt = 10;
        if (mAudioDumpMode != 0) {
            MDTAudioSystem audioSystemInst = MDTAudioSystem.getInstance();
            String path = audioSystemInst.getExtStoragePath();
            // With external storage the directory is named by the current time under ndm_log, with
            // no pruning.
            if (null != path) {
                Calendar now = Calendar.getInstance();
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd_HHmmss");
                String nowFormatted = df.format(now.getTime());
                audioSystemInst.setAudioDumpDir(path + File.separator + "ndm_log", nowFormatted);
            } else {
                // Internal storage keeps at most about ten session directories by deleting the
                // oldest one once ten or more exist.
                path = audioSystemInst.getIntStoragePath() + File.separator + "ndm_log";
                Calendar now = Calendar.getInstance();
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd_HHmmss");
                File file = new File(path);
                File[] filelist = file.listFiles();
                // Only entries whose names parse with the yyyy-MM-dd_HHmmss pattern are ranked;
                // others are logged and skipped.
                if (null != filelist && filelist.length >= maxCnt) {
                    List<Date> myDirList = new ArrayList<Date>();
                    SimpleDateFormat dateFormat;
                    for (File dir : filelist) {
                        try {
                            dateFormat = new SimpleDateFormat("yyyy-MM-dd_HHmmss");
                            // Directory names are parsed back into dates so they can be sorted by
                            // time, oldest first.
                            Date date = dateFormat.parse(dir.getName());
                            myDirList.add(date);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        /* Sort the directory and remove the oldest one. */
                        Collections.sort(myDirList, new Comparator<Date>() {
                            @Override
                            public int compare(Date o1, Date o2) {
                                return o1.compareTo(o2);
                            }
                        });
                    }
                    // The oldest parsed date is formatted back into its directory name and deleted
                    // with all its contents.
                    File delCand = new File(path + File.separator + df.format(myDirList.get(0)));
                    OLog.v(TAG, "Deleting audio dir = " + delCand);
                    deleteRecursive(delCand);
                }
                // Recorded so handleDispatchIdle can media-scan this session's files.
                currentDumpDir = path + "/" + df.format(now.getTime());
                audioSystemInst.setAudioDumpDir(path, df.format(now.getTime()));
            }
        }
    }

    /**
     * Scan the file directory.
     * @param fileOrDirectory
     */
    private void mediaScanRecursive(File fileOrDirectory) {
        // The cap is checked only when a directory is entered, so files of a directory already
        // being listed are still scanned after the count passes 110.
        if (fileOrDirectory.isDirectory() && recurDumpCnt < MAX_RECUR_DUMP_FILES) {
            for (File child : fileOrDirectory.listFiles()) {
                mediaScanRecursive(child);
            }
        }

        // Only files are sent to the scanner and counted; directories are only walked.
        if (!fileOrDirectory.isDirectory()) {
            MediaUtils.requestMediaScan(mContext, fileOrDirectory);
            recurDumpCnt++;
        }
    }

    /**
     * Delete all files in the directory.
     *
     * @param fileOrDirectory
     */
    private void deleteRecursive(File fileOrDirectory) {
        // Children are deleted first because File.delete removes a directory only when it is
        // empty.
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                deleteRecursive(child);
            }
        }
        fileOrDirectory.delete();
    }

    /**
     * The dialog type travels as an int extra under the given key; the callers pass a DialogType
     * ordinal.
     */
    @Override
    public void showDialog(String extra, int id) {
        Intent intent = new Intent(mContext, DialogActivity.class);
        intent.putExtra(extra, id);
        // NEW_TASK is needed because the activity is started from a non-activity context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    /**
     * Does nothing if already muted; on newer platforms it acts only when no interruption filter
     * (Do Not Disturb) is active.
     */
    public void muteRinger() {
        if (!isRingerMuted) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (mNotificationManager.getCurrentInterruptionFilter() ==
                    NotificationManager.INTERRUPTION_FILTER_ALL) {
                    mAudioManager.adjustStreamVolume(AudioManager.STREAM_RING, AudioManager.ADJUST_MUTE, 0);
                    // Reads back the real mute state, since the adjust call may not take effect.
                    isRingerMuted = mAudioManager.isStreamMute(AudioManager.STREAM_RING);
                }
            } else {
                // Older platforms use the stream mute call and assume it succeeded.
                mAudioManager.setStreamMute(AudioManager.STREAM_RING, true);
                isRingerMuted = true;
            }
        }
    }

    /**
     * Mirror of muteRinger: acts only when muted and, on newer platforms, only with no
     * interruption filter active.
     */
    public void unmuteRinger() {
        if (isRingerMuted) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (mNotificationManager.getCurrentInterruptionFilter() ==
                        NotificationManager.INTERRUPTION_FILTER_ALL) {
                    mAudioManager.adjustStreamVolume(AudioManager.STREAM_RING, AudioManager.ADJUST_UNMUTE, 0);
                    isRingerMuted = mAudioManager.isStreamMute(AudioManager.STREAM_RING);
                }
            } else {
                mAudioManager.setStreamMute(AudioManager.STREAM_RING, false);
                isRingerMuted = false;
            }
        }
    }

    /**
     * Reverts communication mode left over from a session once the device is idle, or polls until
     * a cellular call ends.
     */
    @Override
    public void clearAudioMode() {
        OLog.v(TAG, "mClearAudioMode = " + mClearAudioMode + " AudioManagerMode = " +
                                    mAudioManager.getMode());
        // Without the flag nothing happens, which avoids resetting a mode another app set.
        if (mClearAudioMode) {
            // Communication mode is reverted only when idle; while a session is active the flag
            // stays for a later call.
            if (mAudioManager.getMode() == AudioManager.MODE_IN_COMMUNICATION
                    && mDispatchMode == 3) {
                mAudioManager.setMode(AudioManager.MODE_NORMAL);
                mAudioManager.setParameters("voip=off");
                mClearAudioMode = false;
                mAudioManager.abandonAudioFocus(mAudioFocusListener);
            } else if (mAudioManager.getMode() == AudioManager.MODE_IN_CALL
                    || mAudioManager.getMode() == AudioManager.MODE_RINGTONE) {
                // During a cellular call or ringing a thread waits for the call to end and then
                // calls clearAudioMode again.
                AudioModePollingThread pollingThread = new AudioModePollingThread();
                pollingThread.start();
            }
        }
    }

    /**
     * Starts the vibration pattern off the caller's thread; vibrate returns at once and the sleep
     * only delays the thread's end.
     */
    private class VibratorThread extends Thread {
        @Override
        public void run() {
            mVibrator.vibrate(mCurrentVibePattern,mVibRepeat);
            SystemClock.sleep(PAUSE_LENGTH);
        }
    }

    /** Waits until the call ends and then clears the audio mode. */
    private final class AudioModePollingThread extends Thread {
        /**
         * Polls every AUDIO_POLL_SLEEP_TIMER ms while in call or ringtone mode, then re-enters
         * clearAudioMode.
         */
        @Override
        public void run() {
            if (mAudioManager == null) {
                return;
            }
            // Exits the loop once the mode is anything else, including communication mode, which
            // clearAudioMode can then revert.
            while ((mAudioManager.getMode() == AudioManager.MODE_IN_CALL)
                    || (mAudioManager.getMode() == AudioManager.MODE_RINGTONE)) {
                try {
                    OLog.v(TAG, "still in IN_CALL mode");
                    sleep(AUDIO_POLL_SLEEP_TIMER);
                } catch (Exception e) {
                    OLog.e(TAG, e.getMessage());
                }
            }
            clearAudioMode();
        }
    }

    /**
     * Turning Bluetooth off disconnects SCO at once; turning it on only records the wish, and the
     * next updateSpeaker routes to SCO.
     */
    public void userWantBT(boolean status) {
        if (!status) {
            mBluetoothManager.disconnectAudio();
            mAudioManager.setBluetoothScoOn(false);
        }
        mUserWantBTOn = status;
    }

    /**
     * Answered from the EQ configuration data.
     */
    public boolean isBluetoothDisabled() {
        return mAudioEqData.isBluetoothDisabled();
    }

    /**
     * Asks the Bluetooth manager directly, unlike mBluetoothHeadsetStatus which follows
     * broadcasts.
     */
    public boolean isBluetoothConnected() {
        return mBluetoothManager.isBluetoothHeasetConnected();
    }

    public boolean getUserWantBT() {
        return mUserWantBTOn;
    }

    public void muteMicrophone(boolean state) {
        mNdmClient.muteDuplexMicrophone(state);
    }

    /**
     * FD ringback saves environment and Bluetooth preference so idle can restore them after the
     * call.
     */
    private void handleFDRingback() {
        // Any state other than idle means an upgrade of a running dispatch call.
        mIsUpgradeFDCall = (mDispatchMode != 3);
        mPreviousEnvMode = getAudioEnv();
        // The saved Bluetooth preference is true when no headset is connected or the user wants
        // BT, so idle won't turn BT off when none was in use.
        mPreviousUserWantBTOn = !isBluetoothConnected() || mUserWantBTOn;
        // A new call in loudspeaker environment is toggled and marked as an FD call, so idle
        // toggles it back.
        if (!mIsUpgradeFDCall && mPreviousEnvMode == 1) {
          MainApp.getInstance().mAudioModeManager.toggleAudioMode();
          isFDCall = true;
        }
        mDispatchMode = 5;
    }

    private void handleFDRinging() {
        // Ringing during a dispatch call marks an upgrade; only a ringing from idle requests
        // transient focus on the ring stream.
        if (mDispatchMode != 3) {
            mIsUpgradeFDCall = true;
        } else {
            mAudioManager.requestAudioFocus(mAudioFocusListener,
                  AudioManager.STREAM_RING, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        }
        mDispatchMode = 6;
    }

    /**
     * Boost counts as disabled when the EQ configuration disables it or the update client is in
     * device tuning mode.
     */
    public boolean isVolBoostDisabled() {
        ConfigurationUpdateClient mConfigUpdateClient = ConfigurationUpdateClient.getInstance();
        return mAudioEqData.isVolBoostDisabled() || mConfigUpdateClient.getDevTuningMode();
    }

    /**
     * Checking for audio configuration update.
     */
    public void checkConfigurationUpdate() {
        // Runs only when the Omega server is enabled; results arrive on the listener.
        if (!MainApp.isOmegaServerEnabled()) return;
        OLog.i(TAG, "Checking for audio configuration update");
        // The listener is built once and passed on every call, so every check reports to the same
        // object.
        if (null == mResultListener) {
            mResultListener = new ConfigurationUpdateClient.ResultListener() {
                @Override
                public void onResult(ConfigurationUpdateClient client, int resultId) {
                    switch(resultId) {
                        case ConfigurationUpdateClient.NETWORK_ERROR:
                        case ConfigurationUpdateClient.NETWORK_TIMEOUT:
                        case ConfigurationUpdateClient.DATA_CORRUPTED:
                        case ConfigurationUpdateClient.NO_UPDATE:
                            OLog.v(TAG, "onResult, resultId = " + resultId);
                            break;
                        // Only DATA_SAVED reloads EQ and tone tuning; network errors, timeouts,
                        // corrupt data and no update are just logged.
                        case ConfigurationUpdateClient.DATA_SAVED:
                            OLog.v(TAG, "Apply downloaded audio tuning data...");
                            MDTAudioSystem.getInstance().loadEQValues();
                            loadToneTuningData();
                            break;
                    }
                }
            };
        }
        ConfigurationUpdateClient mConfigUpdateClient = ConfigurationUpdateClient.getInstance();
        String serverPath = mContext.getResources().getString(R.string.audio_tuning_path);
        mConfigUpdateClient.setContext(mContext);
        mConfigUpdateClient.setServerUrl(serverPath);
        // Context, server path and listener are set before startUpdate so the client has them when
        // the update begins.
        mConfigUpdateClient.addResultListener(mResultListener);
        mConfigUpdateClient.startUpdate();
    }
}
