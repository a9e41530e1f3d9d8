/*
 * Full-duplex private call screen for the one address taken from the launching intent. It
 * registers a connection listener with the main service binder for that address. Each state change
 * for a full-duplex private connection goes through updateUiForDispatchCallState. That method sets
 * the status text, swaps in the answer or control fragment, and in full duplex starts the
 * elapsed-time timer, the proximity wake lock and call-quality updates. A hang-up click or a
 * disconnect goes through endCall, which stops those and finishes after a short delay. Contact
 * details load in the background and replace the title when a name is found.
 */
package com.motorola.ptt.fd.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import com.motorola.ptt.AudioModeManager;
import com.motorola.ptt.MainApp;
import com.motorola.ptt.MainService;
import com.motorola.ptt.MainService.MainServiceBinder;
import com.motorola.ptt.R;
import com.motorola.ptt.analytics.AnalyticsWrapper;
import com.motorola.ptt.capabilities.CapabilityManager;
import com.motorola.ptt.frameworks.audio.AudioQuality;
import com.motorola.ptt.frameworks.audio.NDMAudioManager;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCall;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCallStateException;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchConnection;
import com.motorola.ptt.frameworks.dispatch.internal.iden.PrivateCallConnection;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmRil;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.frameworks.os.AsyncResult;
import com.motorola.ptt.model.profile.Profile;
import com.motorola.ptt.notification.calls.CallNotificationManager;
import com.motorola.ptt.permission.PermissionManager;
import com.motorola.ptt.profile.ProfileUtils;
import com.motorola.ptt.util.PttUtils;
import com.motorola.ptt.util.contactLoad.Contact;
import com.motorola.ptt.util.contactLoad.ContactLoadTask;

import java.util.Timer;
import java.util.TimerTask;

/**
 * The answer and control fragments get this activity as their listener, so their clicks arrive in
 * onAnswerClicked and onHangUpClicked.
 */
public class FullDuplexActivity extends AppCompatActivity implements FullDuplexAnswerListener {
    private static final String TAG = FullDuplexActivity.class.getSimpleName();
    /**
     * Message code used both when registering with dispatch and when filtering in mHandler; the
     * two must match.
     */
    private static final int AUDIO_QUALITY_SCORE = 0;

    private TextView mStatusText;
    private TextView mCallQualityText;
    private TextView mTitleText;
    private TextView mSubtitleText;
    private ImageView mContactImage;
    private ImageView mContactHalo;

    private PowerManager.WakeLock mProximityWakeLock;
    private AsyncTask<Void, Void, AudioQuality> mCallQualityTask;

    private AbstractFullDuplexControlFragment mControlFrame;

    private LoadContactTask mLoadContactTask;
    private AudioManager mAudioManager;

    /**
     * The address from the intent extras, used as the key for listener registration, call-state
     * queries and capability checks.
     */
    private String mAddress = null;
    /**
     * True only while the last handled state was FULL_DUPLEX, since each state update resets it
     * first; it decides what the volume keys do.
     */
    private boolean mInCall = false;
    /**
     * Blocks wake lock acquisition while the activity is not in the foreground.
     */
    private boolean mIsPaused;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.full_duplex_activity);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        mStatusText = (TextView) findViewById(R.id.status_text);
        mTitleText = (TextView) findViewById(R.id.title_text);
        mSubtitleText = (TextView) findViewById(R.id.subtitle_text);
        mContactImage = (ImageView) findViewById(R.id.contact_image);
        mCallQualityText = (TextView) findViewById(R.id.call_quality_text);
        mContactHalo = (ImageView) findViewById(R.id.contact_halo);

        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mAddress = extras.getString("address");
            // The raw address is shown as the title until the contact lookup can replace it with a
            // name.
            mTitleText.setText(mAddress);
            // Whether READ_CONTACTS is granted is passed to the contact task.
            final boolean isMyselfReady = PermissionManager.hasPermissions(
                    this, Manifest.permission.READ_CONTACTS);
            mLoadContactTask = new LoadContactTask(this, isMyselfReady);
            mLoadContactTask.execute(mAddress);
        }

        final PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        if (powerManager != null) {
            mProximityWakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, TAG);
        }

        // Not reference counted, so repeated acquire calls from state updates, audio route changes
        // and onResume are all undone by a single release.
        mProximityWakeLock.setReferenceCounted(false);

        final MainServiceBinder binder = getMainServiceBinder();
        if (binder != null) {
            // Registered with mAddress here and removed with the same address in onDestroy.
            binder.addDispatchConnectionListener(mAddress, mDispatchConnectionListener);
        }

        // Applies the current call state right away instead of waiting for a listener callback.
        updateUiForDispatchCallState(PttUtils.getCallState(mAddress, false));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Slides the screen in from the bottom; finish plays the reverse slide.
        overridePendingTransition(R.anim.slide_bottom_in, R.anim.hold);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mIsPaused = true;
        AudioModeManager.getInstance().unregisterListener(mAudioRouteListener);
        // The wake lock is dropped on pause; onResume takes it back only in the two states that
        // acquire it during state updates.
        releaseProximityWakeLock();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mIsPaused = false;
        // Re-checks the live call state, because the wake lock was released in onPause.
        DispatchCall.State currentState = PttUtils.getCallState(mAddress, false);
        if (currentState == DispatchCall.State.REMOTE_RINGING
                || currentState == DispatchCall.State.FULL_DUPLEX) {
            acquireProximityWakeLock();
        }
        AudioModeManager.getInstance().registerListener(mAudioRouteListener);
        MainApp.requestWakeState(MainApp.WAKE_STATE_FULL);
    }

    @Override
    public void finish() {
        super.finish();
        if (mLoadContactTask != null) {
            // A cancelled AsyncTask skips onPostExecute, so the contact result no longer touches
            // the views once finishing.
            mLoadContactTask.cancel(true);
        }
        overridePendingTransition(R.anim.hold, R.anim.slide_bottom_out);
    }

    @Override
    protected void onDestroy() {
        // Tears down the listener, the timer and the quality registration before the superclass
        // destroys the activity.
        final MainServiceBinder binder = getMainServiceBinder();
        if (binder != null) {
            binder.removeDispatchConnectionListener(mAddress, mDispatchConnectionListener);
        }

        stopTimer();
        unregisterAudioQualityScore();

        super.onDestroy();
    }

    /**
     * Maps a quality to a halo tint and a label, then shows both views. For example, FAIR tints
     * the halo with the fair color and inserts the fair string into the message. UNKNOWN and any
     * unlisted value are shown as good.
     */
    public void updateUiForCallQuality(AudioQuality quality) {
        final int resId;
        final int textId;
        switch (quality) {
            case POOR:
                resId = R.color.audio_quality_poor;
                textId = R.string.audio_quality_poor;
                break;

            case FAIR:
                resId = R.color.audio_quality_fair;
                textId = R.string.audio_quality_fair;
                break;

            case GOOD:
            case UNKNOWN:
            default:
                resId = R.color.audio_quality_good;
                textId = R.string.audio_quality_good;
        }

        mCallQualityText.setVisibility(View.VISIBLE);
        mContactHalo.setVisibility(View.VISIBLE);
        mCallQualityText.setText(getString(R.string.call_quality_message, getString(textId)));
        mContactHalo.setColorFilter(ContextCompat.getColor(this, resId), PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Created during activity construction, so it runs on the main thread; dispatch posts quality
     * scores here as an AsyncResult whose result is an AudioQuality.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == AUDIO_QUALITY_SCORE) {
                final AsyncResult result = (AsyncResult) msg.obj;

                if (result == null) {
                    OLog.e(TAG, "handleMessage, AsyncResult in Message is null for Call Quality Indicator");
                } else {
                    final AudioQuality quality = (AudioQuality) result.result;
                    updateUiForCallQuality(quality);
                }
            }
        }
    };

    /**
     * Re-evaluates the proximity wake lock on each audio route change, so it is held only while
     * the active audio path reports 0.
     */
    private final AudioModeManager.ModeChangeListener mAudioRouteListener = new AudioModeManager.ModeChangeListener() {
        @Override
        public void onAudioModeChange() {
            if (canAcquireProximityWakeLock()) {
                acquireProximityWakeLock();
            } else {
                releaseProximityWakeLock();
            }
        }
    };

    /**
     * Cancels any earlier capability check so only the latest one can update the UI.
     */
    private void registerAudioQualityScore() {
        if (mCallQualityTask != null) {
            mCallQualityTask.cancel(true);
        }

        mCallQualityTask = new AsyncTask<Void, Void, AudioQuality>() {
            @Override
            protected AudioQuality doInBackground(Void... params) {
                CapabilityManager capabilityManager = CapabilityManager.getInstance(FullDuplexActivity.this);
                final boolean selfCapable = capabilityManager.isSelfFdAudioQualityCapable();
                final boolean targetCapable = capabilityManager.isTargetFdAudioQualityCapable(mAddress);

                // If both sides are capable, the task registers for scores and shows GOOD first.
                // If only this side is capable, it registers and shows UNKNOWN, which displays as
                // good. If this side is not capable, it returns null and leaves the quality views
                // hidden.
                if (selfCapable && targetCapable) {
                    registerCallQuality();
                    return AudioQuality.GOOD;
                } else if (selfCapable) {
                    registerCallQuality();
                    return AudioQuality.UNKNOWN;
                }

                return null;
            }

            @Override
            protected void onPostExecute(AudioQuality result) {
                super.onPostExecute(result);
                if (result != null) {
                    updateUiForCallQuality(result);
                }
            }

            private void registerCallQuality() {
                MainApp app = MainApp.getInstance();
                app.getIpDispatch().registerForListenerAudioQualityScore(mHandler, AUDIO_QUALITY_SCORE, null);
            }
        }.execute();
    }

    /**
     * Unregisters the handler even if registration never happened.
     */
    private void unregisterAudioQualityScore() {
        if (mCallQualityTask != null) {
            mCallQualityTask.cancel(true);
        }

        final MainApp app = MainApp.getInstance();
        app.getIpDispatch().unregisterForListenerAudioQualityScore(mHandler);
    }

    /**
     * controlFragment stays null when a fragment of the wanted class is already shown, so repeated
     * states do not recreate it.
     */
    private void updateUiForDispatchCallState(DispatchCall.State state) {
        AbstractFullDuplexControlFragment controlFragment = null;
        boolean useTransition = false;
        mInCall = false;
        switch (state) {
            case RINGING:
                // Auto-answer defaults to off; when it is on, no answer fragment or ringing text
                // is shown.
                boolean shouldAnswerAutomatic = PreferenceManager.getDefaultSharedPreferences(
                        this).getBoolean("preference_auto_fd_call_enabled", false);
                if (shouldAnswerAutomatic) {
                    answerCall();
                } else {
                    mStatusText.setText(R.string.fd_ringing);
                    if (!isCurrentControlFragmentOfType(FullDuplexAnswerFragment.class)) {
                        controlFragment = new FullDuplexAnswerFragment();
                    }
                }
                break;
            case CONNECTING:
                mStatusText.setText(R.string.fd_connecting);
                break;
            case REMOTE_RINGING:
                mStatusText.setText(R.string.fd_ringing);
                if (!isCurrentControlFragmentOfType(FullDuplexControlFragment.class)) {
                    controlFragment = new FullDuplexControlFragment();
                }
                acquireProximityWakeLock();
                break;
            case FULL_DUPLEX:
                CallNotificationManager.INSTANCE.clearPendingFullDuplexNotification();

                final MainServiceBinder mainServiceBinder = MainApp.getInstance().getMainServiceBinder();
                if (mainServiceBinder != null) {
                    // The analytics flag is whether the current call channel equals 128.
                    AnalyticsWrapper.logFDCallEstablished(mainServiceBinder.getCurrentCallChannel() ==
                            128);
                }
                
                if (!isCurrentControlFragmentOfType(FullDuplexControlFragment.class)) {
                    controlFragment = new FullDuplexControlFragment();
                    useTransition = true;
                }

                // startTimer does nothing if the timer already runs, so a repeated FULL_DUPLEX
                // state keeps the count, while the quality check is redone.
                startTimer();
                acquireProximityWakeLock();
                registerAudioQualityScore();
                mInCall = true;
                break;
            case IDLE_OR_DISCONNECTED:
                // After 3000 ms the screen finishes only if no call is active for the address; the
                // case then falls through to default, which only breaks.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!PttUtils.isDispatchCallActive(mAddress)) {
                            finish();
                        }
                    }
                }, 3000);
            default:
           		break;
        }

        if (controlFragment != null) {
            // The listener is set before the fragment is committed, so its first click already has
            // a target.
            controlFragment.setFullDuplexControlListener(this);
            setControlFrame(controlFragment, useTransition);
        }
    }

    private boolean isCurrentControlFragmentOfType(Class fragmentClass) {
        // Only an exact class match counts; a subclass is treated as a different fragment.
        return mControlFrame != null &&
                mControlFrame.getClass() == fragmentClass;
    }

    private void startTimer() {
        if (mCallTimer == null) {
            final TimerTask timerTask = new TimerTask() {
                // Recomputed from the connection's start time on each tick rather than counted up;
                // if the connection is null the previous value is shown again.
                private long mSeconds = 0;

                @Override
                public void run() {
                    final DispatchCall call = MainApp.getInstance().getIpDispatch().getForegroundDispatchCall();
                    final DispatchConnection connection = call.getConnection();

                    if (connection != null)
                        mSeconds = (System.currentTimeMillis() - connection.getStartCallTime()) / 1000;

                    // The task runs on the Timer thread, so the text change is posted to the UI
                    // thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mStatusText.setText(DateUtils.formatElapsedTime(mSeconds));
                        }
                    });
                }
            };

            mCallTimer = new Timer();
            // First tick after one second, then every second.
            mCallTimer.schedule(timerTask, 1000, 1000);
            mStatusText.setText(DateUtils.formatElapsedTime(0));
        }
    }

    private void stopTimer() {
        if (mCallTimer != null) {
            mCallTimer.cancel();
            // Cleared so a later startTimer can create a fresh timer.
            mCallTimer = null;
        }
    }

    private void answerCall() {
        CallNotificationManager.INSTANCE.clearPendingFullDuplexNotification();
        final Dispatch dispatch = MainApp.getInstance().getIpDispatch();
        try {
            OLog.customerKpi("FULL_DUPLEX_ACCEPT", Dispatch.Technology.OMICRON);
            // A DispatchCallStateException is logged and swallowed, so the screen keeps its
            // current state.
            dispatch.acceptFullDuplex();
        } catch (DispatchCallStateException e) {
            OLog.e(TAG, "Can't accept full duplex call.");
        }
    }

    /**
     * hangUp is true only for a user click; the disconnect path passes false.
     */
    private void endCall(boolean hangUp) {
        stopTimer();
        unregisterAudioQualityScore();

        // Buttons are disabled only when the fragment is attached, so a detached fragment's views
        // are not touched.
        if (mControlFrame != null && mControlFrame.isAdded()) {
            mControlFrame.setButtonsEnabled(false);
        }

        mStatusText.setText(R.string.fd_endcall);

        if (hangUp) {
            hangUp();
        }

        Handler handler = new Handler();
        // Finishing one second later leaves the end-call text visible briefly.
        handler.postDelayed(new Runnable() {
            public void run() {
                finish();
            }
        }, 1000);
        releaseProximityWakeLock();
    }

    private void setControlFrame(AbstractFullDuplexControlFragment fragment, boolean playTransition) {
        // Only a different instance replaces the fragment in control_layout.
        if (mControlFrame != fragment) {
            mControlFrame = fragment;

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.control_layout, fragment);
            if (playTransition) {
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            }
            // commitAllowingStateLoss lets a swap triggered by a callback after the activity saved
            // its state go through without throwing.
            transaction.commitAllowingStateLoss();
        }
    }

    private void hangUp() {
        final MainServiceBinder binder = getMainServiceBinder();
        if (binder != null) {
            binder.hangup();
        }
    }

    private final MainService.IDispatchConnectionListener mDispatchConnectionListener = new MainService.IDispatchConnectionListener() {
        @Override
        public boolean canHandleConnection(DispatchConnection connection) {
            // Only private call connections flagged full duplex are handled.
            return (connection instanceof PrivateCallConnection &&
                    ((PrivateCallConnection)connection).isFullDuplex());
        }

        @Override
        public void onDispatchStateChanged(DispatchCall.State newState) {
            // State changes are ignored once finishing, so no fragment swap or timer starts during
            // teardown.
            if (!isFinishing()) {
                updateUiForDispatchCallState(newState);
            }
        }

        @Override
        public void onDispatchDisconnect(DispatchConnection connection) {
            endCall(false);
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A volume key stops the tone when not in a call. In a call it steps the voice-call volume
        // by one within 0 and the stream maximum. With a maximum of 7, up from 6 gives 7 and up
        // from 7 stays 7. The new level goes to the native client and is saved as a preference.
        boolean isVolumeButtonPressed = keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP;
        if (isVolumeButtonPressed) {
            if (!mInCall) {
                NDMAudioManager.getInstance().stopTone();
            } else {
                final int currentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
                final int newVolume;

                if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                    newVolume = Math.max(0, currentVolume - 1);
                } else {
                    final int amMaxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
                    newVolume = Math.min(amMaxVolume, currentVolume + 1);
                }

                NdmRil.mNdmClient.setNativeVolume(newVolume);

                SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(this).edit();
                edit.putInt("preference_fd_volume", newVolume).apply();
            }
        }

        // The key is then offered to the control fragment, which consumes only the call key, and
        // otherwise to the default handling.
        return (mControlFrame != null && mControlFrame.onKeyDown(keyCode)) || super.onKeyDown(keyCode, event);
    }

    @Override
    public void onAnswerClicked() {
        answerCall();
    }

    @Override
    public void onHangUpClicked() {
        endCall(true);
    }

    @Override
    public void onBackPressed() {
        // Back navigation is ignored on the call screen.
    }

    private boolean canAcquireProximityWakeLock() {
        // Allowed only in the foreground and while NDMAudioManager reports active path 0.
        return !mIsPaused && NDMAudioManager.getInstance().getActivePath()
                == 0;
    }

    @SuppressLint("WakelockTimeout")
    private void acquireProximityWakeLock() {
        if (mProximityWakeLock != null && canAcquireProximityWakeLock()) {
            mProximityWakeLock.acquire();
        }
    }

    private void releaseProximityWakeLock() {
        if (mProximityWakeLock != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // On Lollipop and later the screen stays off until nothing is near the proximity
                // sensor; earlier versions release at once.
                mProximityWakeLock.release(PowerManager.RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY);
            } else {
                mProximityWakeLock.release();
            }
        }
    }

    private class LoadContactTask extends ContactLoadTask {

        LoadContactTask(Context context, boolean isMyselfReady) {
            super(context, isMyselfReady);
        }

        @Override
        protected void onPostExecute(Contact contact) {
            // The profile always carries the address, and the name only when the lookup found a
            // non-empty one. The image is loaded in either case.
            Profile profile = new Profile();
            profile.setUfmi(mAddress);

            if (contact != null && !TextUtils.isEmpty(contact.getName())) {
                profile.setName(contact.getDisplayName());
                mTitleText.setText(contact.getName());
                mSubtitleText.setText(contact.getUfmi());
            }

            ProfileUtils.loadImage(profile, mContactImage, ProfileUtils.AvatarSize.FULL_DUPLEX);
        }
    }

    /**
     * Non-null only between startTimer and stopTimer.
     */
    private Timer mCallTimer;
    private MainServiceBinder getMainServiceBinder() {
        return MainApp.getInstance().getMainServiceBinder();
    }
}
