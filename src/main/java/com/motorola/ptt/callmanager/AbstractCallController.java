/*
 * Runs one push-to-talk conversation screen, turning PTT key presses and dispatch call states into
 * calls, voice notes and UI updates. Key events from InputManager are passed through a
 * PttEventDispatcher into onDispatchButtonDown/Up, which dial, record a manual voice note or stop
 * an auto voice note. Call state changes for the current address are fanned out to the container
 * and to the top, content and bottom fragments. start() registers every listener and destroy()
 * removes them, and start() only adds the dispatch listener when setAddress has already set an
 * address. When a call disconnects, or a press finds the service down, an auto voice note may be
 * recorded and sent through ContentManager; two shared flags mark that recording as active.
 */
package com.motorola.ptt.callmanager;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.KeyEvent;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.model.LatLng;
import com.motorola.ptt.MainApp;
import com.motorola.ptt.MainService;
import com.motorola.ptt.PttErrorMessage;
import com.motorola.ptt.PttErrorType;
import com.motorola.ptt.PttTonePlayer;
import com.motorola.ptt.R;
import com.motorola.ptt.analytics.AnalyticsWrapper;
import com.motorola.ptt.analytics.EventSource;
import com.motorola.ptt.capabilities.Capabilities;
import com.motorola.ptt.capabilities.CapabilityManager;
import com.motorola.ptt.conversation.ConversationContentFragment;
import com.motorola.ptt.conversation.TopBarFragment;
import com.motorola.ptt.conversation.buttonbar.ui.ConfirmationControlBar;
import com.motorola.ptt.conversation.buttonbar.ui.ConfirmationControlBarListener;
import com.motorola.ptt.conversation.buttonbar.ui.ControlBarListener;
import com.motorola.ptt.conversation.buttonbar.ui.DispatchControlBar;
import com.motorola.ptt.conversation.buttonbar.ui.PendingAccountControlBar;
import com.motorola.ptt.conversation.buttonbar.ui.TwoButtonsControlBar;
import com.motorola.ptt.conversation.buttonbar.ui.messaging.MessageControlBar;
import com.motorola.ptt.conversation.buttonbar.ui.messaging.MessageControlBarListener;
import com.motorola.ptt.conversation.buttonbar.ui.vn.VoiceNoteControlBar;
import com.motorola.ptt.conversation.buttonbar.ui.vn.VoiceNoteControlBarListener;
import com.motorola.ptt.conversation.location.ui.LiveMapContentFragment;
import com.motorola.ptt.conversation.location.ui.MapContentFragment;
import com.motorola.ptt.conversation.ui.ConversationActivity;
import com.motorola.ptt.crowd.CrowdDAO;
import com.motorola.ptt.frameworks.audio.MDTAudioSystem;
import com.motorola.ptt.frameworks.audio.NDMAudioManager;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCall;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchConnection;
import com.motorola.ptt.frameworks.dispatch.internal.attachments.ContentManager;
import com.motorola.ptt.frameworks.dispatch.internal.iden.PrivateCallConnection;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.input.DeviceInputEvent;
import com.motorola.ptt.input.InputEventListener;
import com.motorola.ptt.input.InputManager;
import com.motorola.ptt.invitefriend.InviteFriendDialog;
import com.motorola.ptt.recorder.CallRecorderManager;
import com.motorola.ptt.recorder.RecordingInfo;
import com.motorola.ptt.util.AccountUtils;
import com.motorola.ptt.util.BluetoothUtils;
import com.motorola.ptt.util.NetworkUtils;
import com.motorola.ptt.util.PttUtils;
import com.motorola.ptt.vn.VoiceNoteData;
import com.motorola.ptt.vn.VoiceNotePlayer;
import com.motorola.ptt.vn.VoiceNoteRecorder;

import java.io.File;
import java.lang.ref.WeakReference;

public abstract class AbstractCallController implements IConversationController,
        InputEventListener, PTTEventHandler {

    /**
     * Picks how to record an auto voice note for a one-to-one target. If the target was not
     * offline, the source preference decides (-1 cancel, 1 record, otherwise ask). If it was
     * offline, a target preference of 1 or 0 records at once and any other value cancels. The
     * shared recorder's listener is swapped before starting, so the finished file reaches the
     * handler for that side.
     */
    private void startPrivateAutoVoiceNote() {
        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(mContext);
        VoiceNoteRecorder recorder = VoiceNoteRecorder.getInstance();
        // Read before the branch but used only when the target is offline; the default 0 means an
        // unset preference still records.
        int targetPref = sharedPreferences.getInt("preference_target_auto_voice_note", 0);
        if (!mIsTargetOffline) {
            // Installed before the switch, so the listener is already in place when the dialog's
            // positive action starts recording later.
            recorder.setRecordingListener(mSourcePrivateAutoVoiceNoteListener);
            int sourcePref = sharedPreferences.getInt("preference_source_auto_voice_note", 0);
            // -1: never record, 1: always record, otherwise ask the user
            switch (sourcePref) {
                case -1:
                    cancelAutoVoiceNote(null);
                    break;
                case 1:
                    startPrivateAutoVoiceNote(recorder);
                    break;
                default:
                    // The positive runnable records with the source listener already set; the
                    // negative one cancels and returns the UI to idle.
                    showAutoVoiceNoteDialog(new Runnable() {
                        @Override
                        public void run() {
                            startPrivateAutoVoiceNote(recorder);
                        }

                    }, new Runnable() {
                        @Override
                        public void run() {
                            cancelAutoVoiceNote(null);
                        }
                    });
                    // While the dialog is open the UI is held in CONNECTING, which also keeps
                    // mCanDismissConversationContainer false until the user answers.
                    updateUiForDispatchCallState(DispatchCall.State.CONNECTING);
                    break;
            }
        } else if (targetPref == 1 || targetPref == 0) {
            recorder.setRecordingListener(mTargetPrivateAutoVoiceNoteListener);
            startPrivateAutoVoiceNote(recorder);
        } else {
            cancelAutoVoiceNote(null);
        }
    }

    /**
     * Crowd auto voice notes skip preferences and dialogs entirely: recording starts at once, and
     * mCrowdAutoVoiceNoteListener sends the result.
     */
    private void startCrowdAutoVoiceNote() {
        VoiceNoteRecorder recorder = VoiceNoteRecorder.getInstance();
        recorder.setRecordingListener(mCrowdAutoVoiceNoteListener);
        recorder.startRecording(mContext, mAddress);
        // Once set, the next PTT press or release, endCall, or disconnect treats the event as a
        // request to stop this recording.
        mIsCrowdAutoVoiceNoteRecording = true;
        // Entering TALKING also runs the onCallSetupUpdated and onFloorEstablished(true) hooks, so
        // subclasses see a recording as a talk burst.
        updateUiForDispatchCallState(DispatchCall.State.TALKING);
    }

    /**
     * Shared by the private and crowd paths. A null file, a missing ContentManager or a file that
     * no longer exists is only logged. Unlike sendVoiceNote(File), this uses the four-argument
     * sendVoiceNote overload, passing true and 0.
     */
    private void sendAutoVoiceNote(File file) {
        if (file != null) {
            ContentManager contentManager = ContentManager.getInstance();
            if (contentManager == null) {
                OLog.e(TAG, "Failed to send voice note file because content manager is null");
            } else if (!file.exists()) {
                OLog.e(TAG, "Failed to send voice note file because file does not exist");
            } else {
                contentManager.sendVoiceNote(file.getAbsolutePath(),
                        getAddress(), true, 0);
            }
        } else {
            OLog.d(TAG, "No auto voice note file to be sent");
        }
    }

    private void sendPrivateAutoVoiceNote(File file) {
        // The UI and flag are reset before sending, so sendAutoVoiceNote's early returns cannot
        // leave the recording state set.
        updateUiForDispatchCallState(DispatchCall.State.IDLE_OR_DISCONNECTED);
        mIsPrivateAutoVoiceNoteRecording = false;
        sendAutoVoiceNote(file);
    }

    /**
     * Stops the shared recorder and then resets both flags and the UI at once through
     * cancelAutoVoiceNote(null). Passing null deletes nothing here; any file produced is left to
     * whichever RecordingListener is installed.
     */
    private void stopAutoVoiceNote() {
        VoiceNoteRecorder recorder = VoiceNoteRecorder.getInstance();
        recorder.stopRecording();
        cancelAutoVoiceNote(null);
    }

    private void showAutoVoiceNoteDialog(Runnable positiveRunnable, Runnable negativeRunnable) {
        // The container is only weakly held and may already be gone.
        IConversationContainer container = mConversationContainer.get();
        // The dialog exists only on ConversationActivity. For any other container neither runnable
        // runs, and the caller's UI state stays as it was.
        if (container instanceof ConversationActivity) {
            final ConversationActivity activity = (ConversationActivity) container;
            // Posted to the UI thread. mIsTargetOffline is read when the lambda executes, not when
            // it is posted.
            activity.runOnUiThread(() -> activity.showAutoVoiceNoteDialog(
                    mIsTargetOffline, positiveRunnable, negativeRunnable));
        } else {
            OLog.d(TAG, "Ptt disconnected, but not from ConversationActivity");
        }
    }

    /**
     * Fragment tags passed to setContentFrame for the live and static map screens.
     */
    private static final String LIVE_MAP_FRAGMENT_TAG = "live_map_fragment";

    private static final String MAP_FRAGMENT_TAG = "map_fragment";

    private static final String TAG = "AbstractCallController";

    /**
     * The application instance from MainApp, not the activity, so it stays valid after the
     * container is gone.
     */
    protected final Context mContext;

    /**
     * Key under which mDispatchConnectionListener is registered with the service binder;
     * setAddress unregisters the old key before replacing it.
     */
    private String mAddress;

    /**
     * Wall-clock milliseconds at which CONNECTING was shown. IDLE_OR_DISCONNECTED and the first
     * TALKING set it to -1 so setup time is reported once per call.
     */
    private long mConnectingTimestamp;

    /**
     * Non-null only while registered with LocalBroadcastManager; start creates it once and destroy
     * unregisters it and sets it back to null.
     */
    private BroadcastReceiver mContentBroadcastReceiver;

    /**
     * Weak so the controller does not keep the screen alive; most uses check get() for null before
     * touching it.
     */
    protected WeakReference<IConversationContainer> mConversationContainer;

    /**
     * The bar currently shown at the bottom. Its runtime class tells which mode is active: voice
     * note, message, confirmation, pending account or dispatch.
     */
    protected TwoButtonsControlBar<? extends ControlBarListener> mControlBarFragment;

    /**
     * Created lazily by getContentFragment and reset by setAddress; null also tells
     * onDispatchButtonDown to attach the content and top frames.
     */
    private ConversationContentFragment mConversationContentFragment;

    /**
     * True while a manual voice note from VoiceNoteControlBar is recording, taken from
     * startRecording's return value.
     */
    private boolean mIsRecording;

    /**
     * Non-null only while the static map replaces the conversation content; the live map is not
     * tracked here.
     */
    private MapContentFragment mMapFragment;

    /**
     * Key events are queued here and handed back to this controller as a registered event handler;
     * it is started in start and quit in destroy.
     */
    private final PttEventDispatcher mPttEventDispatcher;

    private String mSubtitle;

    /**
     * When non-empty, this replaces the subtitle in updateTitle.
     */
    private String mSubtitleOverride;

    private String mTitle;

    protected TopBarFragment mTopBarFragment;

    private String mExtraInfo;

    /**
     * Starts true. updateUiForDispatchCallState sets it false for every state except
     * IDLE_OR_DISCONNECTED, and updateUiForVnRecording sets it false while recording.
     */
    private boolean mCanDismissConversationContainer = true;

    /**
     * Set while an auto voice note for a one-to-one target is being recorded; if either this flag
     * or the crowd flag is set, press, release, endCall and disconnect stop that recording.
     */
    public boolean mIsPrivateAutoVoiceNoteRecording = false;

    public boolean mIsCrowdAutoVoiceNoteRecording = false;

    /**
     * One-shot request, consumed by onBundleUpdated or requestStartCall, to start a call if the
     * dispatch button is still down.
     */
    private boolean mInitCallRequested;

    /**
     * Copied from the last disconnect cause; it selects between the source and target preference
     * paths in startPrivateAutoVoiceNote.
     */
    public boolean mIsTargetOffline = false;

    public boolean mShouldUseAutoVoiceNote = false;

    /**
     * Registered with the MainService binder per address in start, and removed in destroy and
     * setAddress.
     */
    private final MainService.IDispatchConnectionListener mDispatchConnectionListener =
            new MainService.IDispatchConnectionListener() {
                @Override
                public boolean canHandleConnection(DispatchConnection connection) {
                    // Declines only full-duplex private calls; every other connection, including
                    // half-duplex private calls, is handled by this controller.
                    return !((connection instanceof PrivateCallConnection)
                                && ((PrivateCallConnection) connection).isFullDuplex());
                }

                @Override
                public void onDispatchStateChanged(DispatchCall.State state) {
                    OLog.v(TAG, "onDispatchStateChanged, state = " + state);
                    updateUiForDispatchCallState(state);
                }

                @Override
                public void onDispatchDisconnect(DispatchConnection connection) {
                    // After a disconnect, an auto voice note already recording is stopped.
                    // Otherwise, if the connection asks for one and the device is online and
                    // attached, the crowd check comes first, then half-duplex private calls; any
                    // other case just returns the UI to idle.
                    mShouldUseAutoVoiceNote = connection.shouldUseAutoVoiceNote();
                    if (!mIsPrivateAutoVoiceNoteRecording && !mIsCrowdAutoVoiceNoteRecording) {
                        if(mShouldUseAutoVoiceNote) {
                            mIsTargetOffline = connection.
                                    getDisconnectCause().isTargetOffline();
                            // Without a network connection or attach, nothing is recorded and the
                            // UI goes back to idle.
                            if (NetworkUtils.isNetworkConnected(mContext)
                                    && MainApp.getInstance().isAttached()) {
                                // The crowd check runs before the connection type is looked at, so
                                // it wins whenever CallRecorderManager allows it for mAddress.
                                if (CallRecorderManager.canRecordAutoVoiceNote(mContext, mAddress)) {
                                    startCrowdAutoVoiceNote();
                                } else if (connection instanceof PrivateCallConnection
                                        && !((PrivateCallConnection) connection).isFullDuplex()) {
                                    startPrivateAutoVoiceNote();
                                } else {
                                    OLog.v(TAG, "onDispatchDisconnect");
                                    updateUiForDispatchCallState(
                                            DispatchCall.State.IDLE_OR_DISCONNECTED);
                                }
                            } else {
                                updateUiForDispatchCallState(
                                        DispatchCall.State.IDLE_OR_DISCONNECTED);
                            }
                        } else {
                            OLog.v(TAG, "onDispatchDisconnect");
                            updateUiForDispatchCallState(DispatchCall.State.IDLE_OR_DISCONNECTED);
                        }
                    } else {
                        stopAutoVoiceNote();
                    }
                }
            };

    /**
     * Swaps the bottom bar when the subscription-pending preference changes. Pending shows
     * PendingAccountControlBar; cleared asks the subclass for a bar with isDispatchReady false.
     * Nothing happens while the container is gone.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener mOnSharedPreferenceChangeListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if ("preference_subscription_pending".equals(key)) {
                IConversationContainer container = mConversationContainer.get();
                if (container != null) {
                    boolean pending = sharedPreferences.getBoolean(
                            "preference_subscription_pending", false);
                    if (pending) {
                        mControlBarFragment = PendingAccountControlBar.newInstance();
                    } else {
                        mControlBarFragment = newBottomFragment(false);
                    }
                    container.setBottomFrame(mControlBarFragment);
                }
            }
        }
    };

    /**
     * Keeps the proximity wake lock on while a voice note plays and releases it on pause or stop;
     * onUpdate and onFail do nothing.
     */
    private final VoiceNotePlayer.VoiceNotePlayerListener mVoiceNoteListener =
            new VoiceNotePlayer.VoiceNotePlayerListener() {
        @Override
        public void onPlay(long totalDuration) {
            IConversationContainer container = mConversationContainer.get();
            if (container != null) {
                container.setProximityWakeLock(true, false);
            }
        }

        @Override
        public void onPause(long currentPos) {
            IConversationContainer container = mConversationContainer.get();
            if (container != null) {
                container.setProximityWakeLock(false, false);
            }
        }

        @Override
        public void onStop(long currentPos) {
            IConversationContainer container = mConversationContainer.get();
            if (container != null) {
                container.setProximityWakeLock(false, false);
            }
        }

        @Override
        public void onUpdate(int progress) {
        }

        @Override
        public void onFail(long currentPos, VoiceNotePlayer.VoiceNotePlayerError error) {
        }
    };

    /**
     * Handles a finished recording for an offline target. The target preference is read again at
     * completion, so a change made during recording applies: 1 sends, -1 deletes the file, 0 asks,
     * and any other value does nothing.
     */
    private final VoiceNoteRecorder.RecordingListener mTargetPrivateAutoVoiceNoteListener =
            new VoiceNoteRecorder.RecordingListener() {
            @Override
            public void onSuccess(VoiceNoteData data) {
                SharedPreferences sharedPreferences = PreferenceManager
                        .getDefaultSharedPreferences(mContext);
                int targetPref = sharedPreferences.getInt("preference_target_auto_voice_note", 0);
                switch (targetPref) {
                    case 1:
                        sendPrivateAutoVoiceNote(data.getFile());
                        break;
                    case -1:
                        OLog.d(TAG, "Target auto voice note permission denied forever. (First time)");
                        cancelAutoVoiceNote(data.getFile());
                        break;
                    case 0:
                        // Both actions clear the private flag, through sendPrivateAutoVoiceNote or
                        // cancelAutoVoiceNote, and the flag stays true until one of them runs.
                        showAutoVoiceNoteDialog(() -> sendPrivateAutoVoiceNote(data.getFile()),
                            () -> cancelAutoVoiceNote(data.getFile())
                        );
                        // The UI drops to idle while the dialog is open. A PTT press in that
                        // window sees the flag still set and goes to stopAutoVoiceNote.
                        updateUiForDispatchCallState(DispatchCall.State.IDLE_OR_DISCONNECTED);
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onFail(VoiceNoteRecorder.RecordingError error) {
                // Failure only clears the UI and the flag; no file is sent or deleted.
                OLog.e(TAG, "Auto voice note failed: \n" + error.toString());
                updateUiForDispatchCallState(DispatchCall.State.IDLE_OR_DISCONNECTED);
                mIsPrivateAutoVoiceNoteRecording = false;
            }
        };

    /**
     * The record-or-ask choice was made before recording on the source side, so success always
     * sends.
     */
    private final VoiceNoteRecorder.RecordingListener mSourcePrivateAutoVoiceNoteListener =
            new VoiceNoteRecorder.RecordingListener() {
        @Override
        public void onSuccess(VoiceNoteData data) {
            sendPrivateAutoVoiceNote(data.getFile());
        }

        @Override
        public void onFail(VoiceNoteRecorder.RecordingError error) {
            OLog.e(TAG, "Auto voice note failed: \n" + error.toString());
            updateUiForDispatchCallState(DispatchCall.State.IDLE_OR_DISCONNECTED);
            mIsPrivateAutoVoiceNoteRecording = false;
        }
    };

    /**
     * The UI and flag are reset before sending, the same order as sendPrivateAutoVoiceNote.
     */
    private final VoiceNoteRecorder.RecordingListener mCrowdAutoVoiceNoteListener =
            new VoiceNoteRecorder.RecordingListener() {
        @Override
        public void onSuccess(VoiceNoteData data) {
            updateUiForDispatchCallState(DispatchCall.State.IDLE_OR_DISCONNECTED);
            mIsCrowdAutoVoiceNoteRecording = false;

            sendAutoVoiceNote(data.getFile());
        }

        @Override
        public void onFail(VoiceNoteRecorder.RecordingError error) {
            OLog.e(TAG, "Auto voice note failed: \n" + error.toString());
            updateUiForDispatchCallState(DispatchCall.State.IDLE_OR_DISCONNECTED);
            mIsCrowdAutoVoiceNoteRecording = false;
        }
    };

    /**
     * Only stores the weak container, the application context and a new dispatcher; nothing is
     * registered until start().
     */
    protected AbstractCallController(IConversationContainer container) {
        mConversationContainer = new WeakReference<>(container);
        mContext = MainApp.getInstance();
        mPttEventDispatcher = new PttEventDispatcher();
    }

    @Override
    public boolean canDismissConversationContainer() {
        return mCanDismissConversationContainer;
    }

    @Override
    public void destroy() {
        VoiceNotePlayer.getInstance().stop();
        mConversationContainer.clear();
        MainService.MainServiceBinder binder = getMainServiceBinder();
        if (binder != null && mAddress != null) {
            binder.removeDispatchConnectionListener(mAddress, mDispatchConnectionListener);
        }
        if (mContentBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(mContext)
                    .unregisterReceiver(mContentBroadcastReceiver);
            mContentBroadcastReceiver = null;
        }
        if (mVoiceNoteListener != null) {
            VoiceNotePlayer.getInstance().removeListener(mVoiceNoteListener);
        }
        mMapFragment = null;
        InputManager inputManager = InputManager.getInstance();
        inputManager.unregisterInputEventListener(this);
        // Handlers are cleared before quit so no queued PTT event reaches this controller after
        // teardown.
        mPttEventDispatcher.clearEventHandlers();
        mPttEventDispatcher.quit();

        PreferenceManager.getDefaultSharedPreferences(mContext)
                .unregisterOnSharedPreferenceChangeListener(mOnSharedPreferenceChangeListener);
    }

    @Override
    public void onDispatchButtonDown(DeviceInputEvent.Source source) {
        OLog.v(TAG, "onDispatchButtonDown, inputSource: " + source.name());
        MainService.MainServiceBinder binder = getMainServiceBinder();
        if (mIsPrivateAutoVoiceNoteRecording || mIsCrowdAutoVoiceNoteRecording) {
            stopAutoVoiceNote();
        } else if (binder == null) {
            OLog.e(TAG, "Unable to process PTT KeyDown Event");
        } else if (!binder.getIsPttPressed() && mControlBarFragment.isDismissible()) {
            if (!isValidAddress()) {
                PttErrorMessage.showErrorMessageFromApp(mContext,
                        PttErrorType.MESSAGE_DISPATCH_INVALID_NUMBER);
                PttTonePlayer.startTone(PttTonePlayer.TONE_PROP_NACK);
            } else if (isMicrophoneInUse()) {
                PttErrorMessage.showErrorMessageFromApp(mContext,
                        PttErrorType.MESSAGE_MICROPHONE_IS_BEING_USED);
            } else if (isVoiceNoteControlBarShown()) {
                // Only starts recording if not already recording, so a second press does not
                // restart the file.
                if (!mIsRecording) {
                    ((VoiceNoteControlBar) mControlBarFragment).startRecord();
                }
            } else {
                // Voice note playback is stopped before talking.
                VoiceNotePlayer.getInstance().stop();
                IConversationContainer container = mConversationContainer.get();
                // On the first press of a fresh conversation the content and top frames are
                // attached. The dial analytics event is logged only if the content was not already
                // visible.
                if (container != null && mConversationContentFragment == null) {
                    if (!isVisible()) {
                        AnalyticsWrapper.logActionDialed(EventSource.ActionSource.PTT);
                    }
                    container.setContentFrame(getContentFragment(), null);
                    container.setTopFrame(getTopFragment());
                    container.setProximityWakeLock(true, false);
                }
                // Chooses which service to check when dialing fails: OMICRON when the binder says
                // the address is an Omicron call, or when Omega is not allowed; NDM otherwise. For
                // example, with Omega disallowed, OMICRON is checked for any address.
                Dispatch.Technology technology =
                        getMainServiceBinder().isOmicronCall(mContext, mAddress)
                                || !MainApp.isOmegaAllowed()
                                ? Dispatch.Technology.OMICRON
                                : Dispatch.Technology.NDM;
                // dial returning true means a call was placed, so the dispatch bar is shown.
                if (dial(source)) {
                    showDispatchControlBar();
                } else if (!getMainServiceBinder().isInService(technology)) {
                    OLog.e(TAG, "Unable to process PTT KeyDown Event");
                    // Out of service: record an auto voice note instead of the call
                    if (!mIsPrivateAutoVoiceNoteRecording && !mIsCrowdAutoVoiceNoteRecording) {
                        if (NetworkUtils.isNetworkConnected(mContext)
                                && MainApp.getInstance().isAttached()) {
                            // Only the private path is tried here, and only when online and
                            // attached; the crowd check from onDispatchDisconnect is not repeated.
                            startPrivateAutoVoiceNote();
                        }
                    } else {
                        stopAutoVoiceNote();
                    }
                }
            }
        }
    }

    @Override
    public void onDispatchButtonUp(DeviceInputEvent.Source source) {
        OLog.v(TAG, "onDispatchButtonUp, inputSource: " + source.name());
        if (isVoiceNoteControlBarShown()) {
            if (mIsRecording) {
                ((VoiceNoteControlBar) mControlBarFragment).stopRecord();
            }
        } else {
            MainService.MainServiceBinder binder = getMainServiceBinder();
            // isDedicatedOrAccessory tells the binder whether the release came from a dedicated or
            // accessory button.
            if (binder != null
                    && !binder.processPttKeyEvent(KeyEvent.ACTION_UP,
                            isDedicatedOrAccessory(source), null, false)) {
                OLog.w(TAG, "Unable to process PTT KeyUp Event");
            }
            if (mIsPrivateAutoVoiceNoteRecording || mIsCrowdAutoVoiceNoteRecording) {
                stopAutoVoiceNote();
            }
        }
    }

    protected void endCall() {
        // Any auto voice note is stopped before hangup, so its flags and UI are reset even when no
        // binder is available.
        if (mIsPrivateAutoVoiceNoteRecording || mIsCrowdAutoVoiceNoteRecording) {
            stopAutoVoiceNote();
        }
        MainService.MainServiceBinder binder = getMainServiceBinder();
        if (binder != null) {
            binder.hangup();
        }
    }

    /**
     * The dispatcher is started before handlers are set, and this controller is registered under
     * handler keys 0 and 1.
     */
    private void initPttEventDispatcher() {
        mPttEventDispatcher.start();
        mPttEventDispatcher.setEventHandler(0, this);
        mPttEventDispatcher.setEventHandler(1, this);
    }

    @Override
    public String getAddress() {
        return mAddress;
    }

    @Override
    public void setAddress(String address) {
        if (mAddress != null && mAddress.equals(address)) {
            updateTitle();
        } else {
            MainService.MainServiceBinder binder = getMainServiceBinder();
            if (binder != null) {
                binder.removeDispatchConnectionListener(mAddress, mDispatchConnectionListener);
            }
            mAddress = address;
            mConversationContentFragment = null;
            mTopBarFragment = null;
            mTitle = null;
            mSubtitle = address;
            mExtraInfo = null;
        }
    }

    @Override
    public TopBarFragment getTopFragment() {
        if (mTopBarFragment == null) {
            mTopBarFragment = newTopBarFragment();
        }

        return mTopBarFragment;
    }

    @Override
    public TwoButtonsControlBar<? extends ControlBarListener> getBottomFragment(
            boolean isDispatchReady) {
        if (AccountUtils.hasSubscriptionError(mContext)) {
            mControlBarFragment = PendingAccountControlBar.newInstance();
        } else if (mControlBarFragment == null) {
            mControlBarFragment = newBottomFragment(isDispatchReady);
        }

        return mControlBarFragment;
    }

    /**
     * The internal overload assumes dispatch is ready. updateUiForDispatchCallState and
     * updateUiForVnRecording use it.
     */
    private TwoButtonsControlBar<? extends ControlBarListener> getBottomFragment() {
        return getBottomFragment(true);
    }

    /**
     * Can be null while the service is not bound; most callers check for that.
     */
    protected MainService.MainServiceBinder getMainServiceBinder() {
        return MainApp.getInstance().getMainServiceBinder();
    }

    @Override
    public ConversationContentFragment getContentFragment() {
        if (mConversationContentFragment == null) {
            // Built for the current address; setAddress resets it, so the next call creates a
            // fragment for the new address.
            mConversationContentFragment = ConversationContentFragment.newInstance(getAddress());
        }

        return mConversationContentFragment;
    }

    /**
     * Only SOURCE_ACCESSORY and SOURCE_DEDICATED return true; every other source, including
     * SOURCE_CUSTOM, returns false.
     */
    protected boolean isDedicatedOrAccessory(DeviceInputEvent.Source source) {
        return source.equals(DeviceInputEvent.Source.SOURCE_ACCESSORY)
                || source.equals(DeviceInputEvent.Source.SOURCE_DEDICATED);
    }

    @Override
    public boolean isActive() {
        // True only when the bottom bar exists, has a view that is shown, and is resumed.
        return mControlBarFragment != null
                && mControlBarFragment.getView() != null
                && mControlBarFragment.getView().isShown()
                && mControlBarFragment.isResumed();
    }

    @Override
    public boolean isVisible() {
        // The same test applied to the conversation content. It decides whether opening an action
        // counts as a new dial for analytics.
        return mConversationContentFragment != null
                && mConversationContentFragment.getView() != null
                && mConversationContentFragment.getView().isShown()
                && mConversationContentFragment.isResumed();
    }

    @Override
    public void updateUiForDispatchCallState(DispatchCall.State state) {
        boolean setProximityLock = false;
        boolean setWakelockOptimizationByPTTDevice = false;
        mCanDismissConversationContainer = false;
        MainService.MainServiceBinder binder = MainApp.getInstance().getMainServiceBinder();
        // Read once per update. Only CONNECTING and TALKING use it, to decide whether a paired PTT
        // device gets the wake lock optimization.
        boolean isPttButtonPressed = binder.isExternalPttPressed();

        switch (state) {
            case CONNECTING:
                OLog.v("OMICRON_INT_KPI", "UI_SHOWS_CONNECTING");
                // Starts the setup-time measurement that TALKING completes.
                mConnectingTimestamp = System.currentTimeMillis();
                VoiceNotePlayer.getInstance().stop();
                // The optimization applies only when an external PTT button is held and a PTT
                // device is paired.
                setWakelockOptimizationByPTTDevice = isPttButtonPressed
                        && BluetoothUtils.isPttDevicePaired();
                showDispatchControlBar();
                break;

            case LISTENING:
                OLog.v("OMICRON_INT_KPI", "UI_SHOWS_LISTENING");

                onFloorEstablished(false);

                // LISTENING is the only state that turns the proximity lock on.
                setProximityLock = true;
                setWakelockOptimizationByPTTDevice = BluetoothUtils.isPttDevicePaired();
                break;

            case TALKING:
                OLog.v("OMICRON_INT_KPI", "UI_SHOWS_TALKING");
                // Reports call setup time once. For example, CONNECTING at 1000 ms and TALKING at
                // 1450 ms gives onCallSetupUpdated(450); the timestamp then becomes -1, so a later
                // TALKING in the same call reports nothing.
                if (mConnectingTimestamp != -1) {
                    onCallSetupUpdated(System.currentTimeMillis() - mConnectingTimestamp);
                    mConnectingTimestamp = -1;
                }

                onFloorEstablished(true);

                setWakelockOptimizationByPTTDevice = isPttButtonPressed
                        && BluetoothUtils.isPttDevicePaired();
                break;

            case IDLE_OR_DISCONNECTED:
                OLog.v("OMICRON_INT_KPI", "UI_SHOWS_IDLE_OR_DISCONNECTED");
                // Only this state allows the container to be dismissed; it also cancels any
                // pending setup measurement.
                mCanDismissConversationContainer = true;
                mConnectingTimestamp = -1;
                break;

            default:
                break;
        }

        IConversationContainer container = mConversationContainer.get();

        if (container != null) {
            // In CONNECTING, TALKING and IDLE_OR_DISCONNECTED the proximity lock flag passed here
            // is false, so those states release the lock.
            container.setProximityWakeLock(setProximityLock, setWakelockOptimizationByPTTDevice);
            container.updateUiForDispatchCallState(state);
        }

        // getTopFragment creates the bar if needed, but it is only updated once it has a view and
        // an activity.
        TopBarFragment fragment = getTopFragment();
        if (fragment != null) {
            FragmentActivity activity = fragment.getActivity();
            if (fragment.getView() != null && activity != null) {
                activity.runOnUiThread(() -> fragment.updateUiForDispatchCallState(state));
            }
        }

        ConversationContentFragment contentFragment = getContentFragment();
        if (contentFragment != null) {
            FragmentActivity activity = contentFragment.getActivity();
            if (contentFragment.getView() != null && activity != null) {
                // The runnable fetches the content fragment again when it executes, rather than
                // using the instance checked above.
                activity.runOnUiThread(() ->
                        getContentFragment().updateUiForDispatchCallState(state));
            }
        }

        // With a subscription error this call builds a detached PendingAccountControlBar, whose
        // null view makes the update below skip it.
        TwoButtonsControlBar<? extends ControlBarListener> bottomFragment = getBottomFragment();
        if (bottomFragment != null) {
            FragmentActivity activity = bottomFragment.getActivity();
            if (bottomFragment.getView() != null && activity != null) {
                activity.runOnUiThread(() ->
                        getBottomFragment().updateUiForDispatchCallState(state));
            }
        }

        updateTitle();
    }

    @Override
    public void updateUiForVnRecording(boolean isRecording) {
        mCanDismissConversationContainer = !isRecording;
        IConversationContainer container = mConversationContainer.get();
        if (container != null) {
            container.updateUiForVnRecording(isRecording);
        }

        if (getTopFragment().getView() != null) {
            getTopFragment().updateUiForVnRecording(isRecording);
        }

        if (getContentFragment().getView() != null) {
            getContentFragment().updateUiForVnRecording(isRecording);
        }

        if ((getBottomFragment() != null) && (getBottomFragment().getView() != null)) {
            getBottomFragment().updateUiForVnRecording(isRecording);
        }
    }

    @Override
    public int getMenuResource() {
        return 0;
    }

    @Override
    public boolean onOptionsItemSelected(int itemId) {
        return false;
    }

    @Override
    public void onResume() {
        updateTitle();
    }

    /**
     * The subclass supplies the top bar; it is created lazily by getTopFragment.
     */
    protected abstract TopBarFragment newTopBarFragment();

    /**
     * The subclass supplies the bottom bar. showDispatchControlBar calls this with true and
     * expects a DispatchControlBar back.
     */
    protected abstract TwoButtonsControlBar<? extends ControlBarListener> newBottomFragment(
            boolean isDispatchReady);

    /**
     * Checked by onDispatchButtonDown and validateAddressAndToast before anything is dialed.
     */
    protected abstract boolean isValidAddress();

    @Override
    public void onBundleUpdated() {
        Bundle bundle = mConversationContainer.get().getExtras();
        boolean showConversationOption = bundle.getBoolean("extra_conversation_options", false);

        if (showConversationOption) {
            showDispatchControlBar();
        }

        final InputManager inputManager = InputManager.getInstance();

        if (mInitCallRequested && inputManager.isDispatchButtonDown()) {
            sendDispatchButtonDownEvent(DeviceInputEvent.Source.SOURCE_DEDICATED);
            mInitCallRequested = false;
        }
    }

    @Override
    public void setInitCallRequested(boolean init) {
        mInitCallRequested = init;
    }

    @Override
    public boolean onKeyDown(DeviceInputEvent inputEvent) {
        boolean handled = true;
        switch (inputEvent.getAction()) {
            case ACTION_PTT1:
            case ACTION_PTT2:
                IConversationContainer container = mConversationContainer.get();
                boolean canStart = container != null && container.canStartCall();
                if (canStart) {
                    sendDispatchButtonDownEvent(inputEvent.getSource());
                }
                break;
            default:
                handled = false;
                break;
        }
        return handled;
    }

    @Override
    public boolean onKeyUp(DeviceInputEvent inputEvent) {
        boolean handled = true;
        switch (inputEvent.getAction()) {
            case ACTION_PTT1:
            case ACTION_PTT2:
                sendDispatchButtonUpEvent(inputEvent.getSource());
                break;
            default:
                handled = false;
                break;
        }
        return handled;
    }

    @Override
    public void start() {
        MainService.MainServiceBinder binder = getMainServiceBinder();
        if (binder != null && mAddress != null) {
            binder.addDispatchConnectionListener(mAddress, mDispatchConnectionListener);
        } else {
            OLog.e(TAG, "Error to add dispatch connection listener at start.");
        }

        // The dispatcher must be started before any key event is sent through it.
        initPttEventDispatcher();

        if (mVoiceNoteListener != null) {
            VoiceNotePlayer.getInstance().addListener(mVoiceNoteListener);
        }

        if (mContentBroadcastReceiver == null) {
            mContentBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent.getAction() != null) {
                        switch (intent.getAction()) {
                            case "show_map_fragment":
                                // A missing location arrives as null, and setMapFragment(null)
                                // clears the content frame.
                                LatLng latLng = intent.getParcelableExtra("location");

                                setMapFragment(latLng);
                                break;
                            case "show_live_map_fragment":
                                // A missing id arrives as -1.
                                Long liveLocationId = intent.getLongExtra(
                                        "live_map_live_location_id", -1);
                                String address = intent.getStringExtra("address");

                                setLiveMapFragment(liveLocationId, address);
                                break;
                            case "show_conversation_fragment":
                                showContentFrame();
                                break;
                        }
                    }
                }
            };

            IntentFilter filter = new IntentFilter();
            filter.addAction("show_map_fragment");
            filter.addAction("show_live_map_fragment");
            filter.addAction("show_conversation_fragment");

            LocalBroadcastManager.getInstance(mContext).registerReceiver(
                    mContentBroadcastReceiver, filter);
        }

        InputManager.getInstance().registerInputEventListener(this);

        PreferenceManager.getDefaultSharedPreferences(mContext)
                .registerOnSharedPreferenceChangeListener(
                        mOnSharedPreferenceChangeListener);
    }

    @Override
    public void stop() {
        MainService.MainServiceBinder binder =
                MainApp.getInstance().getMainServiceBinder();

        // Release a PTT press that did not come from an external PTT button
        if (binder != null
                && binder.getIsPttPressed()
                && !binder.isExternalPttPressed()) {
            sendDispatchButtonUpEvent(DeviceInputEvent.Source.SOURCE_CUSTOM);
        }
    }

    /**
     * A location shows a static map tagged MAP_FRAGMENT_TAG; null clears the content frame and
     * forgets the map. With no container nothing changes, not even mMapFragment.
     */
    protected void setMapFragment(LatLng latLng) {
        IConversationContainer container = mConversationContainer.get();
        if (container != null) {
            if (latLng != null) {
                mMapFragment = MapContentFragment.newInstance(latLng);
                container.setContentFrame(mMapFragment, MAP_FRAGMENT_TAG);
            } else {
                mMapFragment = null;
                container.setContentFrame(null, null);
            }
        }
    }

    /**
     * The live map is not kept in a field, so isMapFragmentVisible stays false; showContentFrame
     * simply replaces it.
     */
    private void setLiveMapFragment(Long liveLocationId, String address) {
        IConversationContainer container = mConversationContainer.get();
        if (container != null) {
            LiveMapContentFragment mLiveMapFragment =
                    LiveMapContentFragment.newInstance(liveLocationId, address);
            container.setContentFrame(mLiveMapFragment, LIVE_MAP_FRAGMENT_TAG);
        }
    }

    /**
     * Starts a requested call if the dispatch button is still held down.
     */
    protected void requestStartCall() {
        if (mInitCallRequested) {
            if (InputManager.getInstance().isDispatchButtonDown()) {
                sendDispatchButtonDownEvent(DeviceInputEvent.Source.SOURCE_DEDICATED);
            }
            // Cleared whether or not the button was down, so each request is used at most once.
            mInitCallRequested = false;
        }
    }

    protected boolean isMapFragmentVisible() {
        return mMapFragment != null;
    }

    /**
     * Stores the three title pieces and pushes them through updateTitle.
     */
    protected void setTitle(String title, String subtitle, String extraInfo) {
        mTitle = title;
        mSubtitle = subtitle;
        mExtraInfo = extraInfo;

        updateTitle();
    }

    /**
     * Package-private shorthand with no extra info.
     */
    void setTitle(String title, String subtitle) {
        setTitle(title, subtitle, null);
    }

    /**
     * Replaces only the subtitle slot until it is cleared with the no-argument overload.
     */
    protected void setSubtitleOverride(String newSubtitle) {
        mSubtitleOverride = newSubtitle;

        updateTitle();
    }

    protected void setSubtitleOverride() {
        setSubtitleOverride(null);
    }

    /**
     * Without an override the stored pieces are shown as they are. With one, the override takes
     * the subtitle slot, and an empty title is filled by the stored subtitle. For example, title
     * empty, subtitle "A", override "B" gives setTitle("A", "B", extra).
     */
    private void updateTitle() {
        IConversationContainer container = mConversationContainer.get();
        if (container != null) {
            if (!TextUtils.isEmpty(mSubtitleOverride)) {
                OLog.d(TAG, mSubtitleOverride);
                if (TextUtils.isEmpty(mTitle)) {
                    container.setTitle(mSubtitle, mSubtitleOverride, mExtraInfo);
                } else {
                    container.setTitle(mTitle, mSubtitleOverride, mExtraInfo);
                }
            } else {
                container.setTitle(mTitle, mSubtitle, mExtraInfo);
            }
        }
    }

    /**
     * Reports a busy microphone only after three checks. A missing binder or an active telephony
     * call returns false, and so does dispatch listen mode. Otherwise the result is true only when
     * MDTAudioSystem says the mic is unavailable.
     */
    private boolean isMicrophoneInUse() {
        MainService.MainServiceBinder binder = getMainServiceBinder();

        if (binder == null
                || binder.isTelephonyCallActive()) {
            return false;
        }

        if (NDMAudioManager.getDispatchMode() == MDTAudioSystem.MODE_DISPATCH_LISTEN) {
            return false;
        }

        if (!MDTAudioSystem.getInstance().isMicAvailable()) {
            return true;
        }

        return false;
    }

    /**
     * Shows the same error and NACK tone as onDispatchButtonDown for an invalid address, and
     * returns the check's result.
     */
    protected boolean validateAddressAndToast() {
        boolean validate = isValidAddress();
        if (!validate) {
            OLog.w(TAG, "invalid target address");
            PttErrorMessage.showErrorMessageFromApp(mContext,
                    PttErrorType.MESSAGE_DISPATCH_INVALID_NUMBER);
            PttTonePlayer.startTone(PttTonePlayer.TONE_PROP_NACK);
        }
        return validate;
    }

    /**
     * Replaces the bar only when it is not already a DispatchControlBar. If
     * newBottomFragment(true) returns some other type, each call builds a new one.
     */
    protected void showDispatchControlBar() {
        if (!(mControlBarFragment instanceof DispatchControlBar)) {
            mControlBarFragment = newBottomFragment(true);

            IConversationContainer container = mConversationContainer.get();
            if (container != null) {
                container.setBottomFrame(mControlBarFragment);
            }
        }
    }

    /**
     * The message bar sends on a background thread and returns the content frame at once; cancel
     * goes back to the dispatch bar. Analytics are checked before the frames are set, so only
     * opening from outside the conversation counts.
     */
    protected void showMessageControlBar() {
        MessageControlBar controlBar = MessageControlBar.newInstance(getAddress());
        controlBar.setControlBarListener(new MessageControlBarListener() {
            @Override
            public void onSend(final String data) {
                // ContentManager work runs off the UI thread; getAddress() is read when the thread
                // runs.
                new Thread(() -> {
                    ContentManager contentManager = ContentManager.getInstance();
                    if (contentManager != null) {
                        contentManager.sendMessage(data, getAddress());
                    }
                }).start();
                showContentFrame();
            }
            @Override
            public void onCancel() {
                showDispatchControlBar();
            }
        });

        mControlBarFragment = controlBar;
        IConversationContainer container = mConversationContainer.get();
        if (container != null) {
            if (!isVisible()) {
                AnalyticsWrapper.logActionDialed(EventSource.ActionSource.Message);
            }
            container.setBottomFrame(controlBar);
            container.setTopFrame(getTopFragment());
            container.setContentFrame(getContentFragment(), null);
            container.updateOptionsMenu();
        }
    }

    /**
     * Builds the voice note bar. Its listener refuses to record during a PTT call and asks for
     * storage permission through a local broadcast when it is missing. Otherwise it records, and
     * success leads to the send confirmation bar.
     */
    protected void showVoiceNoteControlBar() {
        VoiceNoteControlBar controlBar = new VoiceNoteControlBar();
        if (!isVisible()) {
            AnalyticsWrapper.logActionDialed(EventSource.ActionSource.VoiceNote);
        }
        controlBar.setControlBarListener(new VoiceNoteControlBarListener() {
            @Override
            public boolean onStartRecording() {
                DispatchCall.State state = PttUtils.getCallState(null);
                if (state != DispatchCall.State.IDLE_OR_DISCONNECTED) {
                    PttErrorMessage.showErrorMessageFromApp(mContext,
                            PttErrorType.MESSAGE_ALREADY_IN_PTT_CALL);
                } else if (ContextCompat.checkSelfPermission(mContext,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {

                    // Another component must listen for this broadcast; the extra carries the
                    // warning string's resource id.
                    Intent intent = new Intent("action_request_storage_permission");
                    intent.putExtra("extra_message",
                            R.string.record_voice_note_permission_warning);

                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                } else {
                    VoiceNotePlayer.getInstance().stop();

                    VoiceNoteRecorder recorder = VoiceNoteRecorder.getInstance();
                    // Replaces any listener on the shared recorder, including an auto voice note
                    // listener.
                    recorder.setRecordingListener(new VoiceNoteRecorder.RecordingListener() {
                        @Override
                        public void onSuccess(final VoiceNoteData data) {
                            showVoiceNoteConfirmation(data);
                        }

                        @Override
                        public void onFail(VoiceNoteRecorder.RecordingError error) {
                            // Error values without a case show no message, but every failure
                            // returns to the dispatch bar.
                            IConversationContainer container = mConversationContainer.get();
                            if (container != null) {
                                switch (error) {
                                    case INSUFFICIENT_SPACE:
                                        container.showErrorMessage(R.string.vn_nospace);
                                        break;
                                    case EMPTY_FILE:
                                        container.showErrorMessage(R.string.vn_emptyfile);
                                        break;
                                    case CANT_WRITE_FILE:
                                        container.showErrorMessage(R.string.vn_crfailed);
                                        break;
                                    case MICROPHONE_BUSY:
                                        container.showErrorMessage(
                                                R.string.error_microphone_is_being_used);
                                        break;
                                }
                            }
                            showDispatchControlBar();
                        }
                    });

                    // The recorder's result drives both the flag and the UI; true blocks dismissal
                    // through updateUiForVnRecording.
                    mIsRecording = recorder.startRecording(mContext, getAddress());
                    updateUiForVnRecording(mIsRecording);
                }
                return mIsRecording;
            }

            @Override
            public void onStopRecording() {
                VoiceNoteRecorder recorder = VoiceNoteRecorder.getInstance();
                recorder.stopRecording();

                mIsRecording = false;
                updateUiForVnRecording(false);
            }

            @Override
            public void onCancelVoiceNote() {
                showDispatchControlBar();
            }
        });

        // Setting this bar as current makes later PTT presses and releases call startRecord and
        // stopRecord.
        mControlBarFragment = controlBar;
        IConversationContainer container = mConversationContainer.get();
        if (container != null) {
            container.setBottomFrame(controlBar);
            container.setTopFrame(getTopFragment());
            container.setContentFrame(getContentFragment(), null);
        }
    }

    @Override
    public boolean isVoiceNoteRecording() {
        return mIsRecording;
    }

    private boolean isVoiceNoteControlBarShown() {
        return (mControlBarFragment instanceof VoiceNoteControlBar);
    }

    /**
     * Accept sends the file if it still exists; cancel deletes it and returns to the dispatch bar;
     * ignore deletes it and leaves the bar. Accept checks crowd activity and target capability on
     * a background thread, while the UI goes back to content and the dispatch bar without waiting.
     */
    private void showVoiceNoteConfirmation(VoiceNoteData data) {
        ConfirmationControlBar controlBar =
                ConfirmationControlBar.newInstance(R.string.vn_sendvn, false);
        final File vnFile = data.getFile();
        controlBar.setControlBarListener(new ConfirmationControlBarListener() {
            @Override
            public void onAccept() {
                if (vnFile.exists()) {
                    // The CapabilityManager instance is taken before the thread starts.
                    final CapabilityManager capMan = CapabilityManager.getInstance(mContext);
                    new Thread(() -> {
                        String targetAddress = getAddress();
                        if (PttUtils.isValidCrowdAddress(targetAddress)) {
                            CrowdDAO dao = new CrowdDAO();
                            // A voice note for an inactive crowd is deleted without telling the
                            // user.
                            if (!dao.isCrowdActive(MainApp.getInstance(), targetAddress))
                            {
                                deleteVoiceNote(vnFile);
                                return;
                            }
                        }
                        // If the cached capability does not allow voice notes, a refresh decides:
                        // capable sends, not capable offers an invite dialog, and a failure goes
                        // to handleCapabilityError.
                        if (capMan.isTargetVNCapable(targetAddress)) {
                            sendVoiceNote(vnFile);
                        } else {
                            capMan.updateTargetCapabilities(targetAddress,
                                new CapabilityManager.AbstractOnTargetCapabilitiesUpdateListener() {
                                    @Override
                                    public void onCapabilitiesUpdate(Capabilities capabilities) {
                                        if (capabilities.isVoiceNoteCapable()) {
                                            sendVoiceNote(vnFile);
                                        } else {
                                            IConversationContainer container =
                                                    mConversationContainer.get();
                                            if (container != null) {
                                                InviteFriendDialog dialog =
                                                        InviteFriendDialog.newInstance(
                                                                R.string.vn_invite);

                                                container.showDialog(dialog);
                                            }
                                        }
                                    }

                                    @Override
                                    public void onFail(
                                            CapabilityManager.TargetCapabilitiesUpdateError error) {
                                        handleCapabilityError(error);
                                    }
                                }
                            );
                        }
                    }).start();

                    showContentFrame();
                } else {
                    IConversationContainer container = mConversationContainer.get();
                    if (container != null) {
                        container.showErrorMessage(R.string.vn_filedelete_title);
                    }
                }
                // Runs after both accept branches, so the dispatch bar comes back even when the
                // file was missing.
                showDispatchControlBar();
            }

            @Override
            public void onCancel() {
                deleteVoiceNote(vnFile);
                showDispatchControlBar();
            }

            @Override
            public void onIgnore() {
                deleteVoiceNote(vnFile);
            }
        });

        mControlBarFragment = controlBar;
        IConversationContainer container = mConversationContainer.get();
        if (container != null) {
            container.setBottomFrame(controlBar);
        }
    }

    /**
     * Does nothing when ContentManager is unavailable.
     */
    final void sendVoiceNote(File file) {
        ContentManager contentManager = ContentManager.getInstance();
        if (contentManager != null) {
            contentManager.sendVoiceNote(file.getAbsolutePath(), getAddress());
        }
    }

    /**
     * Records with whatever listener was installed beforehand, then marks the private flag and
     * shows TALKING.
     */
    private void startPrivateAutoVoiceNote(VoiceNoteRecorder recorder) {
        recorder.startRecording(mContext, mAddress);
        mIsPrivateAutoVoiceNoteRecording = true;
        updateUiForDispatchCallState(DispatchCall.State.TALKING);
    }

    /**
     * Resets both auto flags and the UI and deletes the file if one is given. It is also the
     * common exit for stopAutoVoiceNote and the never-record preference.
     */
    private void cancelAutoVoiceNote(@Nullable File file) {
        OLog.d(TAG, "User decided not to send auto voice note");
        updateUiForDispatchCallState(DispatchCall.State.IDLE_OR_DISCONNECTED);
        mIsPrivateAutoVoiceNoteRecording = false;
        mIsCrowdAutoVoiceNoteRecording = false;
        deleteVoiceNote(file);
    }

    /**
     * Logs an error for a null file, a missing file or a failed delete alike, so the null passed
     * by stopAutoVoiceNote logs an error line.
     */
    final void deleteVoiceNote(@Nullable File file) {
        if (file == null || !file.exists() || !file.delete()) {
            OLog.e(TAG, "Canceled voice note. File failed to be deleted");
        } else {
            OLog.d(TAG, "Canceled voice note. Voice note file deleted.");
        }
    }

    /**
     * A static map is dropped before the conversation content and top bar are restored.
     */
    protected void showContentFrame() {
        IConversationContainer container = mConversationContainer.get();
        if (container != null) {
            if (mMapFragment != null) {
                setMapFragment(null);
            }
            container.setContentFrame(getContentFragment(), null);
            container.setTopFrame(getTopFragment());
        }
    }

    /**
     * Handed to mPttEventDispatcher, where initPttEventDispatcher registered this controller as
     * handler, instead of being handled inline.
     */
    protected void sendDispatchButtonDownEvent(DeviceInputEvent.Source source) {
        mPttEventDispatcher.dispatchPttDownEvent(source);
    }

    protected void sendDispatchButtonUpEvent(DeviceInputEvent.Source source) {
        mPttEventDispatcher.dispatchPttUpEvent(source);
    }

    /**
     * Returns true when a call was placed; false makes onDispatchButtonDown check service state.
     */
    protected abstract boolean dial(DeviceInputEvent.Source source);

    /**
     * No-op hook called once per call with the CONNECTING-to-TALKING time in milliseconds.
     */
    protected void onCallSetupUpdated(long time) {
    }

    /**
     * No-op hook called with true on TALKING and false on LISTENING.
     */
    protected void onFloorEstablished(boolean talking) {
    }

    @Override
    public void startEarlyWakeup() {
    }

    @Override
    public void onBackStackEntryChanged(String entry) {
    }

    /**
     * Creates the content fragment if needed, but updates it only once it has a view.
     */
    protected void updateUiForPttRecording(RecordingInfo recordingInfo) {
        ConversationContentFragment fragment = getContentFragment();
        if (fragment.getView() != null) {
            fragment.updateUiForPttRecording(recordingInfo);
        }
    }

    /**
     * Only SERVICE_DISABLED and NO_CONNECTION show something; other errors, or a missing
     * container, show nothing.
     */
    protected void handleCapabilityError(CapabilityManager.TargetCapabilitiesUpdateError error) {
        IConversationContainer container = mConversationContainer.get();
        if (container != null) {
            switch(error) {
                case SERVICE_DISABLED:
                    container.showAppIsOffDialog();
                    break;
                case NO_CONNECTION:
                    container.showErrorMessage(R.string.message_service_restricted);
                    break;
            }
        }
    }

} //end of class
