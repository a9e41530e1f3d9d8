/*
 * Plays numbered tones in the background, either as preloaded SoundPool samples or through a
 * MediaPlayer on its own looper thread, at a volume taken from a per-tone attenuation table.
 * Callers queue PLAY and STOP commands with play() and stop(). A single CmdThread drains the queue
 * in order, so every start and stop runs on that thread, and each start first stops whatever is
 * playing. A background thread loads the attenuation table and the SoundPool samples when the
 * object is built; until it finishes, tones go through the MediaPlayer path. Completion reaches
 * the listener through EventHandler, which also releases audio focus; three monitors guard the
 * queue, the MediaPlayer with its looper, and the AudioManager holding focus.
 */
package com.motorola.ptt.frameworks.audio;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.XmlResourceParser;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.SparseIntArray;
import android.util.Xml;

import com.motorola.ptt.R;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.util.DeviceProfile;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

/**
 * Acts as the completion listener of each MediaPlayer it creates, so onCompletion runs on the
 * looper of the thread that created that player.
 */
class TonePlayer implements MediaPlayer.OnCompletionListener {

    /**
     * Gates the KPI log lines in onCompletion and the creation thread, and the volume log on the
     * MediaPlayer path.
     */
    private static final boolean mDebug = true;

    private static final String TAG = "TonePlayer";

    /**
     * Command codes; PLAY and STOP are also stored in mState to remember whether the last request
     * was a play or a stop.
     */
    private static final int PLAY = 1;

    private static final int STOP = 2;

    /**
     * Message codes for EventHandler; MSG_TONE_NOP is also the status value passed to the
     * listener.
     */
    private static final int MSG_TONE_NOP = 0;

    /**
     * Sent with arg1 set to the tone ID: after a SoundPool tone's duration, when a MediaPlayer
     * tone completes, or when a playing MediaPlayer tone is cut off by the next one.
     */
    private static final int MSG_TONE_PLAYBACK_COMPLETE = 1;

    /**
     * The tone momentary duration on PTT call.
     */
    public static final int[] TONE_MOMENTARY_DURATION_ARRAY = {320, 491,
            320, 53,
            981, 272,
            272, 64,
            750, 220,
            3000,
            320,
    };

    /**
     * The tone momentary duration on IDLE.
     */
    public static final int[] TONE_MOMENTARY_DURATION_ARRAY_IDLE = {620, 791,
            620, 353,
            1281, 572,
            572, 364,
            850, 520,
            3300,
            620,
    };

    private static final int ATTENUATION_60DB = 60;

    /**
     * Non-voice-path attenuation that replaces the table value on one device model.
     */
    private static final int ATTENUATION_30DB = 30; // Currently for HTC ONE

    /**
     * Bound to the constructing thread's looper, or else the main looper; null only if neither
     * exists, and then no completion message is ever sent.
     */
    private final EventHandler mEventHandler;

    /**
     * Receives onToneStatus(MSG_TONE_NOP, toneID) from EventHandler; may be null, in which case
     * completions are only used to drop focus.
     */
    private MDTAudioSystem.OnToneStatusListener mOnToneStatusListener;

    /**
     * Supplies the active audio path index plus the PTT and Bluetooth state used to choose the
     * stream and attenuation.
     */
    private final NDMAudioManager mMDTAudioManager;

    /**
     * FIFO of pending commands; its monitor also guards mState and is what CmdThread waits on.
     */
    private final LinkedList<Command> mCmdQueue = new LinkedList<Command>();

    /**
     * Guards mPlayer, mLooper and mCompletionThread, which the command thread and the creation
     * thread's looper both touch.
     */
    private final Object mCompletionHandlingLock = new Object();

    /**
     * Lock to protect AudioManager operations.
     */
    private final Object mAudioManagerLock = new Object();

    /**
     * Set only after all twelve samples report a successful load; while false, every tone takes
     * the MediaPlayer path.
     */
    private boolean mSoundPoolReady;

    private SoundPool mSoundPool;

    /**
     * Separate one-stream pool on STREAM_DTMF, created only for one manufacturer's devices apart
     * from one model, and holding only tone 9.
     */
    private SoundPool mSoundPoolDtmf;

    private int mSoundIDOfTalkPermitInDtmf;

    /**
     * Maps tone IDs 0 to 11 to the sample IDs returned by SoundPool.load.
     */
    private SparseIntArray mSoundsMap;

    /**
     * Current MediaPlayer; created on the creation thread and released by stopSound or
     * onCompletion.
     */
    private MediaPlayer mPlayer = null;

    /**
     * Tone ID reported in completion messages; -1 until the first play.
     */
    private int mPlayingToneID = -1;

    /**
     * SoundPool stream ID of the last fast-path tone; zero or less means there is nothing to stop
     * in the pool.
     */
    private int mPlayingStreamID = -1;

    private CreationAndCompletionThread mCompletionThread;

    /**
     * Looper of the current creation thread; quitting it lets that thread's run() return.
     */
    private Looper mLooper;

    /**
     * AudioManager that currently holds audio focus; whoever finds it non-null abandons focus and
     * clears it, so each request is abandoned at most once.
     */
    private AudioManager mAudioManager;

    /**
     * Starts as STOP (2), so a stop() before any play() queues nothing.
     */
    private int mState = 2;

    private PowerManager.WakeLock mWakeLock;

    /* The members for tone attenuation functionality begin. */
    private final Map<String, int[]> mToneMap = new HashMap<String, int[]>();

    /**
     * Holds the tone entry being parsed; a new array is allocated at each first preload so entries
     * already stored are not overwritten.
     */
    private int[] attnArray;

    private Context mContext;

    /**
     * Both worker threads start here, so the command thread can run a play before the sample pool
     * is ready; such tones fall back to MediaPlayer.
     */
    public TonePlayer(Context context, NDMAudioManager mdtAudioManager) {
        mContext = context;
        mMDTAudioManager = mdtAudioManager;
        /* Deliver events on the calling thread's looper, or the main looper if there is none. */
        Looper looper = Looper.myLooper();
        if (looper != null) {
            mEventHandler = new EventHandler(this, looper);
        } else {
            looper = Looper.getMainLooper();
            if (looper != null) {
                mEventHandler = new EventHandler(this, looper);
            } else {
                mEventHandler = null;
            }
        }
        /* Sound pool should be prepared firstly. */
        new PrepareSoundPoolThread().start();
        new CmdThread().start();
    }

    /**
     * Chooses one tuning source in this order: tuning_default_tone.xml under the device storage
     * path, then tuning_tone.xml in the app's files directory, then the bundled resource; only the
     * first one found is parsed.
     */
    public void loadToneTuningData() {
        if (mContext == null) {
            // Without a context nothing is parsed, mToneMap stays empty, and both players fall
            // back to their default attenuations.
            return;
        }
        File sharePrefsFile = mContext.getFilesDir();
        File inFile = new File(sharePrefsFile, "tuning_tone.xml");
        File outFile = null;

        OLog.v(TAG, "Calling NdmGetStoragePath at TonePlayer");
        String path = null;
        path = DeviceProfile.getStoragePath();
        File inFileFromSD = new File(path);
        inFileFromSD = new File(inFileFromSD, "tuning_default_tone.xml");

        if (inFileFromSD.exists()) {
            outFile = inFileFromSD;
            OLog.d(TAG,
                    "Parse file in SD card at " + outFile.getAbsolutePath() + "/"
                            + outFile.getName());
            parseXmlFromFile(outFile);
        } else if (inFile.exists()) {
            outFile = inFile;
            OLog.d(TAG,
                    "Parse file from the remote server at " + outFile.getAbsolutePath() + "/"
                            + outFile.getName());
            parseXmlFromFile(outFile);
        } else {
            XmlResourceParser in = mContext.getResources().getXml(R.xml.tuning_default_tone);
            OLog.d(TAG, "Parse file from App");
            parseXmlFromApp(in);
        }
    }

    /**
     * Reads the preloads start tags in document order. Each carries one attenuation, and every run
     * of five fills one int[5] stored under the id attribute of the fifth tag. For example, five
     * preloads with attenuations 70, 60, 65, 60, 50 and id TONE_X give the entry TONE_X = [70, 60,
     * 65, 60, 50]. The players later index that array by audio path.
     */
    private void parseXmlFromApp(XmlResourceParser parser) {
        try {
            // Cleared first so that a reload does not mix entries from two sources.
            mToneMap.clear();
            int eventType = parser.getEventType();
            int toneCount = 0;
            int preloadCount = 0;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                String name = null;
                if (eventType == XmlPullParser.START_TAG) {
                    // Parsing ends at the first start tag met after 27 complete entries, and the
                    // entries already stored are kept.
                    if (toneCount == 27) {
                        OLog.e(TAG, "Tone out of range");
                        return;
                    }
                    name = parser.getName();

                    if (name != null) {
                        if (name.equals("preloads")) {
                            if (preloadCount == 0) {
                                attnArray = new int[5];
                            }
                            // A missing or non-numeric attenuation throws here, which ends parsing
                            // with a warning; an entry with fewer than five values is never
                            // stored.
                            attnArray[preloadCount] = Integer.valueOf(parser.getAttributeValue(
                                    null, "attenuation"));
                            preloadCount++;
                            /* Every five preloads complete one tone entry. */
                            if (preloadCount == 5) {
                                toneCount++;
                                preloadCount = 0;
                                mToneMap.put(parser.getAttributeValue(null, "id"), attnArray);
                            }
                        } // parse preloads
                    } // parse isNotNull
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
            OLog.w(TAG, "Fail to load tone tuning data", e);
        }
    }

    /**
     * Applies the same preloads rules as parseXmlFromApp to a file read through a new pull parser,
     * and closes the reader whether or not parsing succeeds.
     */
    private void parseXmlFromFile(File inFile) {
        FileReader fileReader = null;
        try {
            mToneMap.clear();
            fileReader = new FileReader(inFile);
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(fileReader);

            int eventType = parser.getEventType();
            OLog.d(TAG, "eventType is " + eventType);
            int toneCount = 0;
            int preloadCount = 0;

            while (eventType != XmlPullParser.END_DOCUMENT) {
                String name = null;
                if (eventType == XmlPullParser.START_TAG) {
                    if (toneCount == 27) {
                        OLog.e(TAG, "Tone out of range");
                        return;
                    }
                    name = parser.getName();

                    if (name != null) {
                        if (name.equals("preloads")) {
                            if (preloadCount == 0) {
                                attnArray = new int[5];
                            }
                            attnArray[preloadCount] = Integer.valueOf(parser.getAttributeValue(
                                    null, "attenuation"));
                            preloadCount++;
                            /* Every five preloads complete one tone entry. */
                            if (preloadCount == 5) {
                                toneCount++;
                                preloadCount = 0;
                                mToneMap.put(parser.getAttributeValue(null, "id"), attnArray);
                            }
                        } // parse preloads
                    } // parse isNotNull
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
            OLog.w(TAG, "Fail to load tone tuning data", e);
        } finally {
            try {
                if (fileReader != null) {
                    fileReader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                OLog.w(TAG, "Fail closing a file", e);
            }
        }
    }

    /**
     * Runs on the command thread. It uses the SoundPool when the pool is ready and isFastPlaying
     * accepts the tone. Otherwise it hands the tone to a new CreationAndCompletionThread and
     * blocks until that thread has set up and started the MediaPlayer. Any exception is logged and
     * the command is dropped.
     */
    private void startSound(Command cmd) {
        double dbAttn = 0;
        try {
            /* Stop the playing sound to avoid noise. */
            stopSound(true);
            int activepath = 0;
            int DbattnArrayIndex = 100;

            AudioManager am = (AudioManager) cmd.context.getSystemService(Context.AUDIO_SERVICE);
            OLog.v(TAG, "Starting playback");
            if (cmd.stream == AudioManager.STREAM_VOICE_CALL) {
                OLog.v(TAG, "Starting voice tone playback");
            }

            if (mSoundPoolReady && isFastPlaying(cmd.toneID)) {
                OLog.v(TAG, "startSound(), play tone by SoundPool!");
                OLog.v(TAG, "startSound(), before mSoundPool.play()");
                activepath = mMDTAudioManager.getActivePath();
                // Null when the tuning data has no entry under this tone's name, which leaves the
                // attenuation at its defaults.
                int tbAttenuationArray[] = mToneMap.get(MDTAudioSystem.TONE_NAME_ARRAY[cmd.toneID]);
                int DbattnArrayIndex_NONVOICE_PATH = 100;
                // The stream treated as the non-voice tone stream: notification on one
                // manufacturer's devices, ring elsewhere.
                int stream = AudioManager.STREAM_RING;
                if (DeviceProfile.getManufacturer().equalsIgnoreCase("motorola")) {
                    stream = AudioManager.STREAM_NOTIFICATION;
                }
                // On active path 0, a tone on that stream, or tone 5 or 6, takes entry 1 of its
                // table, capped at 60 dB. One model is forced to 30 and two others to 60, and the
                // path is then treated as 1. Every other case indexes the table by the active
                // path.
                if ((activepath == 0)
                        && ((cmd.stream == stream) || (6 == cmd.toneID || 5 == cmd.toneID))) {
                    if (tbAttenuationArray != null) {
                        DbattnArrayIndex_NONVOICE_PATH = tbAttenuationArray[1];
                    }
                    if (DeviceProfile.getManufacturer().equalsIgnoreCase("motorola")
                            && (DeviceProfile.getModel().equalsIgnoreCase("XT1572") || DeviceProfile
                                    .getModel().equalsIgnoreCase("XT1575"))) {
                        DbattnArrayIndex_NONVOICE_PATH = 60;
                        activepath = 1;
                    } else if (DeviceProfile.getManufacturer().equalsIgnoreCase("htc")
                            && DeviceProfile.getModel().equalsIgnoreCase("htc one")) {
                        DbattnArrayIndex_NONVOICE_PATH = ATTENUATION_30DB;
                    } else {
                        if (DbattnArrayIndex_NONVOICE_PATH > 60) {
                            DbattnArrayIndex_NONVOICE_PATH = 60;
                        }
                    }
                    DbattnArrayIndex = DbattnArrayIndex_NONVOICE_PATH;
                    activepath = 1;
                } else {
                    if (tbAttenuationArray != null) {
                        DbattnArrayIndex = tbAttenuationArray[activepath];
                    }
                }
                dbAttn = DbattnArrayIndex;
                // Converts attenuation to a linear gain of 10 to the power (dB - 100) / 40: 100
                // gives 1.0, 60 gives 10^-1 = 0.1, and 30 gives 10^-1.75, about 0.018.
                double ratio = (dbAttn - 100) / 40;
                float volume = (float) Math.pow(10, ratio);
                OLog.d(TAG, "Tone ID is " + cmd.toneID + " Path is " + activepath
                        + " Attenuation is " + DbattnArrayIndex + " volume is " + volume);
                int streamID = 0;
                // Tone 9 goes to the DTMF pool on one manufacturer's devices apart from one model;
                // on another model of that manufacturer it is not played at all and streamID stays
                // 0.
                if (DeviceProfile.getManufacturer().equalsIgnoreCase("samsung")
                        && DeviceProfile.getModel().equalsIgnoreCase("SM-G950F")
                        && cmd.toneID == 9) {
                    streamID = 0;
                } else if (DeviceProfile.getManufacturer().equalsIgnoreCase("samsung")
                        && !DeviceProfile.getModel().equalsIgnoreCase("samsung-sgh-i727")
                        && cmd.toneID == 9) {
                    streamID = mSoundPoolDtmf.play(mSoundIDOfTalkPermitInDtmf, volume, volume, 1,
                            0, 1.0f);
                } else {
                    streamID = mSoundPool.play(mSoundsMap.get(cmd.toneID), volume, volume, 1, 0,
                            1.0f);
                }
                OLog.v(TAG, "startSound(), after mSoundPool.play()");

                // A stream ID of zero means the pool did not start the sample; the warning is
                // logged, but the completion message and focus request still follow.
                if (streamID <= 0) {
                    OLog.w(TAG, "SoundPool: error playing sound for " + cmd.toneID);
                }

                // SoundPool gives no completion callback, so completion is posted after the
                // command's duration. Types 1 and 2 carry a duration of -1, which Handler treats
                // as zero, so their message is sent at once.
                if (mEventHandler != null) {
                    Message message = mEventHandler.obtainMessage(MSG_TONE_PLAYBACK_COMPLETE);
                    message.arg1 = cmd.toneID;
                    OLog.v(TAG, "startSound(), before sendMessageDelayed(" + cmd.duration + ")");
                    int msDelay = cmd.duration;
                    mEventHandler.sendMessageDelayed(message, msDelay);
                }
                // Recording the AudioManager here lets the next stopSound or the completion
                // message abandon the focus requested below.
                mAudioManager = am;
                mPlayingToneID = cmd.toneID;
                mPlayingStreamID = streamID;

                if (null != am) {
                    // Looping tones take lasting focus; one-shot tones take transient focus that
                    // lets other audio duck.
                    if (cmd.looping) {
                        am.requestAudioFocus(null, cmd.stream,
                                AudioManager.AUDIOFOCUS_GAIN);
                    } else {
                        am.requestAudioFocus(null, cmd.stream,
                                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
                    }
                }
            } else {
                OLog.v(TAG, "startSound(), play tone by MediaPlayer!");
                // The lock is held through the whole hand-off, so onCompletion cannot touch
                // mPlayer or mLooper while the new thread is setting them up.
                synchronized (mCompletionHandlingLock) {
                    // Quits a previous creation thread's looper that is still running, so that
                    // thread ends.
                    if (mLooper != null
                            && mLooper.getThread().getState() != Thread.State.TERMINATED) {
                        mLooper.quit();
                        mLooper = null;
                    }
                    mCompletionThread = new CreationAndCompletionThread(cmd);
                    // start() is called while holding the thread's monitor, and run() needs that
                    // same monitor, so the thread cannot notify before wait() releases it and the
                    // notify after setup is not missed.
                    synchronized (mCompletionThread) {
                        mCompletionThread.start();
                        mCompletionThread.wait();
                    }
                }

                // requestTime is set in play(), so this measures time spent queued plus setup
                // time.
                long delay = SystemClock.uptimeMillis() - cmd.requestTime;
                if (delay > 1000) {
                    OLog.w(TAG, "Tone sound delayed by " + delay + "msecs");
                }
            }
        } catch (Exception ex) {
            OLog.w(TAG, "error loading sound for " + cmd.toneID, ex);
        }
    } // startSound

    /**
     * Stops both kinds of playback and drops focus. It returns true if a SoundPool stream ID is
     * recorded or a MediaPlayer exists. With interrupted set, as when a new tone starts, a
     * MediaPlayer that is still playing gets a completion message for its tone before release, so
     * the listener still learns that it ended.
     */
    private boolean stopSound(boolean interrupted) {
        boolean found = false;
        OLog.v(TAG, "mPlayingStreamID = " + mPlayingStreamID + ", mPlayingToneID = "
                + mPlayingToneID);

        if (mSoundPool != null && mPlayingStreamID > 0) {
            mSoundPool.stop(mPlayingStreamID);
            found = true;
        }

        synchronized (mCompletionHandlingLock) {
            if (mPlayer != null) {
                if (interrupted && mPlayer.isPlaying()) {
                    if (mEventHandler != null) {
                        Message message = mEventHandler.obtainMessage(MSG_TONE_PLAYBACK_COMPLETE);
                        message.arg1 = mPlayingToneID;
                        mEventHandler.sendMessage(message);
                    }
                    OLog.v(TAG, "Tone " + mPlayingToneID + " playing is interrupted by next tone.");
                }
                mPlayer.release();
                mPlayer = null;
                found = true;
                // Quitting the looper lets the creation thread that owned this player finish.
                if (mLooper != null
                        && mLooper.getThread().getState() != Thread.State.TERMINATED) {
                    mLooper.quit();
                    mLooper = null;
                }
            }
        }

        synchronized (mAudioManagerLock) {
            if (null != mAudioManager) {
                mAudioManager.abandonAudioFocus(null);
                mAudioManager = null;
            }
        }

        return found;
    } // stopSound

    /**
     * Called on the creation thread's looper when a MediaPlayer tone finishes; it drops focus and
     * reports the completion before deciding whether to tear the player down.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mDebug) {
            if (6 == mPlayingToneID) {
                OLog.v("OMICRON_INT_KPI", "MEDIA_PLAYER_COMPLETED_PC_RCVD_TONE");
            } else if (9 == mPlayingToneID) {
                OLog.v("OMICRON_INT_KPI", "MEDIA_PLAYER_COMPLETED_TALK_PERMIT_TONE");
            }
        }
        synchronized (mAudioManagerLock) {
            if (null != mAudioManager) {
                mAudioManager.abandonAudioFocus(null);
                mAudioManager = null;
            }
        }
        if (mEventHandler != null) {
            Message message = mEventHandler.obtainMessage(MSG_TONE_PLAYBACK_COMPLETE);
            message.arg1 = mPlayingToneID;
            mEventHandler.sendMessage(message);
        }
        // The player is released only when no command is waiting and it is still the current
        // player. Otherwise the next command's stopSound() releases it.
        synchronized (mCmdQueue) {
            if (mCmdQueue.size() == 0) {
                // Locks are taken queue first, then mCompletionHandlingLock; no other code in the
                // class takes them in the opposite order.
                synchronized (mCompletionHandlingLock) {
                    // A different player here means a newer tone has already replaced this one, so
                    // it is left to that tone's owner.
                    if (mPlayer == mp) {
                        if (mLooper != null) {
                            mLooper.quit();
                            mLooper = null;
                        }
                        mCompletionThread = null;
                        if (mPlayer != null) {
                            mPlayer.release();
                            mPlayer = null;
                        }
                    }
                }
            }
        }
    }

    public void setOnToneStatusListener(MDTAudioSystem.OnToneStatusListener listener) {
        mOnToneStatusListener = listener;
    }

    /**
     * One queued request; duration is used only on the SoundPool path, and requestTime only for
     * the delay warnings.
     */
    private static final class Command {

        int code;

        Context context;

        int toneID;

        long requestTime;

        int stream;

        boolean looping;

        int duration;

        /**
         * toneID must index TONE_NAME_ARRAY or this throws; STOP commands keep toneID 0.
         */
        public String toString() {
            return "{ code=" + code + " looping=" + looping + " stream=" + stream + " toneID="
                    + MDTAudioSystem.TONE_NAME_ARRAY[toneID] + " duration=" + duration + " }";
        }
    }

    /**
     * Sets up one MediaPlayer tone, then runs a looper so the player's callbacks, including
     * onCompletion, are delivered on this thread; the thread lives until its looper is quit.
     */
    private final class CreationAndCompletionThread extends Thread {

        public final Command mCmd;

        public CreationAndCompletionThread(Command cmd) {
            mCmd = cmd;
        }

        public void run() {
            Looper.prepare();
            // Published before setup so that a later startSound, stopSound or onCompletion can
            // quit this looper.
            mLooper = Looper.myLooper();
            double dbAttn = 0;
            synchronized (this) {
                AudioManager am = (AudioManager) mCmd.context
                        .getSystemService(Context.AUDIO_SERVICE);
                try {
                    // Normally null here because the preceding stopSound released the old player,
                    // so each tone gets a fresh player.
                    if (mPlayer == null) {
                        mPlayer = new MediaPlayer();
                    }
                    mPlayer.setAudioStreamType(mCmd.stream);
                    mPlayer.setLooping(mCmd.looping);
                    int DbattnArrayIndex = 100;
                    int activepath = mMDTAudioManager.getActivePath();
                    int tbAttenuationArray[];
                    tbAttenuationArray = mToneMap.get(MDTAudioSystem.TONE_NAME_ARRAY[mCmd.toneID]);
                    int DbattnArrayIndex_NONVOICE_PATH = 100;
                    int stream = AudioManager.STREAM_RING;
                    if (DeviceProfile.getManufacturer().equalsIgnoreCase("motorola")) {
                        stream = AudioManager.STREAM_NOTIFICATION;
                    }
                    // Uses the same attenuation choice as the SoundPool path, except that only one
                    // model's override is applied.
                    if ((activepath == 0)
                            && ((mCmd.stream == stream) || (6 == mCmd.toneID || 5 == mCmd.toneID))) {
                        if (tbAttenuationArray != null) {
                            DbattnArrayIndex_NONVOICE_PATH = tbAttenuationArray[1];
                        }
                        DbattnArrayIndex = DbattnArrayIndex_NONVOICE_PATH;
                        if (DeviceProfile.getManufacturer().equalsIgnoreCase("htc")
                                && DeviceProfile.getModel().equalsIgnoreCase("htc one")) {
                            DbattnArrayIndex = ATTENUATION_30DB;
                        } else {
                            if (DbattnArrayIndex_NONVOICE_PATH > 60) {
                                DbattnArrayIndex_NONVOICE_PATH = 60;
                            }
                            DbattnArrayIndex = DbattnArrayIndex_NONVOICE_PATH;
                        }
                        activepath = 1;
                    } else {
                        if (tbAttenuationArray != null) {
                            DbattnArrayIndex = tbAttenuationArray[activepath];
                        }
                    }
                    dbAttn = DbattnArrayIndex;
                    // Uses the same gain formula as startSound; a missing table entry on a voice
                    // path leaves 100 dB, which is full volume 1.0.
                    double ratio = (dbAttn - 100) / 40;
                    float volume = (float) Math.pow(10, ratio);
                    if (mDebug) {
                        OLog.d(TAG, "Tone ID is " + mCmd.toneID + " Path is " + activepath
                                + " Attenuation is " + DbattnArrayIndex + " volume is " + volume);
                    }
                    mPlayer.setVolume(volume, volume);
                    /** End of Tone Attenuation Settings */
                    AssetFileDescriptor fileDescriptor;
                    // Resolves the tone's raw resource to a descriptor range inside the package.
                    fileDescriptor = mContext.getResources().openRawResourceFd(
                            MDTAudioSystem.TONE_RESOURCE_ID_ARRAY[mCmd.toneID]);
                    if (fileDescriptor != null) {
                        long offset = fileDescriptor.getStartOffset();
                        long length = fileDescriptor.getDeclaredLength();
                        // A negative declared length means the length is unknown, so the whole
                        // descriptor is used.
                        if (length < 0) {
                            mPlayer.setDataSource(fileDescriptor.getFileDescriptor());
                        } else {
                            mPlayer.setDataSource(fileDescriptor.getFileDescriptor(), offset,
                                    length);
                        }
                        fileDescriptor.close();

                        if (null != am) {
                            if (mCmd.looping) {
                                am.requestAudioFocus(null, mCmd.stream,
                                        AudioManager.AUDIOFOCUS_GAIN);
                            } else {
                                am.requestAudioFocus(null, mCmd.stream,
                                        AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
                            }
                        }
                        // prepare() is synchronous, so start() runs only once data is ready; the
                        // completion listener is attached before starting.
                        mPlayer.prepare();
                        mPlayer.setOnCompletionListener(TonePlayer.this);
                        if (mDebug) {
                            if (6 == mCmd.toneID) {
                                OLog.v("OMICRON_INT_KPI", "MEDIA_PLAYER_START_PC_RCVD_TONE");
                            } else if (9 == mCmd.toneID) {
                                OLog.v("OMICRON_INT_KPI", "MEDIA_PLAYER_START_TALK_PERMIT_TONE");
                            }
                        }
                        mPlayer.start();
                    }
                } catch (Exception ex) {
                    OLog.w(TAG, "MediaPlayer: error playing sound for " + mCmd.toneID, ex);
                }
                // These run even after a failure, so the tone is still recorded and the waiting
                // command thread is always notified.
                mAudioManager = am;
                mPlayingToneID = mCmd.toneID;
                notify();
            }
            // Blocks here serving player callbacks until mLooper.quit() is called from stopSound,
            // startSound or onCompletion.
            Looper.loop();
        }
    }

    /**
     * The only thread that removes from mCmdQueue, so commands run one at a time in the order
     * play() and stop() added them.
     */
    private final class CmdThread extends Thread {

        CmdThread() {
            super("TonePlayer-" + TAG);
        }

        @Override
        public void run() {
            while (true) {
                Command cmd = null;
                synchronized (mCmdQueue) {
                    // Sleeps until play() or stop() adds a command and calls notifyAll.
                    if (mCmdQueue.size() == 0) {
                        try {
                            mCmdQueue.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                synchronized (mCmdQueue) {
                    OLog.v(TAG, "RemoveFirst");
                    // Taken in a second synchronized block; this thread is the only remover, so a
                    // command added before the wake-up is still at the head.
                    cmd = mCmdQueue.removeFirst();
                }

                switch (cmd.code) {
                    case PLAY:
                        OLog.v(TAG, "PLAY");
                        startSound(cmd);
                        break;

                    case STOP:
                        OLog.v(TAG, "STOP");
                        // With false, a playing MediaPlayer tone is released without a completion
                        // message; focus is still dropped.
                        if (!stopSound(false)) {
                            OLog.w(TAG, "STOP command, do nothing!");
                        }
                        long delay = SystemClock.uptimeMillis() - cmd.requestTime;
                        if (delay > 1000) {
                            OLog.w(TAG, "Tone stop delayed by " + delay + "msecs");
                        }
                        break;
                }
            }
        }
    }

    /**
     * Loads the tuning data, then builds the pools and blocks until the last of the twelve samples
     * has loaded; only then is the fast path enabled.
     */
    private final class PrepareSoundPoolThread extends Thread {

        /**
         * Sample ID of the last load() call; only its load-complete callback wakes the waiting
         * thread.
         */
        private int mLastSampleId;

        @Override
        public void run() {
            mSoundPoolReady = false;
            // Tuning data is loaded on this thread before the pool is built; a MediaPlayer tone
            // started sooner uses whatever the map holds at that moment.
            loadToneTuningData();
            if (mSoundPool != null) {
                mSoundPool.release();
                mSoundPool = null;
            }
            try {
                if (DeviceProfile.getManufacturer().equalsIgnoreCase("samsung")
                        && !DeviceProfile.getModel().equalsIgnoreCase("samsung-sgh-i727")) {
                    // For one manufacturer, apart from one model, tone 9 is kept in a separate
                    // pool on the DTMF stream.
                    mSoundPoolDtmf = new SoundPool(1, AudioManager.STREAM_DTMF, 0);
                    mSoundIDOfTalkPermitInDtmf = mSoundPoolDtmf.load(mContext,
                            MDTAudioSystem.TONE_RESOURCE_ID_ARRAY[9],
                            1);
                }
                // With a limit of one stream, starting a new sample in this pool stops the one
                // already playing.
                mSoundPool = new SoundPool(1, AudioManager.STREAM_VOICE_CALL, 0);
                mSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {

                    @Override
                    public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                        // The callback needs the pool's monitor, which the loader holds until
                        // wait() releases it, so the notify for the last sample cannot arrive
                        // before the wait starts.
                        synchronized (mSoundPool) {
                            OLog.v(TAG, "Sample " + sampleId + " load status = " + status);
                            if (status != 0) {
                                OLog.e(TAG, "Load Sample " + sampleId + " failed!");
                                // A failed sample interrupts the loader, so its wait ends in
                                // InterruptedException and mSoundPoolReady stays false, leaving
                                // all tones on MediaPlayer.
                                PrepareSoundPoolThread.this.interrupt();
                            }
                            if (sampleId == mLastSampleId) {
                                mSoundPool.notify();
                            }
                        }
                    }
                });

                mSoundsMap = new SparseIntArray();
                synchronized (mSoundPool) {
                    int sampleId = 0;
                    /* Only the first twelve tones are played through the SoundPool. */
                    for (int tone = 0; tone < 12; ++tone) {
                        sampleId = mSoundPool.load(mContext,
                                MDTAudioSystem.TONE_RESOURCE_ID_ARRAY[tone], 1);
                        mSoundsMap.put(tone, sampleId);
                    }
                    mLastSampleId = sampleId;
                    mSoundPool.wait();
                }
                mSoundPoolReady = true;
                OLog.v(TAG, "SoundPool is ready for use!");
            } catch (InterruptedException ie) {
                ie.printStackTrace();
            }
        }

    }

    /**
     * True only above KitKat and for tone IDs 0 to 11, the twelve samples loaded into the pool.
     */
    private boolean isFastPlaying(int toneID) {
        return (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT)
                && (toneID >= 0 && toneID <= 11);
    }

    /**
     * Maps the tone type to stream, looping and duration, then queues a PLAY command. Type 0 is a
     * one-shot whose duration comes from the momentary tables, so the tone must be 0 to 11. Type 1
     * is a notification tone and type 2 a looping voice-call tone. Any other type leaves stream -1
     * with no looping.
     */
    public void play(Context context, int tone, int type) {

        OLog.v(TAG, "enter play(): Playing tone:" + MDTAudioSystem.TONE_NAME_ARRAY[tone]);
        int looping = 0;
        int stream = -1;
        int duration = -1;
        boolean isBluetoothRequired;
        switch (type) {
            case 0: // one-time momentary tone
                // On one manufacturer's devices, talk-permit and VN-record tones play on the DTMF
                // stream after its volume is set to three times the voice-call volume; a voice
                // volume of 5 sets DTMF to 15. Other tones there use the voice-call stream.
                if (DeviceProfile.getManufacturer().equalsIgnoreCase("samsung")) {
                    /** Set the DTMF stream volume from the voice stream volume manually. */
                    stream = AudioManager.STREAM_DTMF;
                    AudioManager am = (AudioManager) mContext
                            .getSystemService(Context.AUDIO_SERVICE);
                    if (am != null
                            && (MDTAudioSystem.TONE_NAME_ARRAY[tone]
                                    .equalsIgnoreCase("TONE_TALK_PERMIT"))) {
                        int cur_voice_volume = am.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
                        int percent = 3;
                        cur_voice_volume *= percent;
                        am.setStreamVolume(AudioManager.STREAM_DTMF, cur_voice_volume, 0);
                    } else if (am != null
                            && (MDTAudioSystem.TONE_NAME_ARRAY[tone]
                                    .equalsIgnoreCase("TONE_VN_RECORD"))) {
                        /**
                         * Switch to in-communication mode while setting the stream volume,
                         * then restore the previous mode.
                         */
                        int current_mode = am.getMode();

                        am.setMode(AudioManager.MODE_IN_COMMUNICATION);

                        int cur_voice_volume = am.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
                        int percent = 3;
                        cur_voice_volume *= percent;
                        am.setStreamVolume(AudioManager.STREAM_DTMF, cur_voice_volume, 0);

                        am.setMode(current_mode);

                    } else {
                        stream = AudioManager.STREAM_VOICE_CALL;
                    }
                } else {
                    stream = AudioManager.STREAM_VOICE_CALL;
                }
                // Tones during an ongoing PTT call use the shorter durations; each idle duration
                // is 300 ms longer, except tone 8, which is 100 ms longer.
                if (mMDTAudioManager.isPTTOngoing()) {
                    duration = TONE_MOMENTARY_DURATION_ARRAY[0 + tone];
                } else {
                    duration = TONE_MOMENTARY_DURATION_ARRAY_IDLE[0 + tone];
                }
                break;
            case 1: // continuous tone on notification
                looping = 1;
                stream = AudioManager.STREAM_RING;
                if (tone == 25) {
                    looping = 1;
                } else {
                    looping = 0;
                }
                // Tone 24, or a connected Bluetooth device the user wants, sends the tone to the
                // voice-call stream; otherwise it uses notification on one manufacturer's devices
                // and ring elsewhere.
                isBluetoothRequired = (tone == 24);
                if (isBluetoothRequired
                        || (mMDTAudioManager.isBluetoothConnected() && mMDTAudioManager
                                .getUserWantBT())) {
                    stream = AudioManager.STREAM_VOICE_CALL;
                } else {
                    if (DeviceProfile.getManufacturer().equalsIgnoreCase("motorola")) {
                        stream = AudioManager.STREAM_NOTIFICATION;
                    } else {
                        stream = AudioManager.STREAM_RING;
                    }
                }
                break;
            case 2: // continuous tone on call
                looping = 1;
                stream = AudioManager.STREAM_VOICE_CALL;
                break;
        }

        Command cmd = new Command();
        cmd.requestTime = SystemClock.uptimeMillis();
        cmd.code = PLAY;
        cmd.context = context;
        cmd.toneID = tone;
        cmd.looping = looping > 0 ? true : false;
        cmd.stream = stream;
        cmd.duration = duration;

        // Adding the command, waking CmdThread and recording the state happen under one lock, so
        // stop() sees mState consistent with the queue.
        synchronized (mCmdQueue) {
            mCmdQueue.add(cmd);
            mCmdQueue.notifyAll();
            mState = PLAY;
        }
    }

    /**
     * Queues a STOP only if the last request was a play, so repeated stops collapse into one; the
     * audio parameter marking the voice tone as not playing is set right away on the calling
     * thread.
     */
    public void stop() {
        synchronized (mCmdQueue) {
            if (mState != STOP) {
                Command cmd = new Command();
                cmd.requestTime = SystemClock.uptimeMillis();
                cmd.code = STOP;
                AudioManager am = (AudioManager) (mContext.getSystemService(Context.AUDIO_SERVICE));
                if (am != null) {
                    am.setParameters("QChatVoiceTonePlaying=false");
                }
                mCmdQueue.add(cmd);
                mCmdQueue.notifyAll();
                mState = STOP;
            }
        }
    }

    /**
     * Runs on the looper chosen in the constructor; it turns MSG_TONE_PLAYBACK_COMPLETE into a
     * listener call and abandons any focus still held.
     */
    private class EventHandler extends Handler {

        public EventHandler(TonePlayer tonePlayer, Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            OLog.v(TAG, "enter handleMessage(): have msg: " + msg);

            switch (msg.what) {
                case MSG_TONE_PLAYBACK_COMPLETE:
                    if (mOnToneStatusListener != null) {
                        OLog.v(TAG, "onCompletion(): have listner! invoking the call back");
                        // The listener gets status MSG_TONE_NOP (0) and the tone ID taken from
                        // arg1.
                        mOnToneStatusListener.onToneStatus(MSG_TONE_NOP, msg.arg1);
                    }
                    // Focus may already have been abandoned by stopSound or onCompletion, in which
                    // case the null check makes this a no-op.
                    synchronized (mAudioManagerLock) {
                        if (null != mAudioManager) {
                            mAudioManager.abandonAudioFocus(null);
                            mAudioManager = null;
                            OLog.v(TAG, "abandonAudioFocus() called in MSG_TONE_PLAYBACK_COMPLETE!");
                        }
                    }
                    break;
                case MSG_TONE_NOP:
                    break;
                default:
                    OLog.e(TAG, "Unknown message type " + msg.what);
                    return;
            }
        }
    }
}
