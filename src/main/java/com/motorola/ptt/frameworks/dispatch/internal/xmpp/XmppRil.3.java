package com.motorola.ptt.frameworks.dispatch.internal.xmpp;
import android.os.Build;
import android.os.Handler;
import com.motorola.ptt.MainApp;
import com.motorola.ptt.MainService;
import com.motorola.ptt.StatisticsLogger;
import com.motorola.ptt.capabilities.CapabilityManager;
import com.motorola.ptt.frameworks.audio.MDTAudioSystem;
import com.motorola.ptt.frameworks.dispatch.iden.DispatchNumberUtils;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchBaseCommands;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmClient;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.CallAbort;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.FloorStatus;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.IQ;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.OmicronPageIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.OneToOnePageIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.OneToOnePageIqResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.StartCrowdCallIqResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.StartOneToOneIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.StartOneToOneIqResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.util.StringUtils;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.notification.calls.CallNotificationManager;
import com.motorola.ptt.recorder.CallRecorderManager;
import com.motorola.ptt.util.PowerManagerUtils;
import com.motorola.ptt.util.PttUtils;
import com.tuenti.voice.core.VoiceClient;
import java.math.BigInteger;
import java.util.Map;

public class XmppRil extends DispatchBaseCommands {
    private boolean mIsP2pAllowed;
    private boolean mPrivateFleet;
    private boolean mBlockNotificationToUi = false;
    private final Object mVoiceStreamLock;
    private final Object mOmicronStateUpdateLock;
    private String mActiveSignalingSid = null;
    private String mActivePrivateCallAddress = null;
    private final NdmClient mAudioClient;
    private VoiceClient mTuentiClient;
    private IQ mPendingCallRequest;

    private OmicronPageIq mPendingPageRequest;
    private int mBindingState;
    private String mReflexiveAddress;
    private String mActiveRelayHostAddress;
    private Handler mJingleHandler;
    private int mAudioTransportType = 1;

    /**
     * All work runs on mJingleHandler, so results are handled in order with other Jingle events.
     */
    private void handleStartOneToOneIqResult(final StartOneToOneIqResult resultIq) {
        mJingleHandler.post(new Runnable() {
            public void run() {
                if (OmicronStates.getOmicronCurrentState() == 1) {
                    OLog.d("XmppRil","Received start-one-to-one-result in IDLE state, send Abort "
                            + "to clear up the stale state in the plugin");
                    // A result that arrives while idle belongs to a call that no longer exists.
                    // Abort it and clear the local state rather than adopt its session.
                    abortCall(resultIq.getSid(), true);
                    return;
                }

                StatisticsLogger.getInstance().update(
                    0,
                    resultIq.getSid(), resultIq.getTrackId(), Dispatch.Technology.OMICRON);

                MainService.MainServiceBinder binder =
                    MainApp.getInstance().getMainServiceBinder();
                if (binder != null) {
                    binder.setTrackId(resultIq.getTrackId());
                }

                // && binds tighter than ||, so the session id is adopted when the state is 3, or
                // when none is held yet and the state is not 1. In state 3 an already assigned id
                // is overwritten, with a warning.
                if (OmicronStates.getOmicronCurrentState() == 3
                        || mActiveSignalingSid == null
                        && OmicronStates.getOmicronCurrentState() !=
                            1) {
                    if (mActiveSignalingSid != null) {
                        OLog.w("XmppRil", "unexpected session id already assigned");
                    }

                    mActiveSignalingSid = resultIq.getSid();
                }
                // A rid that is not a decimal long throws NumberFormatException inside the
                // runnable.
                mAudioClient.setCallID(Long.parseLong(resultIq.getRid()));

                // Only half-duplex calls start message 8 after 10 s. Removing it first keeps a
                // single pending timer.
                if (!resultIq.getFD()) {
                    mJingleHandler.removeMessages(8);
                    mJingleHandler.sendEmptyMessageDelayed(8,
                            10000L);
                }
                updateP2pChannelState(resultIq.isP2pAllowed());
                setEncryptionKey(resultIq.getEncryptionKey());
            }
        });
    }

    /**
     * Storing true leaves the channel as it is; only false closes the outgoing P2P channel.
     */
    private void updateP2pChannelState(boolean isP2pAllowed) {
        mIsP2pAllowed = isP2pAllowed;
        if (!isP2pAllowed) {
            closeOutgoingP2pChannel();
        }
    }

    private void destroyVoiceStream() {
        mAudioClient.destroyVoiceStream();
    }

    private void addCapabilities(String phoneNumber, BigInteger capabilities) {
        if (DispatchNumberUtils.isValidUfmi(phoneNumber)) {
            OLog.d("XmppRil", "addCapabilities: " + capabilities);
            CapabilityManager.getInstance(mContext).setTargetCapabilities(phoneNumber, capabilities);
        }
    }

    private void addCapabilities(Map<String, BigInteger> capabilitiesHash) {
        CapabilityManager.getInstance(mContext).setTargetCapabilities(capabilitiesHash);
    }

    /**
     * The abort goes out whatever the local state is. When clearOmicronState is set, the local
     * call is also ended with reason 128 for this sid.
     */
    private void abortCall(String sid, boolean clearOmicronState) {
        CallAbort callAbort = new CallAbort(sid);
        mTuentiClient.sendRawMessage("o1.dispatch.example", callAbort.toXML());
        if (clearOmicronState) {
            handleOmicronDispatchCallEnded(128, sid);
        }
    }

    private void handleStartCrowdCallIqResult(final StartCrowdCallIqResult rcvResultIq) {
        mJingleHandler.post(new Runnable() {
            public void run() {
                // The same stale-result guard as for one-to-one calls, but this path adopts the
                // session id in state 13. It sets no timer and changes no P2P state.
                if (OmicronStates.getOmicronCurrentState() == 1) {
                    OLog.d("XmppRil","Received start-cc-result in IDLE state, send Abort "
                            + "to clear up the stale state in the plugin");
                    abortCall(rcvResultIq.getSid(), true);
                    return;
                }

                if (OmicronStates.getOmicronCurrentState() == 13
                        || mActiveSignalingSid == null
                        && OmicronStates.getOmicronCurrentState() !=
                            1) {
                    if (mActiveSignalingSid != null) {
                        OLog.w("XmppRil", "unexpected session id already assigned");
                    }

                    mActiveSignalingSid = rcvResultIq.getSid();
                }
                mAudioClient.setCallID(Long.parseLong(rcvResultIq.getRid()));
                MainService.MainServiceBinder binder =
                    MainApp.getInstance().getMainServiceBinder();
                if (binder != null) {
                    binder.setTrackId(rcvResultIq.getTrackId());
                }
                setEncryptionKey(rcvResultIq.getEncryptionKey());
            }
        });
    }

    private void handleOneToOnePageRequest(final OneToOnePageIq page) {
        mJingleHandler.post(new Runnable() {
            public void run() {
                OLog.v("OMICRON_INT_KPI", "XMPP_RIL_PC_PAGE");
                OneToOnePageIqResult result;
                int currentState = OmicronStates.getOmicronCurrentState();
                String callerCdn = StringUtils.parseName(page.originator);
                boolean encryptionCapable = CapabilityManager.getInstance(mContext)
                        .isSelfEncryptionCapable();

                // Callers outside a private fleet get result 230 before any KPI logging or
                // fail-count reset.
                if (mPrivateFleet && !PttUtils.isSameFleet(callerCdn)) {
                    result = new OneToOnePageIqResult(page, false, "", "",
                            230,
                            "target-not-omicron-allowed",
                            encryptionCapable, CallRecorderManager.canRecordCalls(mContext));

                    mTuentiClient.sendIq(-1,
                            result.getType().toString(),
                            result.getTo(), result.getChildElementXML(), result.getPacketID());
                    return;
                }

                if (!page.fullDuplex) {
                    OLog.customerKpi("PTT_PAGE_PRIVATE, " +
                        DispatchBaseCommands.sApp.ipDispatch.getIpDispatchNetworkDescription(),
                        Dispatch.Technology.OMICRON);

                    // Only half-duplex pages reset the caller's Omicron fail count.
                    CapabilityManager.getInstance(mContext).resetOmicronFailCount(callerCdn);
                } else {
                    OLog.customerKpi(
                        "PAGE_FULL_DUPLEX, "
                                + DispatchBaseCommands.sApp.ipDispatch.getIpDispatchNetworkDescription(),
                        Dispatch.Technology.OMICRON);
                }

                if (!MainApp.getInstance().isOmicronAllowed()) {
                    OLog.w("XmppRil", "Rejecting private call page, not allowed");
                    result = new OneToOnePageIqResult(page, false, "", "",
                            230,
                            "target-not-omicron-allowed",
                            encryptionCapable,
                            CallRecorderManager.canRecordCalls(mContext));

                    mTuentiClient.sendIq(-1,
                            result.getType().toString(), result.getTo(),
                            result.getChildElementXML(), result.getPacketID());
                    return;
                }

                // The page counts as busy if the state cannot take event 5, or if service mask 4
                // is set outside state 2, or if the mic is unavailable, or if a full-duplex page
                // is already pending.
                if (!OmicronStates.canHandleEventInCurrentState(5) ||
                        (mServiceMaskTracker.isMasked(4)
                        && currentState != 2) ||
                        !MDTAudioSystem.getInstance().isMicAvailable() ||
                        (mPendingPageRequest instanceof OneToOnePageIq &&
                         ((OneToOnePageIq) mPendingPageRequest).fullDuplex)) {
                    // A full-duplex page during an active dispatch call can be held instead of
                    // refused. It is shown as a notification and parked in mPendingPageRequest,
                    // but only when no page is already parked.
                    if (page.fullDuplex && PttUtils.isDispatchCallActive()) {
                        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                                && PowerManagerUtils.isScreenOn()
                                && mPendingPageRequest == null
                                && (OmicronStates.canHandleEventInCurrentState(
                                        19)
                                        || currentState == 1)) {
                            CallNotificationManager.INSTANCE
                                    .showIncomingFullDuplexNotification(mContext, callerCdn);
                            page.setPending(true);
                            mPendingPageRequest = page;
                        } else {
                            OLog.w("XmppRil",
                                    "Dropping private call page due to masked or wrong state ("
                                    + currentState + ")");
                            respondToMissedCall(page);
                            return;
                        }
                    } else {
                        respondToMissedCall(page);
                    }
                    // A parked page also returns here, so no binding, session id or encryption key
                    // is set up for it yet.
                    return;
                }

                if (currentState == 2) {
                    // In state 2 this relies on mPendingCallRequest holding a StartOneToOneIq; any
                    // other request type there fails the cast, and null fails on the target lookup
                    // below.
                    StartOneToOneIq pendingRequest = (StartOneToOneIq) mPendingCallRequest;
                    // A half-duplex page from the same party we are calling passes through and is
                    // accepted below. A different caller, or full duplex on either side, gets a
                    // 227 busy result.
                    if (!callerCdn
                            .equals(StringUtils.parseName(pendingRequest.target))
                            || page.fullDuplex || pendingRequest.fullDuplex) {
                        OLog.w("XmppRil", "Rejecting private call page due to conflicting "
                                + "outgoing private call");

                        result = new OneToOnePageIqResult(page, false, "", "",
                                227,
                                "target-busy-in-another-call",
                                encryptionCapable,
                                CallRecorderManager.canRecordCalls(mContext));

                        mTuentiClient.sendIq(-1,
                                result.getType().toString(), result.getTo(),
                                result.getChildElementXML(), result.getPacketID());
                        return;
                    }
                }

                // Full-duplex pages we cannot take are dropped without any result IQ.
                if (page.fullDuplex &&
                    (!CapabilityManager.getInstance(mContext).isSelfFullDuplexCapable() ||
                        "pc-page-omg".equals(page.name))) {
                    OLog.d("XmppRil", "Ignoring full duplex pages, not allowed");
                    return;
                }

                // Incoming dispatch calls on the other technology are masked before any state here
                // changes.
                DispatchBaseCommands.sApp
                            .ipDispatch
                                .maskIncomingDispatchCallOnAlternativeTech(Dispatch.Technology.OMICRON, true);

                StatisticsLogger.getInstance().update(
                    10,
                    callerCdn, page.getTrackId(), Dispatch.Technology.OMICRON);

                StatisticsLogger.getInstance().update(
                    0,
                    page.sid, page.getTrackId(), Dispatch.Technology.OMICRON);

                mActivePrivateCallAddress = DispatchNumberUtils.getUfmiFromJid(page.originator);

                // The outgoing P2P channel is always closed for an accepted page. The update at
                // the end can only close it again, never reopen it.
                closeOutgoingP2pChannel();

                // This needs a relay address on the page; a null omicronRelayServer throws here.
                // The page counts as bound only when the binding state is non-zero and the relay
                // matches the current one.
                if ((mBindingState != 0) &&
                        page.omicronRelayServer.equals(mActiveRelayHostAddress)) {
                    // The session id, pending page and state change are made together under the
                    // state lock so readers of the Omicron state never see them half-updated.
                    if (mBindingState == 1) {
                        /*
                         * Already bound to the relay the caller uses;
                         * take the page as the pending call.
                         */
                        synchronized (mOmicronStateUpdateLock) {
                            mPendingPageRequest = page;
                            mActiveSignalingSid = page.sid;
                            // An incoming page on the same relay takes over from our own outgoing
                            // request. Notifications about that request are then blocked from the
                            // UI.
                            if (currentState == 2) {
                                mPendingCallRequest = null;
                                mBlockNotificationToUi = true;
                            }
                            OmicronStates
                                .setOmicronStateAndEvent(4,
                                    5);
                        }
                        if (!page.fullDuplex) {
                            mAudioClient.setVoiceStreamState(2,
                                    mAudioTransportType, FloorStatus.DEFAULT_VOCODER);
                        }
                        mAudioClient.setCallID(Long.parseLong(page.rid));
                        mAudioClient.setCallJid(bareJidToJingleJid(page.originator));
                    } else if (currentState == 1) {
                        /* We are prebound to the relay the other party
                         * wants us to bind to and it sent us the incoming
                         * page early.
                         */
                        mJingleHandler.removeMessages(8);
                        mActiveSignalingSid = page.sid;
                        mAudioClient.setCallID(Long.parseLong(page.rid));
                        mAudioClient.setCallJid(bareJidToJingleJid(page.originator));
                        // A full-duplex page is not answered yet; it waits in state 15 with a 22 s
                        // timeout. A half-duplex page is accepted at once, with our reflexive
                        // address and the caller's relay, and gets a 10 s timeout.
                        if (page.fullDuplex) {
                            mPendingPageRequest = page;
                            synchronized (mOmicronStateUpdateLock) {
                                OmicronStates.setOmicronStateAndEvent(
                                        15,
                                        12);
                            }
                            mJingleHandler.sendEmptyMessageDelayed(
                                    8,
                                    22000L);
                        } else {
                            result = new OneToOnePageIqResult(page, true,
                                    mReflexiveAddress, page.omicronRelayServer,
                                    0, "", encryptionCapable,
                                    CallRecorderManager.canRecordCalls(mContext));

                            mTuentiClient.sendIq(-1,
                                    result.getType().toString(), result.getTo(),
                                    result.getChildElementXML(), result.getPacketID());
                            synchronized (mOmicronStateUpdateLock) {
                                OmicronStates.setOmicronStateAndEvent(
                                        5,
                                        12);
                            }

                            mAudioClient.setVoiceStreamState(2,
                                    mAudioTransportType, FloorStatus.DEFAULT_VOCODER);
                            mJingleHandler.removeMessages(8);
                            mJingleHandler.sendEmptyMessageDelayed
                                (8, 10000L);
                        }

                        MainService.MainServiceBinder binder =
                            MainApp.getInstance().getMainServiceBinder();
                        if (binder != null) {
                            binder.setTrackId(page.getTrackId());
                        }

                        notifyIncomingPrivateCall(callerCdn, page.fullDuplex, page.isPending());
                    } else if (currentState == 4) {
                        // State 4 is only logged. Execution still reaches the P2P and key updates
                        // at the end.
                        OLog.e("XmppRil", "should never be in this state: " + currentState);
                    }
                } else {
                    // Not bound, or bound to a different relay: all binding data is dropped so a
                    // fresh bind to the caller's relay can start.
                    if (!page.omicronRelayServer.equals(mActiveRelayHostAddress)
                            && currentState == 2) {
                        /*
                         * Binding to a different relay now.
                         * Remove any pending requests
                         */
                        mPendingCallRequest = null;
                        mBlockNotificationToUi = true;
                    }
                    synchronized (mVoiceStreamLock) {
                        // The binding state is written under the voice stream lock, the same lock
                        // used for the other voice stream changes.
                        mBindingState = 0;
                    }
                    mReflexiveAddress = null;
                    mActiveRelayHostAddress = "";
                    mPendingPageRequest = page;
                    mActiveSignalingSid = page.sid;
                    synchronized (mOmicronStateUpdateLock) {
                        OmicronStates
                            .setOmicronStateAndEvent(4,
                                    5);
                    }
                    // Removing any queued message 6 first keeps only one of them pending.
                    mJingleHandler.removeMessages(6);

                    // "pc-page-omg" pages send message 6 without audio quality parameters.
                    // Full-duplex pages of that name never get this far because they are dropped
                    // above.
                    if (!"pc-page-omg".equals(page.name)) {
                        AudioQualityIndicationParams audioQualityIndicationParamsOneToOne;
                        if (page.fullDuplex) {
                            audioQualityIndicationParamsOneToOne =
                                new AudioQualityIndicationParams(AudioQualityIndicationParams.
                                    CallType.FullDuplex, callerCdn);
                        } else {
                            audioQualityIndicationParamsOneToOne =
                                new AudioQualityIndicationParams(AudioQualityIndicationParams.
                                            CallType.Private, callerCdn);
                        }

                        mJingleHandler.sendMessage(
                                mJingleHandler.obtainMessage(6,
                                audioQualityIndicationParamsOneToOne));
                    } else {
                        mJingleHandler.sendEmptyMessage(6);
                    }

                    mAudioClient.setCallID(Long.parseLong(page.rid));
                    mAudioClient.setCallJid(bareJidToJingleJid(page.originator));
                }
                // Every path that accepts or logs the page ends here; every rejection has already
                // returned.
                updateP2pChannelState(page.isP2pAllowed());
                setEncryptionKey(page.getEncryptionKey());
            }
        });
    }

}
