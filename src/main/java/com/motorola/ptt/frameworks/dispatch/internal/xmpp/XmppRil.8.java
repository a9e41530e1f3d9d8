package com.motorola.ptt.frameworks.dispatch.internal.xmpp;
import android.content.Context;
import android.net.TrafficStats;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import androidx.preference.PreferenceManager;
import com.motorola.ptt.MainApp;
import com.motorola.ptt.MainService;
import com.motorola.ptt.capabilities.CapabilityManager;
import com.motorola.ptt.frameworks.dispatch.internal.CommandException;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchBaseCommands;
import com.motorola.ptt.frameworks.dispatch.internal.ServiceMask;
import com.motorola.ptt.frameworks.dispatch.internal.iden.DispatchCallFailCauseNetworkTerm;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmClient;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.CrowdCallParticipantStatusGroup;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.IQ;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.ModifyPageIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.OmicronPageIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.PacketManager;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.StartCallAlertIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.StartCrowdCallIq;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.frameworks.os.AsyncResult;
import com.motorola.ptt.notification.calls.CallNotificationManager;
import com.motorola.ptt.recorder.CallRecorderManager;
import com.motorola.ptt.util.DeviceProfile;
import com.motorola.ptt.util.TelephonyUtils;
import com.tuenti.voice.core.VoiceClient;
import com.tuenti.voice.core.XmppState;

import dalvik.system.PathClassLoader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.HashMap;

public class XmppRil extends DispatchBaseCommands {

    /**
     * Volatile so getWatchDogTimestamp sees the latest value from other threads.
     */
    private volatile long mWatchDogTimestamp;

    /**
     * Account registration state
     */
    private int mBindingState;
    /**
     * local reflexive address
     */
    private String mReflexiveAddress;
    private String mActiveRelayHostAddress;

    /**
     * Current XMPP connection state
     */
    private XmppState mXmppState = XmppState.NONE;

    /**
     * Native client to manage audio stream
     */
    private final NdmClient mAudioClient;

    /**
     * Tuenti client
     */
    private VoiceClient mTuentiClient;

    private Handler mJingleHandler;
    private PacketManager mPacketManager;

    // 1 = relay channel, 128 = p2p channel
    private int mAudioTransportType = 1;
    private int mVocoder;
    private HashMap<String, Integer> mVocoderOptions;

    private String mActiveSignalingSid = null;
    private String mActivePrivateCallAddress = null;

    /**
     * Sid for outgoing call (p2p originated by self)
     */
    private Long mOriginatedP2pSid = null;
    private IQ mPendingCallRequest;
    private boolean mIsFirstFloor = true;

    /**
     * State to determine the channel of the originated call
     */
    private boolean mOriginatedCallInP2pChannel = false;

    /**
     * QcRilHook object and its class
     */
    private Class mQcRilHookClass;
    private Object mQcRilHookObject;
    private Method mQcRilGoDormantMethod;
    private boolean mFastDormancyCapable;
    private boolean mQcRilClassLoaded;

    private long mRxPkts;
    private long mTxPkts;

    /**
     * Every setOmicronStateAndEvent call in this class is made while holding this lock.
     */
    private final Object mOmicronStateUpdateLock;

    private boolean mDidHangup;
    private int mCallAlertState;
    private OmicronPageIq mPendingPageRequest;
    private ModifyPageIq mPendingModifyPageRequest;

    private CrowdCallParticipantStatusGroup mPendingParticipantStatusGroup;

    /**
     * Runs on the jingle handler thread. Steps after the guards: abort the session, reset the
     * state, cancel the pending message 8, then queue the call-ended cleanup. postExecute is
     * posted after that cleanup runnable on the same handler, so it runs only once the per-call
     * fields have been reset.
     */
    private void hangupDispatch(Message result, final Runnable postExecute) {

        mJingleHandler.post(new Runnable() {
            @Override
            public void run() {
                CommandException ex = null;

                // When disconnected, no abort is sent. The caller gets error 34050 and the state
                // machine is forced back to state 1 with event 12.
                if (!connectionIsOpen()) {
                    OLog.d("XmppRil", "cannot send, mTuentiClient is not connected, state="
                            + XmppRil.this.mXmppState);
                    ex = CommandException.fromRilErrno(100, 34050);

                    if (result != null) {
                        AsyncResult.forMessage(result, null, ex);
                        result.sendToTarget();
                    }
                    synchronized (mOmicronStateUpdateLock) {
                        OmicronStates.setOmicronStateAndEvent(1, 12);
                    }
                    return;
                }

                // The request is dropped here and the state is left unchanged.
                if (!OmicronStates.canHandleEventInCurrentState(9)) {
                    OLog.d("XmppRil",
                            "hangupDispatch request cannot be processed in the current state .. ignoring the request");
                    return;
                }

                // Without an active sid there is nothing to abort, so the caller gets error 34048
                // and the state returns to 1 directly.
                if (mActiveSignalingSid == null) {
                    OLog.d("XmppRil",
                            "mActiveSignalingSid is null, end the call since cannot send Abort");
                    ex = CommandException.fromRilErrno(100, 33024);

                    if (result != null) {
                        AsyncResult.forMessage(result, null, ex);
                        result.sendToTarget();
                    }
                    synchronized (mOmicronStateUpdateLock) {
                        OmicronStates.setOmicronStateAndEvent(1, 12);
                    }
                    return;
                }

                abortCall(mActiveSignalingSid, false);

                // mDidHangup is set only when this side originated a p2p call.
                if (mOriginatedP2pSid != null) {
                    mDidHangup = true;
                }

                // The state is set to 6 before the cleanup runs. That way the cleanup sees a state
                // other than 1 and still tears down audio and notifies the call end.
                synchronized (mOmicronStateUpdateLock) {
                    OmicronStates.setOmicronStateAndEvent(6, 12);
                }

                mJingleHandler.removeMessages(8);

                // The current sid is passed so the sid check in the cleanup accepts it.
                handleOmicronDispatchCallEnded(128, mActiveSignalingSid);

                if (postExecute != null)
                    mJingleHandler.post(postExecute);

            }
        });

    }

    private void handleOmicronDispatchCallEnded(final int rrcause, final String SID) {
        handleOmicronDispatchCallEnded(rrcause, SID, false);
    }

    /**
     * Call-end cleanup, posted to the jingle handler. A sid that differs from the active one only
     * clears a matching pending page request. If no session is active (null sid), the full reset
     * still runs. destroyAudioStreamImmediately chooses a direct teardown over queuing message 7.
     */
    private void handleOmicronDispatchCallEnded(final int rrcause, final String SID,
                                                final boolean destroyAudioStreamImmediately) {
        mJingleHandler.post(new Runnable() {
            @Override
            public void run() {
                // A pending page or modify-page request with this sid had a full-duplex
                // notification shown, so it is cleared here.
                if ((mPendingPageRequest != null && mPendingPageRequest.sid.equals(SID)) || (mPendingModifyPageRequest != null && mPendingModifyPageRequest.sid.equals(SID))) {
                    CallNotificationManager.INSTANCE.clearPendingFullDuplexNotification();
                }
                OLog.d("XmppRil", "Call End:  code=" + rrcause + " in: "
                        + OmicronStates.getOmicronStateName(OmicronStates.getOmicronCurrentState()));
                OLog.d("XmppRil", "Call End:  reason= "
                        + DispatchCallFailCauseNetworkTerm.rrcauseToString(rrcause));

                mJingleHandler.removeMessages(8);

                // Only the page request is forgotten here, together with its participant status
                // group. Incoming dispatch calls on alternative technologies are then unmasked
                // again.
                if ((mPendingPageRequest != null) && mPendingPageRequest.sid.equals(SID)) {
                    mPendingPageRequest = null;
                    mPendingParticipantStatusGroup = null;
                    sApp.ipDispatch.maskIncomingDispatchCallOnAlternativeTech(
                            Dispatch.Technology.OMICRON, false);
                }

                if ((mActiveSignalingSid != null) && !mActiveSignalingSid.equals(SID)) {
                    // Drop incoming SIDs that doesn't belong to currently
                    // handled session
                    return;
                }

                // Audio teardown and the call-ended notification happen only when the state is not
                // already 1. This keeps paths that already reset to 1 from notifying twice.
                if (OmicronStates.getOmicronCurrentState() != 1) {
                    // Any queued message 7 is removed first, so at most one deferred teardown is
                    // pending.
                    mJingleHandler.removeMessages(7);
                    if(destroyAudioStreamImmediately) {
                        destroyAudioStream();
                    }
                    else {
                        mJingleHandler.sendEmptyMessage(7);
                    }
                    notifyCallEnded((char) rrcause);
                }
                // These per-call fields are reset on every path that reaches here, whatever the
                // prior state.
                mActiveSignalingSid = null;
                synchronized (mOmicronStateUpdateLock) {
                    OmicronStates.setOmicronStateAndEvent(1, 12);
                }
                mActivePrivateCallAddress = null;
                mAudioClient.setCallID(0L);
                mAudioClient.setCallJid(null);
                mIsFirstFloor = true;
                mOriginatedCallInP2pChannel = false;
            }
        });
    }

    /**
     * Resetting mCallAlertState to 0 lets dialCallAlert accept a new request. The 10 second
     * timeout (message 8) is cancelled.
     */
    protected void handleCallAlertEnded(int cause) {
        mCallAlertState = 0;

        notifyCallEnded((char) cause);
        mJingleHandler.removeMessages(8);
    }

    public long getWatchDogTimestamp() {
        return mWatchDogTimestamp;
    }

    @Override
    public boolean isInterfaceConfigured() {
        // The flag is stored as a string. Only the exact value "true" counts, and a missing
        // preference reads as "", which means not configured.
        String isInitialConfigRegComplete = PreferenceManager.getDefaultSharedPreferences(mContext)
                .getString("preference_config_reg_initial_complete", "");
        OLog.v("XmppRil",
                "isInterfaceConfigured, isInitialConfigRegComplete="
                        + isInitialConfigRegComplete + ", isXmppConfigured="
                        + XmppAccount.isXmppConfigured());
        return (XmppAccount.isXmppConfigured() && isInitialConfigRegComplete.equals("true"));
    }

    @Override
    public void attach(int index, boolean b, boolean isInitialRegistration, int attachReason) {
        attachInternal(isInitialRegistration);
    }

    /**
     * Reconnects only while the connection is open or being opened. In any other state this is a
     * no-op.
     */
    public void reattach() {
        if (mXmppState == XmppState.OPEN || mXmppState == XmppState.OPENING
                || mXmppState == XmppState.START) {
            detachInternal();
            attachInternal(false);
        }
    }

    @Override
    public Dispatch.Technology getDispatchTechnology() {
        return Dispatch.Technology.OMICRON;
    }

    @Override
    public void affiliateGroup(String groupId, Message result) {
        throw new UnsupportedOperationException(
                "API is currently unsupported for non-NDM technologies!");
    }

    @Override
    public String getDispatchId() {
        return XmppAccount.getUsername();
    }

    /**
     * Masking is only logged; no state changes.
     */
    @Override
    public void maskService(int service, boolean on) {
        OLog.d("XmppRil",
                "maskService, "
                        + (on ? "mask " : "unmask ")
                        + "service=" +
                        ServiceMask.serviceToString(service));
    }

    @Override
    public void setTalkgroupSilent(boolean silent) {
        OLog.e("XmppRil",
                "setTalkgroupSilent API is currently unsupported for non-NDM technologies!");
    }

    @Override
    public void dialGroup(int groupType, int groupId, Message result) {
        unsupported(result);
    }

    /**
     * Checks run in order: connection, state, then address. The result is answered before any
     * packet is sent, so success means the request was accepted, not that the call connected. An
     * invalid-state error leaves the current state untouched.
     */
    @Override
    public void dialCrowd(final String crowdAddress, Message result) {
        mJingleHandler.post(new Runnable() {
            @Override
            public void run() {
                CommandException ex = null;

                if (!connectionIsOpen()) {
                    OLog.w("XmppRil",
                            "dialCrowd, Not connected; state: "
                                    + String.valueOf(mXmppState));
                    ex = CommandException.fromRilErrno(100, 34050);
                    synchronized (mOmicronStateUpdateLock) {
                        OmicronStates.setOmicronStateAndEvent(1, 12);
                    }
                } else if (!OmicronStates.canHandleEventInCurrentState(1)) {
                    OLog.e("XmppRil", "Invalid state: " + OmicronStates.getOmicronCurrentState());
                    ex = CommandException.fromRilErrno(100, 34048);
                } else if (TextUtils.isEmpty(crowdAddress)) {
                    OLog.e("XmppRil", "Invalid parameter crowdId (empty)");
                    ex = CommandException.fromRilErrno(100, 34048);

                    synchronized (mOmicronStateUpdateLock) {
                        OmicronStates.setOmicronStateAndEvent(1, 12);
                    }
                }

                if (result != null) {
                    AsyncResult.forMessage(result, null, ex);
                    result.sendToTarget();
                }

                if (ex != null) {
                    // any errors would be a dead-end
                    return;
                }

                // The state moves to 10 and the call is reported as sent before the iq goes out,
                // whatever the binding state.
                synchronized (mOmicronStateUpdateLock) {
                    OmicronStates.setOmicronStateAndEvent(10, 14);
                }
                notifyDispatchCallSent(crowdAddress, 100, 1);
                mPendingParticipantStatusGroup = null;

                StartCrowdCallIq iq = new StartCrowdCallIq();

                int packetToken = mPacketManager.nextPacketToken();
                iq.setTo("o1.ptt-server.example");
                iq.setType(IQ.Type.SET);
                iq.setCrowdId(crowdAddress);
                iq.setCrowdVersion(getCrowdDAO().getCrowdVersion(mContext, crowdAddress));
                iq.setRelayServer(mActiveRelayHostAddress);
                iq.setPacketToken(packetToken);
                iq.setEncryptionCapable(CapabilityManager.getInstance(mContext)
                        .isSelfEncryptionCapable());
                iq.setRecordingCall(CallRecorderManager.canRecordCalls(mContext)
                        || CallRecorderManager.canRecordAutoVoiceNote(mContext, crowdAddress));

                // Binding state 0 stores the iq and triggers registration. Message 6 is removed
                // before it is sent, so only one registration request is queued. State 1 only
                // stores the iq. Any other value sends it at once, with the reflexive address
                // attached.
                if (mBindingState == 0) {
                    // request registration
                    mPendingCallRequest = iq;
                    mJingleHandler.removeMessages(6);
                    mJingleHandler.sendEmptyMessage(6);

                } else if (mBindingState == 1) {
                    // wait for registration, then send iq
                    mPendingCallRequest = iq;

                } else {
                    // already bound, send iq now
                    iq.setReflexiveAddress(mReflexiveAddress);
                    iq.setRelayServer(mActiveRelayHostAddress);
                    sendStartCrowdCallIq(iq);
                }

            }
        });
    }

    /**
     * Unlike the other dial paths, this runs on the caller's thread, not the jingle handler. Both
     * checks run, so a busy call alert reports 34048 even when also disconnected.
     */
    @Override
    public void dialCallAlert(String address, Message result) {
        CommandException ex = null;

        if (!connectionIsOpen()) {
            OLog.w("XmppRil", "cannot send, xmpp is not connected (" + mXmppState + ")");
            ex = CommandException.fromRilErrno(100, 34050);
        }

        if (mCallAlertState != 0) {
            OLog.d("XmppRil", "dialCallAlert request cannot be processed in the current state: " +
                    mCallAlertState);
            ex = CommandException.fromRilErrno(100, 34048);
        }

        if (result != null) {
            AsyncResult.forMessage(result, null, ex);
            result.sendToTarget();
        }

        if (ex != null) {
            return;
        }

        // The target is the bare address plus the account domain, for example "1234" becomes
        // "1234@<domain>".
        String fullTarget = address + "@" + XmppAccount.getDomain();

        StartCallAlertIq iq = new StartCallAlertIq();
        int packetToken = mPacketManager.nextPacketToken();

        iq.setTo("o1.ptt-server.example");
        iq.setType(IQ.Type.SET);
        iq.setTarget(fullTarget);
        iq.setPacketToken(packetToken);

        mTuentiClient.sendIq(packetToken, iq.getType().toString(), iq.getTo(),
                iq.getChildElementXML());

        notifyDispatchCallSent(fullTarget, 2, 1);

        // The alert is marked active only after the iq is sent. Message 8 is rearmed for 10000 ms,
        // and the earlier removal leaves a single timer.
        mCallAlertState = 1;
        mJingleHandler.removeMessages(8);
        mJingleHandler.sendEmptyMessageDelayed(8, 10000L);
    }

    @Override
    public void requestFloor(int classToken, Message result) {
        requestFloor(result);
    }

    @Override
    public void releaseFloor(int classToken, Message result) {
        releaseFloor(result);
    }

    @Override
    public void hangupDispatch(int classToken, Message result) {
        OLog.v("XmppRil", "hangupDispatch");
        hangupDispatch(result);
    }

    /**
     * Detach always reports success to the caller.
     */
    @Override
    public void detach(Message result, boolean notifyServer) {
        detachInternal();
        if (result != null) {
            AsyncResult.forMessage(result, null, null);
            result.sendToTarget();
        }
    }

    @Override
    public boolean isAuthorized() {
        return isConnected();
    }

    @Override
    public void setNativeLogLevel(int level) {
        mAudioClient.setNativeLogLevel(level);
    }

    /**
     * Try different classes that are used in different phones
     *
     * @return true/false whether class is loaded or not
     */
    private boolean loadQcRilClass() {
        boolean isQcRilClassLoaded = false;
        boolean qcLoadSet1 = false;
        boolean qcLoadSet2 = false;

        if (checkManufactureCompatibility()) {
            qcLoadSet1 = loadQcRilClassAttempt1();
            if(!qcLoadSet1) {
                qcLoadSet2 = loadQcRilClassAttempt2();
            }
        }

        isQcRilClassLoaded = qcLoadSet1 || qcLoadSet2;

        if (isQcRilClassLoaded) {
            OLog.d("XmppRil", "QcRilHook class loaded successfully. Set1 =" + qcLoadSet1
                    + ", Set2 = " + qcLoadSet2);
        } else {
            OLog.d("XmppRil", "QcRilHook class loading failed. Fast dormancy disabled.");
        }

        return isQcRilClassLoaded;
    }

    /**
     * This attempt builds the hook with its no-argument constructor.
     */
    private boolean loadQcRilClassAttempt1() {
        boolean classLoad = false;
        try {
            mQcRilHookClass = Class
                    .forName("com.android.qualcomm.qcrilhook.QcRilHook", true, new PathClassLoader(
                            "/system/framework/qcrilhook.jar", ClassLoader.getSystemClassLoader()));
            mQcRilGoDormantMethod = mQcRilHookClass.getDeclaredMethod(
                    "qcRilGoDormant", String.class);
            mQcRilGoDormantMethod.setAccessible(true);
            mQcRilHookObject = mQcRilHookClass.newInstance();
            classLoad = true;
        } catch (Exception e) {
            OLog.e("XmppRil", "loadQcRilClassAttemp1(): " + e.toString());
        }
        return classLoad;
    }

    /**
     * This attempt builds the hook with its Context constructor.
     */
    private boolean loadQcRilClassAttempt2() {
        boolean classLoad = true;
        try {
            mQcRilHookClass = Class
                    .forName("com.qualcomm.qcrilhook.QcRilHook", true, new PathClassLoader(
                            "/system/framework/qcrilhook.jar", ClassLoader.getSystemClassLoader()));
            mQcRilGoDormantMethod = mQcRilHookClass.getDeclaredMethod(
                    "qcRilGoDormant", String.class);
            mQcRilGoDormantMethod.setAccessible(true);
            Constructor con = mQcRilHookClass.getConstructor(Context.class);
            mQcRilHookObject = con.newInstance(mContext);
        } catch (Exception e) {
            OLog.e("XmppRil", "loadQcRilClassAttemp2():" + e.toString());
            classLoad = false;
        }
        return classLoad;
    }

    /**
     * Devices from other manufacturers always pass. A "sony" device passes only if the extension
     * class loads from the same jar.
     */
    private boolean checkManufactureCompatibility() {
        boolean isCompatible = true;
        if (DeviceProfile.getManufacturer().equalsIgnoreCase("sony")) {
            try {
                Class.forName("com.sonyericsson.android.semcrilextension.IQcSemcService", true,
                        new PathClassLoader("/system/framework/qcrilhook.jar", ClassLoader
                                .getSystemClassLoader()));
            } catch (Exception e) {
                OLog.d("XmppRil", "Sony fails check: " + e.toString());
                isCompatible = false;
            }
        }
        OLog.d("XmppRil", "checkManufactureCompatiability():" + isCompatible);
        return isCompatible;
    }

    // Schedules a QcRilHook fast dormancy request on UMTS/HSPA mobile networks
    @Override
    public synchronized void voteToGoDormant() {
        if (!mQcRilClassLoaded) {
            mFastDormancyCapable = loadQcRilClass();
            mQcRilClassLoaded = true;
        }

        // A request is scheduled only when the dispatch network type is 0 and the radio reports a
        // UMTS or HSPA family type.
        if ((mFastDormancyCapable) &&
                (sApp.ipDispatch.getIpDispatchNetworkType() == 0)) {
            int networkType = TelephonyUtils.getNetworkType(mContext);
            if ((networkType == TelephonyManager.NETWORK_TYPE_HSDPA)
                    || (networkType == TelephonyManager.NETWORK_TYPE_HSPA)
                    || (networkType == TelephonyManager.NETWORK_TYPE_HSPAP
                    || (networkType == TelephonyManager.NETWORK_TYPE_UMTS))
                    || (networkType == TelephonyManager.NETWORK_TYPE_HSUPA)) {

                TelephonyManager tm = (TelephonyManager) mContext
                        .getSystemService(Context.TELEPHONY_SERVICE);
                // No request is made while a voice call is off-hook, or when the telephony service
                // is unavailable.
                if (tm != null && tm.getCallState() != TelephonyManager.CALL_STATE_OFFHOOK) {
                    // Message 3 fires after 1000 ms. The mobile packet counts are recorded at the
                    // moment it is scheduled.
                    mJingleHandler
                            .sendMessageDelayed(
                                    mJingleHandler
                                            .obtainMessage(3),
                                    1000L);
                    mTxPkts = TrafficStats.getMobileTxPackets();
                    mRxPkts = TrafficStats.getMobileRxPackets();
                } else {
                    OLog.d("XmppRil", "QcRilGoDormant NOT sent due to concurrent voice call");
                }
            }
        }
    }

    /**
     * This function checks if P2P channel is down and if there was an ongoing call in P2P
     * channel. If so, it reverts back to Relay channel.
     */
    private void revertVoiceStreamChannelToRelay(String p2pPeerAddress) {
        // p2p option died - revert to relay channel
        if ((mActivePrivateCallAddress != null)
                && (p2pPeerAddress.equals(bareJidToJingleJid(mActivePrivateCallAddress)))
                && (mAudioTransportType == 128)) {
            OLog.w("XmppRil", "P2p channel died. Reverting back to relay");
            mAudioTransportType = 1;
            // States 7 and 8 reopen the stream with values 1 and 2, and state 16 reopens it in
            // duplex. Other states only switch the transport type.
            switch (OmicronStates.getOmicronCurrentState()) {
                case 7:
                    mAudioClient.setVoiceStreamState(1,
                            mAudioTransportType, mVocoder, parseAndConfigureVocoderOptions(
                                    mVocoder, mVocoderOptions));
                    break;
                case 8:
                    mAudioClient.setVoiceStreamState(2,
                            mAudioTransportType, mVocoder, parseAndConfigureVocoderOptions(mVocoder,
                                    mVocoderOptions));
                    break;
                case 16:
                    mAudioClient.setVoiceStreamStateDuplex(3,
                            mAudioTransportType, mVocoder, MainApp.getInstance()
                                    .getApplicationContext());
                    break;
                default:
                    break;
            }
            MainService.MainServiceBinder binder = MainApp.getInstance().getMainServiceBinder();
            // Before the main service is bound the binder is null, and the channel update is
            // skipped.
            if (binder != null) {
                binder.updateCallChannel(mAudioTransportType);
            }
        }
    }
}
