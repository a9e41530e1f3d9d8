/*
 * Drives the conversation screen for a one-to-one push-to-talk call with a single target address.
 * It validates the target, switches the bottom control bar between dispatch, confirmation, message
 * and voice note bars, and starts alerts, full duplex calls and contact or profile screens. It
 * polls the target's presence on a Timer and shows presence or call quality as the subtitle, using
 * the current dispatch call state to choose which. One Handler receives service-state and
 * audio-quality messages from the IP dispatch layer. That registration starts in the constructor
 * and ends in destroy, which also closes the call channel that startEarlyWakeup opens.
 */
package com.motorola.ptt.callmanager.privatecall;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.widget.Toast;

import com.motorola.ptt.DialogActivity;
import com.motorola.ptt.MainApp;
import com.motorola.ptt.MainService;
import com.motorola.ptt.R;
import com.motorola.ptt.analytics.AnalyticsWrapper;
import com.motorola.ptt.analytics.EventSource;
import com.motorola.ptt.callmanager.ContactBasedCallController;
import com.motorola.ptt.callmanager.IConversationContainer;
import com.motorola.ptt.callmanager.PermissionRequestHandler;
import com.motorola.ptt.capabilities.Capabilities;
import com.motorola.ptt.capabilities.CapabilitiesIndex;
import com.motorola.ptt.capabilities.CapabilityManager;
import com.motorola.ptt.conversation.PttTopBarFragment;
import com.motorola.ptt.conversation.TopBarFragment;
import com.motorola.ptt.conversation.buttonbar.ui.ConfirmationControlBar;
import com.motorola.ptt.conversation.buttonbar.ui.ConfirmationControlBarListener;
import com.motorola.ptt.conversation.buttonbar.ui.ControlBarListener;
import com.motorola.ptt.conversation.buttonbar.ui.DispatchControlBar;
import com.motorola.ptt.conversation.buttonbar.ui.PrivateControlBar;
import com.motorola.ptt.conversation.buttonbar.ui.PrivateControlBarListener;
import com.motorola.ptt.conversation.buttonbar.ui.TwoButtonsControlBar;
import com.motorola.ptt.conversation.privatefleet.ui.PrivateFleetMismatchDialog;
import com.motorola.ptt.conversation.privatefleet.ui.PrivateFleetTargetErrorDialog;
import com.motorola.ptt.conversation.ui.ContentTopBarFragment;
import com.motorola.ptt.conversation.ui.ContentTopBarListener;
import com.motorola.ptt.crowd.ui.AddToCrowdActivity;
import com.motorola.ptt.frameworks.audio.AudioQuality;
import com.motorola.ptt.frameworks.audio.ConfigurationUpdateClient;
import com.motorola.ptt.frameworks.dispatch.DispatchServiceState;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCall;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchConnection;
import com.motorola.ptt.frameworks.dispatch.internal.iden.IdenDispatchPhone;
import com.motorola.ptt.frameworks.dispatch.internal.iden.PrivateCallConnection;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.FloorStatus;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.frameworks.os.AsyncResult;
import com.motorola.ptt.input.DeviceInputEvent;
import com.motorola.ptt.invitefriend.InviteFriendDialog;
import com.motorola.ptt.presence.PresenceInfo;
import com.motorola.ptt.presence.PresenceListener;
import com.motorola.ptt.recorder.RecordingInfo;
import com.motorola.ptt.util.AccountUtils;
import com.motorola.ptt.util.ContactUtils;
import com.motorola.ptt.util.DateUtils;
import com.motorola.ptt.util.NetworkUtils;
import com.motorola.ptt.util.PttUtils;
import com.motorola.ptt.view.profile.ProfileActivity;
import com.motorola.ptt.vn.VoiceNotePlayer;

import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

public class PrivateCallController extends ContactBasedCallController {

    private static final String TAG = PrivateCallController.class.getSimpleName();
    /**
     * The two message codes are the `what` values mHandler switches on; they only need to differ
     * from each other.
     */
    private static final int AUDIO_QUALITY_SCORE = 0;
    private static final int SERVICE_STATE_CHANGED = 1;

    private PresenceListener mPresenceListener;
    private Timer mPresenceTimer;
    /**
     * Cached presence of the target, cleared whenever the address changes. It is shown as the
     * subtitle while the call is idle.
     */
    private PresenceInfo mLastPresenceInfo;
    /**
     * True once the call reached LISTENING, or TALKING outside a private auto voice note
     * recording; cleared on CONNECTING. When the call returns to idle it decides whether presence
     * polling is pushed back.
     */
    private boolean mIsCallEstablished;
    /**
     * At most one quality check runs at a time; registerAudioQualityScore cancels the previous
     * task before starting a new one.
     */
    private AsyncTask<Void, Void, AudioQuality> mAudioQualityTask = null;

    public PrivateCallController(IConversationContainer conversationContainer) {
        super(conversationContainer);
        // Field initializers run after super() returns and before this line, so mHandler is
        // already built when it is registered here. The registration is undone in destroy.
        MainApp.getInstance().getIpDispatch().registerForDispatchServiceStateChanged(mHandler, SERVICE_STATE_CHANGED, null);
    }

    /**
     * Built with the no-argument Handler constructor, so messages are handled on the looper of the
     * thread that creates the controller.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case AUDIO_QUALITY_SCORE:
                    AsyncResult result = (AsyncResult) msg.obj;
                    if (result == null) {
                        OLog.e(TAG, "handleMessage, AsyncResult in Message is null for Call Quality Indicator");
                    } else {
                        // The dispatch layer delivers the score inside an AsyncResult; a null
                        // AsyncResult is only logged.
                        AudioQuality audioQuality = (AudioQuality) result.result;
                        updateUiForCallQuality(audioQuality);
                    }
                    break;
                case SERVICE_STATE_CHANGED:
                    AsyncResult ar = (AsyncResult) msg.obj;
                    DispatchServiceState dss = (DispatchServiceState) ar.result;
                    // Back in service, presence polling restarts with no initial delay. Out of
                    // service, polling stops and the subtitle override is cleared. Other states
                    // change nothing.
                    switch (dss.getState()) {
                        case DispatchServiceState.STATE_IN_SERVICE:
                            requestPresence();
                            break;
                        case DispatchServiceState.STATE_OUT_OF_SERVICE:
                            cancelPresenceTimer();
                            setSubtitleOverride();
                            break;
                        default:
                            break;
                    }
                    break;
            }
        }
    };

    private void registerPresenceListener() {
        // Registers at most once; it needs the bound main service, so a call made before binding
        // only returns and a later call can try again.
        if (mPresenceListener == null) {
            MainService.MainServiceBinder binder = getMainServiceBinder();
            if (binder != null) {
                mPresenceListener = new PresenceListener() {

                    @Override
                    public void onPresenceChanged(PresenceInfo presenceInfo) {
                        // The listener hears presence for every address, so only updates for the
                        // current target are used. An unknown status stops polling without
                        // touching the subtitle.
                        if (presenceInfo.getAddress().equals(getAddress())) {
                            if (presenceInfo.isUnknown()) {
                                cancelPresenceTimer();
                            } else {
                                MainService.MainServiceBinder binder = getMainServiceBinder();
                                // While idle, each update is cached and shown at once. During a
                                // call only the first update is kept, so the subtitle keeps
                                // showing call state or quality, and the cached value is shown
                                // when the call goes idle.
                                if (binder != null && binder.getDispatchDetailState() == DispatchCall.State.IDLE_OR_DISCONNECTED) {
                                    mLastPresenceInfo = presenceInfo;
                                    setSubtitleOverride(mLastPresenceInfo);
                                } else if (mLastPresenceInfo == null) {
                                    mLastPresenceInfo = presenceInfo;
                                }
                            }
                        }
                    }
                };
                binder.addPresenceListener(mPresenceListener);
            }
        }
    }

    private void unregisterPresenceListener() {
        MainService.MainServiceBinder binder = getMainServiceBinder();
        if (binder != null) {
            // The field is reset only when the binder is available, so a later
            // registerPresenceListener can attach a new listener.
            binder.removePresenceListener(mPresenceListener);
            mPresenceListener = null;
        }
    }

    @Override
    public void setAddress(String newAddress) {
        super.setAddress(newAddress);
        // Presence belongs to the previous target, so it is dropped rather than shown under the
        // new address.
        mLastPresenceInfo = null;
        // Only a PrivateControlBar keeps its reference; any other bar, such as a confirmation or
        // message bar, is dropped.
        if (!(mControlBarFragment instanceof PrivateControlBar)) {
            mControlBarFragment = null;
        }
    }

    @Override
    public boolean onKeyDown(DeviceInputEvent inputEvent) {
        boolean keyEventHandled = super.onKeyDown(inputEvent);

        // The alert key is used only when the base class did not handle the event. It passes
        // allowToast false, so the alert is sent after validation without a confirmation bar.
        if (!keyEventHandled && inputEvent.getAction() == DeviceInputEvent.Action.ACTION_ALERT) {
            handleAlertClick(false);
            keyEventHandled = true;
        }

        return keyEventHandled;
    }

    @Override
    public void updateUiForDispatchCallState(DispatchCall.State dispatchState) {
        super.updateUiForDispatchCallState(dispatchState);

        switch (dispatchState) {
            case IDLE_OR_DISCONNECTED:
                // Only a call that really got established, with a known presence, pushes the next
                // presence query back by one full period. A blank presence is cached in its place.
                if (mIsCallEstablished && mLastPresenceInfo != null) {
                    resetPresenceTimer();
                    // Post blank presence
                    mLastPresenceInfo = new PresenceInfo(getAddress(), 0, 0);
                }
                // With no cached presence this clears the override instead.
                setSubtitleOverride(mLastPresenceInfo);
                break;
            case CONNECTING:
                // A new call attempt starts as not established until it reaches TALKING or
                // LISTENING.
                mIsCallEstablished = false;
                setSubtitleOverride();
                break;
            case TALKING:
                // Call quality is tracked only while talking. The other states go to the default
                // branch, which stops tracking and clears the quality subtitle.
                registerAudioQualityScore();
                // Recording an automatic private voice note reaches TALKING too, but it does not
                // mark the call as established.
                if (!mIsPrivateAutoVoiceNoteRecording) {
                    mIsCallEstablished = true;
                }

                requestRemoteRecording();
                break;

            case LISTENING:
                // Switches to the dispatch control bar unless a private control bar is already
                // shown.
                if (!(mControlBarFragment instanceof PrivateControlBar)) {
                    showDispatchControlBar();
                }
                mIsCallEstablished = true;

                requestRemoteRecording();
            default:
                unregisterAudioQualityScore();
                break;
        }
    }

    @Override
    public void start() {
        super.start();

        // Presence, capability precheck, profile loading and the message shortcut need a valid PTT
        // address. The call start request below runs in every case.
        if (!TextUtils.isEmpty(getAddress()) && isValidAddress()) {
            requestPresence();
            preCheckTargetCapabilities();
            IConversationContainer container = mConversationContainer.get();
            if (container != null) {
                container.requestProfiles(Collections.singletonList(getAddress()));
            }

            Bundle extras = getExtras();
            // Option value 2 in the launch extras opens the message bar right away. getExtras
            // never returns null, so a missing value reads as 0.
            if (extras.getInt("extra_conversation_options", 0) == 2) {
                handleMessageClick();
            }
        }

        requestStartCall();
    }

    /**
     * Returns the container's extras, or the shared empty Bundle when the container is gone or has
     * none, so callers can read from it without null checks.
     */
    private Bundle getExtras() {
        Bundle extras = null;
        IConversationContainer container = mConversationContainer.get();
        if (container != null) {
            extras = container.getExtras();
        }

        extras = extras == null ? Bundle.EMPTY : extras;
        return extras;
    }

    @Override
    public void onResume() {
        super.onResume();

        requestRemoteRecording();
    }

    /**
     * Updates the recording indicator from the foreground call, only when its connection is a
     * PrivateCallConnection. It runs on resume and on TALKING and LISTENING, so the indicator
     * follows the remote side starting or stopping a recording.
     */
    private void requestRemoteRecording() {
        Dispatch dispatch = MainApp.getInstance().getIpDispatch();
        DispatchCall call = dispatch.getForegroundDispatchCall();
        DispatchConnection connection = call.getConnection();
        if (connection instanceof PrivateCallConnection) {
            PrivateCallConnection conn = (PrivateCallConnection) connection;
            boolean remoteRecording = conn.isRemoteRecording();
            RecordingInfo info = new RecordingInfo(mContext, remoteRecording);
            updateUiForPttRecording(info);
        }
    }

    @Override
    public void destroy() {
        super.destroy();
        // Teardown undoes what the controller set up: the quality task, the presence timer, the
        // service-state registration from the constructor, the call channel opened by
        // startEarlyWakeup and the presence listener.
        if (mAudioQualityTask != null) {
            mAudioQualityTask.cancel(true);
        }
        cancelPresenceTimer();
        Dispatch dispatch = MainApp.getInstance().getIpDispatch();
        // The IP dispatch instance is cast to IdenDispatchPhone to close the channel, so it must
        // be that type here as well as in startEarlyWakeup.
        dispatch.unregisterForDispatchServiceStateChanged(mHandler);
        ((IdenDispatchPhone) dispatch).closeCallChannel();
        unregisterPresenceListener();
        super.destroy();
    }

    @Override
    public void startEarlyWakeup() {
        super.startEarlyWakeup();
        // Opens the call channel for the target before any call request. The target itself is
        // woken only when no dispatch call is in progress.
        IdenDispatchPhone dispatch = (IdenDispatchPhone) MainApp.getInstance().getIpDispatch();
        dispatch.initCallChannel(getAddress());
        MainService.MainServiceBinder mainServiceBinder = getMainServiceBinder();
        if (mainServiceBinder != null && mainServiceBinder.getDispatchDetailState() == DispatchCall.State.IDLE_OR_DISCONNECTED) {
            MainApp.getInstance().startEarlyWakeupOfTarget(getAddress());
        }
    }

    @Override
    public void onDispatchButtonDown(DeviceInputEvent.Source inputSource) {
        OLog.v(TAG, "onDispatchButtonDown, inputSource: " + inputSource.name());

        // validateAddressAndToast runs first, so an invalid address never reaches the fleet check.
        // validateFleet can block this thread until a capability refresh reports back when the
        // target's private-fleet capabilities are not cached.
        if (validateAddressAndToast() && validateFleet()) {
            super.onDispatchButtonDown(inputSource);
        }
    }

    @Override
    public TwoButtonsControlBar<? extends ControlBarListener> newBottomFragment(boolean permissionEnabled) {
        // Each button of the private bar is mapped to the matching handler in this controller.
        // Dispatch presses use SOURCE_CUSTOM so they go through the same key path as hardware
        // events.
        PrivateControlBar controlBar = PrivateControlBar.newInstance(getAddress(), permissionEnabled);
        controlBar.setControlBarListener(new PrivateControlBarListener() {
            @Override
            public void onDispatchButtonTouchDown() {
                sendDispatchButtonDownEvent(DeviceInputEvent.Source.SOURCE_CUSTOM);
            }

            @Override
            public void onDispatchButtonTouchUp() {
                sendDispatchButtonUpEvent(DeviceInputEvent.Source.SOURCE_CUSTOM);
            }

            @Override
            public void onCancelCall() {
                endCall();
            }

            @Override
            public void onMessageClicked() {
                handleMessageClick();
            }

            @Override
            public void onFullDuplexClicked(boolean allowToast) {
                handleFullDuplexClick(allowToast);
            }

            @Override
            public void onAlertClicked(boolean allowToast) {
                // An alert sent while the conversation is not visible also counts as a dialed
                // action. Every alert from the screen is logged with the Screen source.
                if (!isVisible()) {
                    AnalyticsWrapper.logActionDialed(EventSource.ActionSource.Alert);
                }
                AnalyticsWrapper.logAlertEvent(EventSource.AlertSource.Screen);
                handleAlertClick(allowToast);
            }

            @Override
            public void onVoiceNoteClicked() {
                handleVoiceNoteClick();
            }

            @Override
            public void optionsMenuStatusChanged(OptionsMenuStatus status) {
                // User interaction is disabled as soon as the menu starts opening and is enabled
                // again only once it has fully closed.
                IConversationContainer container = mConversationContainer.get();
                if (container != null) {
                    switch (status) {
                        case Opening:
                            container.dimContent(false);
                            container.setUserInteractionEnabled(false);
                            break;
                        case Closing:
                            container.dimContent(true);
                            break;
                        case Closed:
                            container.setUserInteractionEnabled(true);
                            break;

                    }
                }
            }

        });
        return controlBar;
    }

    @Override
    protected TopBarFragment newTopBarFragment() {
        ContentTopBarFragment topBar = PttTopBarFragment.newInstance(getAddress());

        // Set listeners
        topBar.setListener(new ContentTopBarListener() {

            @Override
            public void onAttachmentButtonClicked() {
                // The check runs on a new thread because validateFleet may wait for a capability
                // refresh.
                Thread thread = new Thread(new Runnable() {

                    @Override
                    public void run() {
                        if (isValidAddress() && validateFleet()) {
                            if (mTopBarFragment != null) {
                                ((ContentTopBarFragment) mTopBarFragment).showAttachmentFragment();
                            }
                        }
                    }
                });
                thread.start();
            }
        });

        return topBar;

    }

    @Override
    protected boolean isValidAddress() {
        // Only the address format is checked here; fleet membership is checked apart from it in
        // validateFleet.
        return PttUtils.isValidPttAddress(getAddress());
    }

    @Override
    public int getMenuResource() {
        CapabilityManager capabilityManager = CapabilityManager.getInstance(mContext);
        boolean enabledAddToCrowd = capabilityManager.isSelfCrowdCallCapable();

        // 0 means no menu. An invalid address always gets 0. Otherwise audio tuning mode takes
        // priority, then crowd support picks the standard menu, and neither gives 0.
        int menuResource = 0;
        if (PttUtils.isValidPttAddress(getAddress())) {
            if (ConfigurationUpdateClient.getInstance().getDevTuningMode()) {
                menuResource = R.menu.private_view_contact_audio_tuning_overflow_menu;
            } else if (enabledAddToCrowd) {
                menuResource = R.menu.private_view_contact_overflow_menu;
            }
        }

        return menuResource;
    }

    @Override
    public boolean onOptionsItemSelected(int menuItemId) {
        boolean handled = false;

        switch (menuItemId) {
            case R.id.menu_view_profile:
                showProfileScreen(getAddress());
                handled = true;
                break;

            case R.id.menu_add_contact:
                IConversationContainer container = mConversationContainer.get();
                if (container != null) {
                    // Contacts permission is requested with code 102. Once granted, an existing
                    // contact is shown, otherwise the insert-contact screen opens. On denial an
                    // error shows only when disableTitleButton is true.
                    PermissionRequestHandler handler = new PermissionRequestHandler() {

                        @Override
                        public void onPermissionGranted() {
                            if (ContactUtils.isValidUri(ContactUtils.getContactUri(mContext, getAddress()))) {
                                showContact(mContext);
                            } else {
                                addContact();
                            }
                        }

                        @Override
                        public void onPermissionDenied(boolean disableTitleButton) {
                            if (disableTitleButton) {
                                container.showErrorMessage(R.string.contacts_permission_denied);
                            }
                        }
                    };
                    container.requestPermission("android.permission.READ_CONTACTS",
                            102, handler);
                }
                handled = true;
                break;

            case R.id.menu_show_contact:
                showContact(mContext);
                handled = true;
                break;

            case R.id.menu_add_contact_to_group:
                addToCrowd();
                handled = true;
                break;
            case R.id.menu_alert:
                // A confirmation bar is used only when no dispatch call is active; during a call
                // the alert is sent directly after validation.
                handleAlertClick(!PttUtils.isDispatchCallActive());
                if (!isVisible()) {
                    AnalyticsWrapper.logActionDialed(EventSource.ActionSource.Alert);
                }
                AnalyticsWrapper.logAlertEvent(EventSource.AlertSource.Screen);
                handled = true;
                break;
            case R.id.menu_fd:
                handleFullDuplexClick(true);
                handled = true;
                break;
            case R.id.load_tuning_file_from_server:
                ConfigurationUpdateClient.getInstance().startUpdate();
                Toast.makeText(mContext, "Download new tuning file from server!", Toast.LENGTH_SHORT).show();
                handled = true;
                break;
            case R.id.change_vocoder:
                switchVocoderType();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(menuItemId);
        }

        return handled;
    }

    /**
     * Toggles the stored vocoder type between "2" and "1". A missing value reads as "2" and
     * becomes "1"; any value other than "2" becomes "2". The static default in FloorStatus changes
     * at once, while apply writes the preference in the background.
     */
    private void switchVocoderType() {
        SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(mContext);
        String vocoder = preference.getString("preference_omicron_vocoder_type", "2");
        SharedPreferences.Editor editor = preference.edit();
        switch (vocoder) {
            case "2":
                editor.putString("preference_omicron_vocoder_type", "1");
                FloorStatus.DEFAULT_VOCODER = 1;
                Toast.makeText(mContext, "Vocoder is now VSELP", Toast.LENGTH_SHORT).show();
                break;
            default:
                editor.putString("preference_omicron_vocoder_type", "2");
                FloorStatus.DEFAULT_VOCODER = 2;
                Toast.makeText(mContext, "Vocoder is now OPUS", Toast.LENGTH_SHORT).show();
        }
        editor.apply();
    }

    private void addToCrowd() {
        // With a subscription error the crowd screen does not open, and a pending-subscription
        // dialog is shown instead.
        if (!AccountUtils.hasSubscriptionError(mContext)) {
            // The analytics source is Conversation when this screen is visible and Dialer
            // otherwise.
            EventSource.AddToCrowdSource source =
                    isVisible() ? EventSource.AddToCrowdSource.Conversation : EventSource.AddToCrowdSource.Dialer;
            AnalyticsWrapper.logAddToCrowdOpened(source);

            Intent addToCrowdIntent = new Intent(mContext, AddToCrowdActivity.class);
            // FLAG_ACTIVITY_NEW_TASK lets the activity start from mContext even when that context
            // is not an Activity.
            addToCrowdIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            addToCrowdIntent.putExtra("address", getAddress());
            if (mContact != null) {
                addToCrowdIntent.putExtra("name", mContact.getDisplayName());
            }
            mContext.startActivity(addToCrowdIntent);
        } else {
            IConversationContainer container = mConversationContainer.get();
            if (container != null) {
                container.showSubscriptionPendingErrorDialog();
            }
        }
    }

    private void handleAlertClick(final boolean allowToast) {
        // The check runs on a new thread because validateFleet may block while waiting for a
        // capability refresh.
        new Thread(new Runnable() {

            @Override
            public void run() {
                if (validateAddressAndToast() && validateFleet()) {
                    // With allowToast, a confirmation bar replaces the bottom frame. Accept sends
                    // the alert and Cancel restores the dispatch bar; Ignore leaves the
                    // confirmation in place.
                    if (allowToast) {
                        ConfirmationControlBar confirmation =
                                ConfirmationControlBar.newInstance(R.string.send_alert_confirmation);
                        confirmation
                                .setControlBarListener(new ConfirmationControlBarListener() {

                                    @Override
                                    public void onAccept() {
                                        sendAlert();
                                        showDispatchControlBar();
                                    }

                                    @Override
                                    public void onCancel() {
                                        showDispatchControlBar();
                                    }

                                    @Override
                                    public void onIgnore() {
                                        // nothing to do
                                    }
                                });
                        // The confirmation is stored as the current control bar, so type checks
                        // such as in updateUiForCallQuality and setAddress see it until it is
                        // replaced.
                        mControlBarFragment = confirmation;
                        IConversationContainer conversationContainer = mConversationContainer.get();
                        if (conversationContainer != null) {
                            conversationContainer.setBottomFrame(mControlBarFragment);
                        }
                    } else {
                        sendAlert();
                    }
                }
            }
        }).start();
    }

    private void sendAlert() {
        MainService.MainServiceBinder mainServiceBinder = getMainServiceBinder();
        if (mainServiceBinder != null) {
            // Any voice note that is playing is stopped before the alert is dialed.
            VoiceNotePlayer.getInstance().stop();
            mainServiceBinder.dialCallAlert(getAddress());
            showContentFrame();
        }
    }

    private void handleFullDuplexClick(final boolean allowToast) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                // Runs on its own thread for the same blocking reason as handleAlertClick.
                if (validateAddressAndToast() && validateFleet()) {
                    CapabilityManager manager = CapabilityManager.getInstance(mContext);
                    // A cached full duplex capability is used as is. Otherwise a refresh is
                    // attempted, which needs an internet connection; without one the
                    // network-unavailable dialog opens instead.
                    if (manager.isTargetFullDuplexCapable(getAddress())) {
                        fullDuplexClickAction(allowToast);
                    } else {
                        if (!NetworkUtils.isInternetConnected()) {
                            mContext.startActivity(DialogActivity.showNetworkUnavailableDialog(mContext));
                        } else {
                            manager.updateTargetCapabilities(getAddress(),
                                    new CapabilityManager.AbstractOnTargetCapabilitiesUpdateListener() {
                                        @Override
                                        public void onCapabilitiesUpdate(Capabilities capabilities) {
                                            // After a refresh, a target that still lacks full
                                            // duplex gets an invite dialog, and the dispatch bar
                                            // is restored.
                                            if (capabilities.isFullDuplexCapable()) {
                                                fullDuplexClickAction(allowToast);
                                            } else {
                                                IConversationContainer container = mConversationContainer.get();
                                                if (container != null) {
                                                    container.showDialog(InviteFriendDialog.newInstance(R.string.fd_invite));
                                                }
                                                showDispatchControlBar();
                                            }
                                        }

                                        @Override
                                        public void onFail(CapabilityManager.TargetCapabilitiesUpdateError error) {
                                            handleCapabilityError(error);
                                        }
                                    });
                        }
                    }
                }
            }
        }).start();
    }

    private void handleMessageClick() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                if (validateAddressAndToast() && validateFleet()) {
                    CapabilityManager manager = CapabilityManager.getInstance(mContext);
                    // Follows the same cached-then-refresh pattern as full duplex, for messaging.
                    // A capable target gets the message bar and a title with contact details.
                    if (manager.isTargetMessageCapable(getAddress())) {
                        showMessageControlBar();
                        updateTitleWithContactInfo();
                    } else {
                        if (!NetworkUtils.isInternetConnected()) {
                            mContext.startActivity(DialogActivity.showNetworkUnavailableDialog(mContext));
                        } else {
                            manager.updateTargetCapabilities(getAddress(), new CapabilityManager.AbstractOnTargetCapabilitiesUpdateListener() {
                                @Override
                                public void onCapabilitiesUpdate(Capabilities capabilities) {
                                    if (capabilities.isMessageCapable()) {
                                        IConversationContainer container = mConversationContainer.get();
                                        if (container != null) {
                                            // The options menu is rebuilt after a refresh that
                                            // reports messaging, so menu entries that depend on
                                            // the new capabilities can update.
                                            container.updateOptionsMenu();
                                        }
                                        showMessageControlBar();
                                        updateTitleWithContactInfo();
                                    } else {
                                        IConversationContainer container = mConversationContainer.get();
                                        if (container != null) {
                                            // A target that is enterprise capable but cannot take
                                            // messages gets the enterprise invite with false as
                                            // its second argument. Any other target gets the
                                            // message invite. A failed refresh also falls back to
                                            // the dispatch bar.
                                            if (capabilities.isEnterpriseCapable()) {
                                                container.showDialog(InviteFriendDialog.newInstance(R.string.enterprise_invite,
                                                        false));
                                            } else {
                                                container.showDialog(InviteFriendDialog.newInstance(R.string.message_invite));
                                            }
                                        }
                                        showDispatchControlBar();
                                    }
                                }

                                @Override
                                public void onFail(CapabilityManager.TargetCapabilitiesUpdateError error) {
                                    handleCapabilityError(error);
                                    showDispatchControlBar();
                                }
                            });
                        }
                    }
                }
            }
        }).start();
    }

    private void handleVoiceNoteClick() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                if (validateAddressAndToast() && validateFleet()) {
                    CapabilityManager manager = CapabilityManager.getInstance(mContext);
                    // Same cached-then-refresh flow as handleMessageClick, but checks voice note
                    // support and shows the voice note bar.
                    if (manager.isTargetVNCapable(getAddress())) {
                        showVoiceNoteControlBar();
                        updateTitleWithContactInfo();
                    } else {
                        if (!NetworkUtils.isInternetConnected()) {
                            mContext.startActivity(DialogActivity.showNetworkUnavailableDialog(mContext));
                        } else {
                            manager.updateTargetCapabilities(getAddress(), new CapabilityManager.AbstractOnTargetCapabilitiesUpdateListener() {
                                @Override
                                public void onCapabilitiesUpdate(Capabilities capabilities) {
                                    if (capabilities.isVoiceNoteCapable()) {
                                        showVoiceNoteControlBar();
                                        updateTitleWithContactInfo();
                                    } else {
                                        IConversationContainer container = mConversationContainer.get();
                                        if (container != null) {
                                            if (capabilities.isEnterpriseCapable()) {
                                                container.showDialog(InviteFriendDialog.newInstance(R.string.enterprise_invite,
                                                        false));
                                            } else {
                                                container.showDialog(InviteFriendDialog.newInstance(R.string.vn_invite));
                                            }
                                        }
                                        showDispatchControlBar();
                                    }
                                }

                                @Override
                                public void onFail(CapabilityManager.TargetCapabilitiesUpdateError error) {
                                    handleCapabilityError(error);
                                    showDispatchControlBar();
                                }
                            });
                        }
                    }
                }
            }
        }).start();

    }

    /**
     * With the auto full duplex preference on (default off), the call starts with no confirmation.
     * Otherwise allowToast chooses between a confirmation bar and dialing at once.
     */
    private void fullDuplexClickAction(boolean allowToast) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        boolean autoFdEnabled = prefs.getBoolean("preference_auto_fd_call_enabled", false);

        if (autoFdEnabled) {
            performFullDuplexCall();
        } else {
            if (allowToast) {
                DispatchCall.State callState = PttUtils.getCallState(getAddress());
                // A call with this target exists unless its state is IDLE_OR_DISCONNECTED. In that
                // case a button-up event is sent first and the prompt reads as an upgrade instead
                // of a new call.
                boolean callExists = callState != DispatchCall.State.IDLE_OR_DISCONNECTED;
                if (callExists) {
                    sendDispatchButtonUpEvent(DeviceInputEvent.Source.SOURCE_CUSTOM);
                }
                ConfirmationControlBar confirmation =
                        ConfirmationControlBar.newInstance(callExists ? R.string.upgrade_fd_confirmation
                                : R.string.send_fd_confirmation);
                confirmation.setControlBarListener(new ConfirmationControlBarListener() {

                    @Override
                    public void onAccept() {
                        performFullDuplexCall();
                        showDispatchControlBar();
                    }

                    @Override
                    public void onCancel() {
                        showDispatchControlBar();
                    }

                    @Override
                    public void onIgnore() {
                        // nothing to do
                    }
                });
                mControlBarFragment = confirmation;
                IConversationContainer conversationContainer = mConversationContainer.get();
                if (conversationContainer != null) {
                    conversationContainer.setBottomFrame(mControlBarFragment);
                }
            } else {
                performFullDuplexCall();
            }
        }
    }

    private void performFullDuplexCall() {
        if (!isVisible()) {
            AnalyticsWrapper.logActionDialed(EventSource.ActionSource.FullDuplex);
        }
        IConversationContainer container = mConversationContainer.get();
        if (container != null) {
            DispatchCall.State callState = PttUtils.getCallState(getAddress());
            boolean callExists = callState != DispatchCall.State.IDLE_OR_DISCONNECTED;
            // Checks run in order. Another active call that is not with this target gives an
            // error, no network gives a restricted-service error, and a disabled service
            // preference gives the app-off dialog. Only then is a full duplex private call dialed.
            // The content frame is shown in every branch once the container exists.
            if (PttUtils.isDispatchCallActive() && !callExists) {
                container.showErrorMessage(R.string.error_user_already_in_call);
            } else if (!NetworkUtils.isNetworkConnected(mContext)) {
                container.showErrorMessage(R.string.message_service_restricted);
            } else {
                boolean enabled = PreferenceManager.getDefaultSharedPreferences(mContext).
                        getBoolean("service_enabled", false);
                if (!enabled) {
                    container.showAppIsOffDialog();
                } else {
                    // Logs a KPI with the technology of the foreground dispatch call before
                    // dialing.
                    OLog.customerKpi("UPGRADE_FULL_DUPLEX_REQUEST",
                            MainApp.getInstance().getIpDispatch().getForegroundDispatchCall().getTechnology());
                    MainService.MainServiceBinder mainServiceBinder = getMainServiceBinder();
                    if (mainServiceBinder != null) {
                        mainServiceBinder.dialPrivate(getAddress(), true);
                    }
                }
            }
            showContentFrame();
        }
    }

    /**
     * Returns whether the target may be called from this account. An AtomicBoolean holds the
     * result so the capability callback, which may run on another thread, can set it. A target in
     * the same fleet is accepted at once. If this account is in a private fleet, any other target
     * is refused with a mismatch dialog, and with no internet the result is false after the
     * network dialog.
     */
    private boolean validateFleet() {
        final AtomicBoolean validFleet = new AtomicBoolean(false);

        CapabilityManager capMng = CapabilityManager.getInstance(mContext);
        boolean selfIsPrivateFleet = capMng.isSelfPrivateFleetCapable();

        String targetAddress = getAddress();

        if (PttUtils.isSameFleet(targetAddress)) {
            validFleet.set(true);
        } else {
            if (selfIsPrivateFleet) {
                IConversationContainer container = mConversationContainer.get();
                if (container != null) {
                    container.showDialog(new PrivateFleetMismatchDialog());
                }
            } else if (!NetworkUtils.isInternetConnected()) {
                mContext.startActivity(DialogActivity.showNetworkUnavailableDialog(mContext));
            } else {
                CapabilitiesIndex capabilitiesSet = CapabilitiesIndex.PrivateFleet;
                Capabilities capabilities = capMng.getCapabilitiesForAddress(targetAddress);
                // Valid cached private-fleet capabilities are checked straight away. Otherwise a
                // refresh is started and this thread waits for either callback.
                if (capMng.areCapabilitiesValid(capabilities, capabilitiesSet)) {
                    validFleet.set(checkAndAlertPrivateFleetTarget());
                } else {
                    // The flag is true until a callback has run. It is read under the lock before
                    // waiting, so a callback that finishes first skips the wait. A callback that
                    // finishes later can notify only after wait has released the lock.
                    final AtomicBoolean capabilitiesLock = new AtomicBoolean(true);
                    capMng.updateTargetCapabilities(targetAddress, new CapabilityManager.AbstractOnTargetCapabilitiesUpdateListener() {
                        @Override
                        public void onCapabilitiesUpdate(Capabilities capabilities) {
                            validFleet.set(checkAndAlertPrivateFleetTarget());
                            capabilitiesLock.set(false);
                            synchronized (capabilitiesLock) {
                                capabilitiesLock.notify();
                            }
                        }

                        @Override
                        public void onFail(CapabilityManager.TargetCapabilitiesUpdateError error) {
                            // A failed refresh shows the capability error and leaves the result
                            // false.
                            handleCapabilityError(error);
                            capabilitiesLock.set(false);
                            synchronized (capabilitiesLock) {
                                capabilitiesLock.notify();
                            }
                        }
                    });

                    synchronized (capabilitiesLock) {
                        if (capabilitiesLock.get()) {
                            try {
                                // An interrupt ends the wait early and the method returns whatever
                                // result is set at that moment.
                                capabilitiesLock.wait();
                            } catch (InterruptedException e) {
                                // Ignore
                            }
                        }
                    }
                }
            }
        }

        return validFleet.get();
    }

    /**
     * Returns false, and shows the target error dialog, when the target belongs to a private
     * fleet; any other target passes.
     */
    private boolean checkAndAlertPrivateFleetTarget() {
        boolean result = true;
        CapabilityManager capMng = CapabilityManager.getInstance(mContext);
        boolean targetPrivateFleet = capMng.isTargetPrivateFleetCapable(getAddress());
        if (targetPrivateFleet) {
            result = false;

            IConversationContainer container = mConversationContainer.get();
            if (container != null) {
                container.showDialog(new PrivateFleetTargetErrorDialog());
            }
        }
        return result;
    }

    private void registerAudioQualityScore() {
        if (mAudioQualityTask != null) {
            mAudioQualityTask.cancel(true);
        }

        // Capability checks run off the UI thread. If both sides support private call audio
        // quality, score updates are registered and the first shown value is GOOD. If only this
        // side does, updates are registered with UNKNOWN, which updates the control bar but shows
        // no text. If neither does, or the task was cancelled, the result is null and nothing
        // changes.
        mAudioQualityTask = new AsyncTask<Void, Void, AudioQuality>() {
            @Override
            protected AudioQuality doInBackground(Void... params) {
                CapabilityManager capMng = CapabilityManager.getInstance(mContext);

                boolean isSelfPcAudioQualityCapable = capMng.isSelfPcAudioQualityCapable();
                boolean isTargetPcAudioQualityCapable = capMng.isTargetPcAudioQualityCapable(getAddress());

                if (!isCancelled()) {
                    if (isSelfPcAudioQualityCapable && isTargetPcAudioQualityCapable) {
                        registerCallQuality();
                        return AudioQuality.GOOD;
                    } else if (isSelfPcAudioQualityCapable) {
                        registerCallQuality();
                        return AudioQuality.UNKNOWN;
                    }
                }

                return null;
            }

            /**
             * Executed on the UI thread
             */
            @Override
            protected void onPostExecute(AudioQuality audioQuality) {
                super.onPostExecute(audioQuality);
                // Null means no score updates were registered, so the UI keeps its state.
                if (audioQuality != null) {
                    updateUiForCallQuality(audioQuality);
                }
            }

            // Later scores reach mHandler as AUDIO_QUALITY_SCORE messages, which also call
            // updateUiForCallQuality.
            private void registerCallQuality() {
                Dispatch ipDispatch = MainApp.getInstance().getIpDispatch();
                ipDispatch.registerForListenerAudioQualityScore(mHandler, AUDIO_QUALITY_SCORE, null);
            }

        }.execute();
    }

    /**
     * Cancels any pending check, clears the subtitle override and stops score delivery to
     * mHandler.
     */
    private void unregisterAudioQualityScore() {
        if (mAudioQualityTask != null) {
            mAudioQualityTask.cancel(true);
        }
        setSubtitleOverride();

        Dispatch dispatch = MainApp.getInstance().getIpDispatch();
        dispatch.unregisterForListenerAudioQualityScore(mHandler);
    }

    private void updateUiForCallQuality(AudioQuality audioQuality) {
        // Only the dispatch control bar shows a quality indicator; other bars are skipped.
        if (mControlBarFragment instanceof DispatchControlBar) {
            ((DispatchControlBar) mControlBarFragment).updateUiForCallQuality(audioQuality);
        }

        String audioQualityText = getAudioQualityText(audioQuality);
        // A null text, from UNKNOWN or null quality, leaves the current subtitle in place.
        if (!TextUtils.isEmpty(audioQualityText)) {
            setSubtitleOverride(audioQualityText);
        }
    }

    /**
     * Maps POOR, FAIR and GOOD to their labels inside the call quality message. For example, FAIR
     * becomes that message filled with the fair label. Null and UNKNOWN return null.
     */
    private String getAudioQualityText(AudioQuality audioQuality) {
        String text = null;
        int resId = 0;

        if (audioQuality != null && audioQuality != AudioQuality.UNKNOWN) {
            switch (audioQuality) {
                case POOR:
                    resId = R.string.audio_quality_poor;
                    break;

                case FAIR:
                    resId = R.string.audio_quality_fair;
                    break;

                case GOOD:
                    resId = R.string.audio_quality_good;
                    break;
            }
            text = mContext.getString(R.string.call_quality_message, mContext.getString(resId));
        }

        return text;
    }

    /**
     * Runs the target capability precheck on its own thread so start() does not wait for it.
     */
    private void preCheckTargetCapabilities() {
        final CapabilityManager capabilityManager = CapabilityManager.getInstance(mContext);
        new Thread(new Runnable() {

            @Override
            public void run() {
                capabilityManager.precheckUserCapability(getAddress());
            }
        }).start();
    }

    /**
     * Polls presence only when this account supports presence and the main service is bound. The
     * listener is registered before the first query so the reply is not missed. The period comes
     * from a preference, 300000 ms by default.
     */
    private void requestPresence(long initialDelay) {
        CapabilityManager capMng = CapabilityManager.getInstance(mContext);
        boolean isSelfPresenceCapable = capMng.isSelfPresenceCapable();
        if (isSelfPresenceCapable) {
            final MainService.MainServiceBinder binder = getMainServiceBinder();

            // Any running timer is cancelled first so only one poller exists. A cancelled Timer
            // cannot schedule again, so a new one is created each time.
            cancelPresenceTimer();
            if (binder != null) {
                registerPresenceListener();

                SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                long updateTime = sharedPrefs.getLong("preference_presence_status_update_time",
                        300000L);

                mPresenceTimer = new Timer();
                // Fixed-delay polling on the Timer's own thread: the first query after
                // initialDelay, then one per period. With no network or an invalid address, a tick
                // clears the subtitle instead of querying.
                mPresenceTimer.schedule(new TimerTask() {

                    @Override
                    public void run() {
                        boolean available = MainApp.getInstance().isNetworkAvailable();
                        if (available && isValidAddress()) {
                            binder.requestPresence(getAddress());
                        } else {
                            setSubtitleOverride();
                        }
                    }
                }, initialDelay, updateTime);
            }
        }
    }

    private void requestPresence() {
        requestPresence(0);
    }

    /**
     * Restarts polling with the first query one full period away. With the 300000 ms default, the
     * next query comes five minutes after the call ends, not at once.
     */
    private void resetPresenceTimer() {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        long updateTime = sharedPrefs.getLong("preference_presence_status_update_time",
                300000L);

        requestPresence(updateTime);
    }

    private void cancelPresenceTimer() {
        if (mPresenceTimer != null) {
            mPresenceTimer.cancel();
            // purge drops the cancelled tasks from the timer's queue. Calling cancel again on a
            // timer that is already cancelled has no effect.
            mPresenceTimer.purge();
        }
    }

    /**
     * Null presence clears the override. Online shows the online label. Offline shows the offline
     * message with a lowercased relative time from the timestamp, or with an empty string when the
     * timestamp is 0.
     */
    private void setSubtitleOverride(PresenceInfo presenceInfo) {
        if (presenceInfo == null) {
            setSubtitleOverride();
        } else {
            if (presenceInfo.isOnline()) {
                String text = mContext.getString(R.string.status_online);
                setSubtitleOverride(text);
            } else {
                CharSequence relativeTime = "";
                long timestamp = presenceInfo.getTimestamp();
                if (timestamp != 0) {
                    relativeTime = DateUtils.getRelativeTimeSpanString(timestamp,
                            System.currentTimeMillis(), 0);
                }
                String text = mContext.getString(R.string.presence_status_offline,
                        relativeTime.toString().toLowerCase());
                setSubtitleOverride(text);
            }
        }
    }

    /**
     * Logs the profile opening as another user's profile and opens the profile screen for the
     * given address.
     */
    private void showProfileScreen(String targetAddress) {
        AnalyticsWrapper.logPublicProfileOpened(AnalyticsWrapper.PublicProfile.OTHER_PROFILE);
        Intent profileIntent = new Intent(mContext, ProfileActivity.class);
        profileIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        profileIntent.putExtra("address", targetAddress);
        mContext.startActivity(profileIntent);
    }

    /**
     * Opens the system insert-contact screen with the PTT address filled in as the phone number.
     */
    private void addContact() {
        AnalyticsWrapper.logProfileAddOrViewContactAction(AnalyticsWrapper.ProfileContactAction.ADD);
        final Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
        intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(ContactsContract.Intents.Insert.PHONE, getAddress());
        mContext.startActivity(intent);
    }

    /**
     * Views the contact that ContactUtils finds for the target address. The add-contact menu calls
     * this only after checking that URI is valid.
     */
    private void showContact(Context context) {
        AnalyticsWrapper.logProfileAddOrViewContactAction(AnalyticsWrapper.ProfileContactAction.VIEW);
        final Uri contactUri = ContactUtils.getContactUri(context, getAddress());
        final Intent intent = new Intent(Intent.ACTION_VIEW, contactUri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    /**
     * Private calls always report -1 for this setting.
     */
    @Override
    public int getAutoVoiceNoteConfiguration() {
        return -1;
    }
}
