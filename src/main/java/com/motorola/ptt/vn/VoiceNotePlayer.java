/*
 * Single shared player that plays one loaded voice note at a time through an NdmClient voice
 * stream and MDTAudioSystem dispatch modes. It tracks PLAYING, PAUSED or STOPPED status and
 * reports changes to weakly held listeners. Callers load a Media, then call play, pause, stop or
 * reset. While playing, a Timer polls the position every 16 units and forwards it to listeners; a
 * position of -1 stops playback. Timer-driven updates and stops run on the Timer's own thread.
 */
package com.motorola.ptt.vn;

import com.motorola.ptt.conversation.Media;
import com.motorola.ptt.frameworks.audio.MDTAudioSystem;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmClient;
import com.motorola.ptt.frameworks.logger.OLog;

import java.io.File;
import java.util.Collections;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.WeakHashMap;

public final class VoiceNotePlayer {

    public enum Status {
        PLAYING,
        PAUSED,
        STOPPED
    }

    public enum VoiceNotePlayerError {
        FILE_DOES_NOT_EXIST,
        FILE_CORRUPTED,
    }

    public interface VoiceNotePlayerListener {
        void onPlay(long mediaId);

        void onPause(long mediaId);

        void onStop(long mediaId);

        void onUpdate(int position);

        void onFail(long mediaId, VoiceNotePlayerError error);
    }

    private static final int VOICE_NOTE_PLAY = 1;

    private static final String TAG = VoiceNotePlayer.class.getSimpleName();

    private static final int UPDATE_INTERVAL = 16;

    private static final long MEDIA_NOT_LOADED_ID = -1;

    private static VoiceNotePlayer sInstance;

    /**
     * Backed by a WeakHashMap, so a listener that nothing else references can be collected without
     * removeListener.
     */
    private final Set<VoiceNotePlayerListener> mListeners = Collections
            .newSetFromMap(new WeakHashMap<VoiceNotePlayerListener, Boolean>());

    private final NdmClient mNdmClient;

    private final MDTAudioSystem mAudioSystem;

    /**
     * MEDIA_NOT_LOADED_ID (-1) means nothing is loaded; play, pause and stop then only log and
     * return.
     */
    private long mMediaId = MEDIA_NOT_LOADED_ID;

    private Status mStatus;

    private String mFilePath;

    private Timer mTimer;

    private VoiceNotePlayer() {
        mNdmClient = new NdmClient();
        mAudioSystem = MDTAudioSystem.getInstance();
        mStatus = Status.STOPPED;
    }

    public static VoiceNotePlayer getInstance() {
        if (sInstance == null) {
            sInstance = new VoiceNotePlayer();
        }

        return sInstance;
    }

    public void addListener(VoiceNotePlayerListener listener) {
        mListeners.add(listener);
    }

    public void removeListener(VoiceNotePlayerListener listener) {
        mListeners.remove(listener);
    }

    public void load(Media voiceNote) {

        // Loading the media that is already loaded keeps the current status, so a paused note can
        // be resumed. A different id first stops the current one, which notifies listeners, then
        // replaces the id and path.
        if (voiceNote.getId() != mMediaId) {
            stop();

            mMediaId = voiceNote.getId();
            mFilePath = voiceNote.getPath();
        }
    }

    public void play() {
        if (mMediaId == MEDIA_NOT_LOADED_ID) {
            OLog.w(TAG, "Play. No media loaded.");
            return;
        }

        // The extension decides validity. "a.vnf" gives vocoder 1 and "a.vhd" gives 2; any
        // unrecognized extension gives -1 and is reported as FILE_CORRUPTED, even if the file is
        // also missing.
        File file = new File(mFilePath);
        int vocoder = VoiceNoteUtils.getAudioFileVocoder(file.getPath());

        boolean hasChanged = false;
        boolean invalidFile = vocoder == -1;
        if (!file.exists() || invalidFile) {
            for (VoiceNotePlayerListener listener : mListeners) {
                if (listener != null) {
                    VoiceNotePlayerError error =
                            invalidFile ? VoiceNotePlayerError.FILE_CORRUPTED
                                    : VoiceNotePlayerError.FILE_DOES_NOT_EXIST;
                    listener.onFail(mMediaId, error);
                }
            }

            // After a failure, the stream is torn down without onStop and the media is unloaded,
            // so play needs a new load first.
            stop(false);
            mMediaId = MEDIA_NOT_LOADED_ID;
            return;
        }

        switch (mStatus) {
            // Resumes the existing stream, restoring dispatch mode 1, unpausing and restarting
            // position polling.
            case PAUSED:
                mAudioSystem.setDispatchMode(1);
                mNdmClient.setVoiceNotePause(false);
                mStatus = Status.PLAYING;
                setTimerToFinish();
                hasChanged = true;
                break;
            case PLAYING:
                OLog.w(TAG, "Play. Media already playing.");
                break;
            case STOPPED:
                // Starting from STOPPED builds the stream in this order: mode 0, init for playback
                // with the path, create the stream, set the vocoder, set stream state 2, then mode
                // 1.
                vocoder = VoiceNoteUtils.getAudioFileVocoder(mFilePath);
                if (vocoder != -1) {
                    mAudioSystem.setDispatchMode(0);
                    mNdmClient.initVoiceNote(VOICE_NOTE_PLAY, mFilePath);
                    mNdmClient.createLocalVoiceStream();

                    mNdmClient.setLocalVocoder(vocoder);

                    mNdmClient.setLocalVoiceStreamState(2, 0);
                    mAudioSystem.setDispatchMode(1);
                    mStatus = Status.PLAYING;
                    setTimerToFinish();
                    hasChanged = true;
                }
                break;
        }

        // Listeners hear only real transitions; calling play while already playing sends nothing.
        if (hasChanged) {
            notifyListeners();
        }
    }

    public void pause() {
        if (mMediaId == MEDIA_NOT_LOADED_ID) {
            OLog.w(TAG, "Pause. No media loaded.");
            return;
        }

        switch (mStatus) {
            case PLAYING:
                // The timer is cancelled before pausing, so no onUpdate arrives while paused.
                cancelTimer();

                mNdmClient.setVoiceNotePause(true);
                mAudioSystem.setDispatchMode(0);

                mStatus = Status.PAUSED;
                notifyListeners();
                break;
            case PAUSED:
                OLog.w(TAG, "Pause. Media already paused.");
                break;
            default:
                OLog.w(TAG, "Pause. No media being played.");
                break;
        }
    }

    /**
     * A PAUSED stream is unpaused first, then falls into the same teardown as PLAYING: stream
     * state 0, destroy, dispatch modes 0 then 3. A STOPPED player does nothing. The notify flag
     * only controls the onStop callback.
     */
    public void stop(boolean notify) {
        if (mMediaId == MEDIA_NOT_LOADED_ID) {
            OLog.w(TAG, "Stop. No media loaded.");
            return;
        }

        switch (mStatus) {
            case PAUSED:
                mNdmClient.setVoiceNotePause(false);
                // fall through

            case PLAYING:
                cancelTimer();

                mNdmClient.setLocalVoiceStreamState(0, 0);
                mNdmClient.destroyLocalVoiceStream();

                mAudioSystem.setDispatchMode(0);
                mAudioSystem.setDispatchMode(3);

                mStatus = Status.STOPPED;
                if (notify) {
                    notifyListeners();
                }

                break;
            default:
                return;
        }
    }

    public void stop() {
        stop(true);
    }

    /**
     * Unloading after the stop means the next load of the same id is treated as new and play
     * starts from STOPPED.
     */
    public void reset() {
        stop(true);

        mMediaId = MEDIA_NOT_LOADED_ID;
    }

    public Status getStatus() {
        return mStatus;
    }

    /**
     * Seek and position queries go straight to the client, whatever the loaded media or status.
     */
    public void seek(int position) {
        mNdmClient.setCurrentPosition(position);
    }

    public long getPosition() {
        return mNdmClient.getCurrentPosition();
    }

    public long getMediaId() {
        return mMediaId;
    }

    /**
     * Each start replaces any earlier timer with a new Timer that runs immediately and then every
     * UPDATE_INTERVAL.
     */
    private void setTimerToFinish() {
        cancelTimer();

        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                int currentPosition = mNdmClient.getCurrentPosition();
                // A position of -1 is treated as end of playback, and a full stop notifies onStop.
                if (currentPosition == -1) {
                    stop();
                } else {
                    for (VoiceNotePlayerListener listener : mListeners) {
                        // Status is checked per listener, so updates stop as soon as another
                        // thread moves the player out of PLAYING.
                        if (mStatus == Status.PLAYING) {
                            listener.onUpdate(currentPosition);
                        }
                    }
                }
            }
        };

        mTimer = new Timer();
        mTimer.schedule(timerTask, 0, UPDATE_INTERVAL);
    }

    /**
     * Nulling the field makes repeated calls harmless and lets setTimerToFinish start fresh.
     */
    public void cancelTimer() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer.purge();
            mTimer = null;
        }
    }

    /**
     * Sends every listener the single callback matching the current status, with the loaded media
     * id.
     */
    private void notifyListeners() {
        for (VoiceNotePlayerListener listener : mListeners) {
            switch (mStatus) {
                case PLAYING:
                    listener.onPlay(mMediaId);
                    break;
                case PAUSED:
                    listener.onPause(mMediaId);
                    break;
                case STOPPED:
                    listener.onStop(mMediaId);
                    break;
            }
        }
    }
}
