/*
 * Keeps one process-wide dispatch audio route. The speaker flag is read from preferences when
 * getInstance() first builds the object. toggleAudioMode() or audioRouteChange() change it,
 * setSpeakerOn() writes it back to preferences, and setSpeaker() pushes it to NDMAudioManager.
 * Every route change ends in updateAudioModeChange(), which posts one runnable to the main looper,
 * so registered listeners are called on the main thread whatever thread made the change. The
 * cellular call state is only stored and returned here.
 */
package com.motorola.ptt;

import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;

import androidx.preference.PreferenceManager;

import com.motorola.ptt.frameworks.audio.NDMAudioManager;
import com.motorola.ptt.frameworks.logger.OLog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The user's audio route for dispatch calls: speaker or earpiece (kept in the
 * "preferences_speaker_on" preference, NDMAudioManager audio environment 1 or 0), or bluetooth
 * when a headset is connected. Listeners hear of every change on the main thread. Also keeps the
 * cellular call state, which the audio code checks before routing.
 */
public class AudioModeManager {
    private static final String TAG = "AudioModeManager";
    private static AudioModeManager sInstance;

    public interface ModeChangeListener {
        void onAudioModeChange();
    }

    /**
     * Copy-on-write, so the main-thread loop in updateAudioModeChange() can iterate while other
     * threads register or unregister listeners.
     */
    private final List<ModeChangeListener> mListeners = new CopyOnWriteArrayList<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Volatile because updateUMTSCallState() and getUMTSCallState() are unsynchronized and may run
     * on different threads; it stays CALL_STATE_IDLE until the first update.
     */
    private volatile int mUMTSCallState = TelephonyManager.CALL_STATE_IDLE;
    /**
     * Loaded once from preferences in the constructor (true when unset), then kept in step with
     * that preference by setSpeakerOn().
     */
    private boolean mSpeakerOn;

    private AudioModeManager() {
        mSpeakerOn = PreferenceManager.getDefaultSharedPreferences(MainApp.getInstance())
                .getBoolean("preferences_speaker_on", true);
    }

    public static synchronized AudioModeManager getInstance() {
        if (sInstance == null) {
            sInstance = new AudioModeManager();
        }
        return sInstance;
    }

    public boolean isSpeakerOn() {
        return mSpeakerOn;
    }

    /**
     * Applies the stored route to the audio system.
     */
    public void setSpeaker() {
        // Listeners are told only after the audio environment has been set.
        NDMAudioManager.getInstance().setAudioEnv(mSpeakerOn ? 1 : 0);
        updateAudioModeChange();
    }

    public void toggleAudioMode() {
        setSpeakerOn(!mSpeakerOn);
    }

    /**
     * menuItemId is an item of R.menu.speaker_mode_menu.
     */
    public void audioRouteChange(int menuItemId) {
        NDMAudioManager audioManager = NDMAudioManager.getInstance();
        // Bluetooth leaves mSpeakerOn and its preference untouched, so a later speaker or earpiece
        // choice, or a toggle, starts from the last stored flag.
        if (menuItemId == R.id.speaker_mode_bluetooth) {
            audioManager.userWantBT(true);
            audioManager.updateSpeaker();
            updateAudioModeChange();
        } else if (menuItemId == R.id.speaker_mode_speaker
                || menuItemId == R.id.speaker_mode_earpiece) {
            // The bluetooth wish is cleared before setSpeakerOn(), so NDMAudioManager already
            // holds it when setAudioEnv runs.
            audioManager.userWantBT(false);
            setSpeakerOn(menuItemId == R.id.speaker_mode_speaker);
        } else {
            OLog.w(TAG, "Unknown audio route " + menuItemId);
        }
    }

    private void setSpeakerOn(boolean speakerOn) {
        // The field, the preference and the audio system are updated in that order; apply() stores
        // the preference asynchronously, but later reads in this process already see it.
        mSpeakerOn = speakerOn;
        PreferenceManager.getDefaultSharedPreferences(MainApp.getInstance()).edit()
                .putBoolean("preferences_speaker_on", speakerOn).apply();
        setSpeaker();
    }

    public void updateUMTSCallState(int state) {
        mUMTSCallState = state;
    }

    public int getUMTSCallState() {
        return mUMTSCallState;
    }

    public void updateAudioModeChange() {
        // One runnable is posted per change. Listeners added before it runs are included, and
        // listeners removed before it runs are skipped.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ModeChangeListener listener : mListeners) {
                    listener.onAudioModeChange();
                }
            }
        });
    }

    public void registerListener(ModeChangeListener listener) {
        // Duplicates are ignored, so each listener is called once per change.
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void unregisterListener(ModeChangeListener listener) {
        mListeners.remove(listener);
    }
}
