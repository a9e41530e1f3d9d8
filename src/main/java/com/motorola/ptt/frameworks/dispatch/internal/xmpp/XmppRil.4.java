package com.motorola.ptt.frameworks.dispatch.internal.xmpp;
import android.os.Handler;

import androidx.collection.LongSparseArray;
import com.motorola.ptt.MainApp;
import com.motorola.ptt.MainService;
import com.motorola.ptt.capabilities.CapabilityManager;
import com.motorola.ptt.crowd.CrowdDAO;
import com.motorola.ptt.frameworks.audio.AudioQuality;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchBaseCommands;
import com.motorola.ptt.frameworks.dispatch.internal.iden.CrowdCallConnection;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmClient;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.CrowdCallPageIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.CrowdCallPageIqResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.CrowdCallParticipantStatusGroup;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.CrowdUpdatedIndicationIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.FloorStatus;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.IQ;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.InCallHeartBeatIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.InCallHeartBeatIqResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.OmicronPageIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.ReleaseFloor;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.recorder.CallRecorderManager;
import com.tuenti.voice.core.VoiceClient;
import java.util.HashMap;
import java.util.Map;

public class XmppRil extends DispatchBaseCommands {
    private CrowdDAO mCrowdDAO;
    private int mVocoder;
    private HashMap<String, Integer> mVocoderOptions;
    private Handler mJingleHandler;
    private int mBindingState;
    private final Object mOmicronStateUpdateLock;
    private OmicronPageIq mPendingPageRequest;
    private CrowdCallParticipantStatusGroup mPendingParticipantStatusGroup;
    private IQ mPendingCallRequest;
    private final Object mVoiceStreamLock;
    private String mActiveSignalingSid = null;
    private String mActivePrivateCallAddress = null;
    private boolean mBlockNotificationToUi = false;
    private String mActiveRelayHostAddress;
    private int mAudioTransportType = 1;
    private final NdmClient mAudioClient;
    private String mReflexiveAddress;
    private boolean mIsFirstFloor = true;
    private boolean mOriginatedCallInP2pChannel = false;
    private String mOriginatedP2pTarget = null;
    private boolean mIsP2pAllowed;
    private Map<String, Boolean> mP2pConnections = new HashMap<>();
    private LongSparseArray<String> mP2pReceivedCallIdToJingleId = new LongSparseArray<>();
    private final Object mP2pCallLock;
    private VoiceClient mTuentiClient;
    private boolean mCallQualitySelfCapable;
    private boolean mCallQualityTargetCapable;
    private AudioQuality mLastReceivedCallQuality;

    /**
     * Work is posted to mJingleHandler, so pages run in order with floor status and heartbeat
     * handling. Rejections reply with a negative result and one of three reasons:
     * "target-not-omicron-allowed", "user-busy" or "bad-crowd-version".
     */
    private void handleCrowdCallPageRequest(final CrowdCallPageIq page) {
        mJingleHandler.post(new Runnable() {
            @Override
            public void run() {
                CrowdCallPageIqResult result;
                OLog.customerKpi("PTT_PAGE_CROWD," + page.getCrowdAddress() + "," + sApp.ipDispatch.getIpDispatchNetworkDescription(), com.motorola.ptt.frameworks.dispatch.internal.Dispatch.Technology.OMICRON);
                boolean isOmicronAllowedInUpi = MainApp.getInstance().isOmicronAllowed();
                boolean isCrowdCallSelfCapable = CapabilityManager.getInstance(mContext).isSelfCrowdCallCapable();
                boolean isSelfEncryptionCapable = CapabilityManager.getInstance(mContext).isSelfEncryptionCapable();
                boolean isCallRecordingCapable = CallRecorderManager.canRecordCalls(mContext);
                // Permission and capability are checked before any state, so an incapable device
                // rejects pages in every state.
                if (!isOmicronAllowedInUpi || !isCrowdCallSelfCapable) {
                    OLog.w("XmppRil", "Rejecting crowd call page, omicron-allowed: " + isOmicronAllowedInUpi + ", crowdcall-capable: " + isCrowdCallSelfCapable);
                    result = new CrowdCallPageIqResult(page, false, "", "target-not-omicron-allowed", isSelfEncryptionCapable, isCallRecordingCapable);
                    mTuentiClient.sendIq(-1, result.getType().toString(), result.getTo(), result.getChildElementXML(), result.getPacketID());
                } else if (OmicronStates.canHandleEventInCurrentState(13) && (!mServiceMaskTracker.isMasked(64) || OmicronStates.getOmicronCurrentState() == 10)) {
                    if (OmicronStates.getOmicronCurrentState() == 10) {
                        OLog.w("XmppRil", "Rejecting crowd call page due to conficting outgoing crowd call");
                        result = new CrowdCallPageIqResult(page, false, "", "user-busy", isSelfEncryptionCapable, isCallRecordingCapable);
                        mTuentiClient.sendIq(-1, result.getType().toString(), result.getTo(), result.getChildElementXML(), result.getPacketID());
                        return;
                    }
                    // On a version mismatch the page is rejected. The page's crowd address and
                    // version are then handled as a crowd-updated indication.
                    if (getCrowdDAO().getCrowdVersion(mContext, page.getCrowdAddress()) != page.getCrowdVersion()) {
                        OLog.w("XmppRil", "Rejecting crowd call page due to crowd version mismatch");
                        result = new CrowdCallPageIqResult(page, false, "", "bad-crowd-version", isSelfEncryptionCapable, isCallRecordingCapable);
                        mTuentiClient.sendIq(-1, result.getType().toString(), result.getTo(), result.getChildElementXML(), result.getPacketID());
                        handleCrowdUpdatedIndication(new CrowdUpdatedIndicationIq(page.getCrowdAddress(), page.getCrowdVersion()), false);
                        return;
                    }
                    // From here the page is accepted. Alternative-technology calls are masked, and
                    // any outgoing P2P channel and private call address are dropped.
                    sApp.ipDispatch.maskIncomingDispatchCallOnAlternativeTech(Dispatch.Technology.OMICRON, true);
                    mPendingParticipantStatusGroup = null;
                    closeOutgoingP2pChannel();
                    mActivePrivateCallAddress = null;
                    // Binding state 0 or a different relay server means a rebind. The page is
                    // stored as pending and no result is sent here. The relay host is set to "" so
                    // that no later page matches it until a new binding completes.
                    if (mBindingState == 0 || !page.omicronRelayServer.equals(mActiveRelayHostAddress)) {
                        synchronized (mVoiceStreamLock) {
                            mBindingState = 0;
                        }
                        mReflexiveAddress = null;
                        mActiveRelayHostAddress = "";
                        mPendingPageRequest = page;
                        mActiveSignalingSid = page.sid;
                        synchronized (mOmicronStateUpdateLock) {
                            OmicronStates.setOmicronStateAndEvent(11, 13);
                        }
                        // Removing message 6 before sending it leaves only one queued, even when
                        // pages arrive back to back.
                        mJingleHandler.removeMessages(6);
                        mJingleHandler.sendEmptyMessage(6);
                        mAudioClient.setCallID(Long.parseLong(page.rid));
                        mAudioClient.setCallJid(null);
                    } else if (mBindingState == 1) {
                        synchronized (mOmicronStateUpdateLock) {
                            mPendingPageRequest = page;
                            mActiveSignalingSid = page.sid;
                            if (OmicronStates.getOmicronCurrentState() == 10) {
                                mPendingCallRequest = null;
                                mBlockNotificationToUi = true;
                            }
                            OmicronStates.setOmicronStateAndEvent(11, 13);
                        }
                        mAudioClient.setVoiceStreamState(2, mAudioTransportType, FloorStatus.DEFAULT_VOCODER);
                        mAudioClient.setCallID(Long.parseLong(page.rid));
                        mAudioClient.setCallJid(null);
                    } else if (OmicronStates.getOmicronCurrentState() == 1) {
                        mJingleHandler.removeMessages(8);
                        mActiveSignalingSid = page.sid;
                        mAudioClient.setCallID(Long.parseLong(page.rid));
                        mAudioClient.setCallJid(null);
                        result = new CrowdCallPageIqResult(page, true, mReflexiveAddress, "", isSelfEncryptionCapable, isCallRecordingCapable);
                        mTuentiClient.sendIq(-1, result.getType().toString(), result.getTo(), result.getChildElementXML(), result.getPacketID());
                        synchronized (mOmicronStateUpdateLock) {
                            OmicronStates.setOmicronStateAndEvent(12, 12);
                        }
                        mAudioClient.setVoiceStreamState(2, mAudioTransportType, FloorStatus.DEFAULT_VOCODER);
                        mJingleHandler.removeMessages(8);
                        mJingleHandler.sendEmptyMessageDelayed(8, 10000);
                        MainService.MainServiceBinder mainServiceBinder = MainApp.getInstance().getMainServiceBinder();
                        if (mainServiceBinder != null) {
                            mainServiceBinder.setTrackId(page.getTrackId());
                        }
                        notifyIncomingCrowdCall(page.originator, page.getCrowdAddress());
                    } else if (OmicronStates.getOmicronCurrentState() == 11) {
                        OLog.e("XmppRil", "should never be in this state: " + OmicronStates.getOmicronCurrentState());
                    }
                    // This runs on every accepted path, including the deferred ones, so the latest
                    // page's key is applied. It never runs for rejected pages, because they return
                    // or take another branch.
                    setEncryptionKey(page.getEncryptionKey());
                } else {
                    OLog.w("XmppRil", "Dropping crowdcall page: crowdcalls are masked or wrong state: " + OmicronStates.getOmicronCurrentState());
                    result = new CrowdCallPageIqResult(page, false, "", "user-busy", isSelfEncryptionCapable, isCallRecordingCapable);
                    mTuentiClient.sendIq(-1, result.getType().toString(), result.getTo(), result.getChildElementXML(), result.getPacketID());
                    notifyMissedCrowdCall(normalizeAddress(page.originator), page.getCrowdAddress());
                }
            }
        });
    }

    /**
     * Encryption is on only when a key is present and this device is encryption capable. The
     * binder is updated either way, so a page without a key reports encryption off. The audio
     * client's key is only ever set here, never cleared.
     */
    private void setEncryptionKey(byte[] encryptionKey) {
        MainService.MainServiceBinder mainServiceBinder = MainApp.getInstance().getMainServiceBinder();
        boolean encryptionOn = encryptionKey == null ? false : CapabilityManager.getInstance(mContext).isSelfEncryptionCapable();
        if (encryptionOn) {
            mAudioClient.setEncryptionKey(encryptionKey);
        }
        if (mainServiceBinder != null) {
            mainServiceBinder.updateEncryption(encryptionOn);
        }
    }

    /**
     * Created lazily on first use. The only shown caller runs on mJingleHandler.
     */
    private CrowdDAO getCrowdDAO() {
        if (mCrowdDAO == null) {
            mCrowdDAO = new CrowdDAO();
        }
        return mCrowdDAO;
    }

    // Returns the packet length for the vocoder, or -1 when no options apply.
    private int parseAndConfigureVocoderOptions(int vocoderType, HashMap<String, Integer> vocoderOptions) {
        if (vocoderOptions == null || vocoderOptions.size() <= 0) {
            return -1;
        }
        // Vocoder 1 uses only "PL". Vocoder 4 also pushes "RR" and "PT" to the audio client. For
        // example, type 4 with {PL=20, RR=1, PT=2} calls setEvrcParams(1, 2) and returns 20. Any
        // other type returns -1.
        if (vocoderType == 1) {
            return vocoderOptions.get("PL").intValue();
        }
        if (vocoderType != 4) {
            return -1;
        }
        int packetLength = vocoderOptions.get("PL").intValue();
        int redundancy = vocoderOptions.get("RR").intValue();
        int offset = vocoderOptions.get("PT").intValue();
        this.mAudioClient.setEvrcParams(redundancy, offset);
        return packetLength;
    }

    private void handleOmicronFloorStatusMessage(final FloorStatus floorStatus) {
        this.mJingleHandler.post(new Runnable() {
            public void run() {
                String sid = floorStatus.getSid();
                String fState = floorStatus.getState();
                String talker = floorStatus.getTalker();
                // Vocoder and options are stored from every floor status, including ones aborted
                // below as stale.
                XmppRil.this.mVocoder = floorStatus.getVocoder();
                XmppRil.this.mVocoderOptions = floorStatus.getVocoderOptions();
                if (!XmppRil.this.mIsP2pAllowed) {
                    XmppRil.this.mAudioTransportType = 1;
                } else {
                    // This applies only to the first floor status of a private call originated
                    // over P2P, when the floor reports channel target 1. If we originated to this
                    // same address, the outgoing channel is closed and reopened. Otherwise the
                    // incoming entry for the address is removed from both P2P maps under
                    // mP2pCallLock.
                    if (!(XmppRil.this.mActivePrivateCallAddress == null || !XmppRil.this.mOriginatedCallInP2pChannel || floorStatus.getCallChannelTarget() != 1 || !XmppRil.this.mIsFirstFloor)) {
                        if (XmppRil.this.mOriginatedP2pTarget != null && XmppRil.this.mOriginatedP2pTarget.equals(XmppRil.this.mActivePrivateCallAddress)) {
                            OLog.d("XmppRil", "handleOmicronFloorStatusMessage, closing stalled originated p2p call");
                            XmppRil.this.closeOutgoingP2pChannel(true);
                            XmppRil.this.openP2pChannel(XmppRil.this.mActivePrivateCallAddress);
                        } else {
                            synchronized (XmppRil.this.mP2pCallLock) {
                                OLog.d("XmppRil", "handleOmicronFloorStatusMessage, clearing stalled incoming p2p call");
                                XmppRil.this.mP2pConnections.remove(XmppRil.this.mActivePrivateCallAddress);
                                // This is a linear search, and only the first entry holding this
                                // address is removed.
                                int i = XmppRil.this.mP2pReceivedCallIdToJingleId.indexOfValue(XmppRil.this.mActivePrivateCallAddress);
                                if (i >= 0) {
                                    XmppRil.this.mP2pReceivedCallIdToJingleId.removeAt(i);
                                }
                            }
                        }
                    }
                    XmppRil.this.mAudioTransportType = floorStatus.getCallChannelTarget();
                }
                // A floor status in state 1, or for a sid other than the active one, is answered
                // with abortCall instead of being applied. mIsFirstFloor stays set in both cases.
                if (OmicronStates.getOmicronCurrentState() == 1) {
                    OLog.d("XmppRil", "Got floorStatus in IDLE state, send Abort to clear up the stale state in the plugin");
                    XmppRil.this.abortCall(sid, true);
                } else if (XmppRil.this.mActiveSignalingSid == null || !XmppRil.this.mActiveSignalingSid.equals(sid)) {
                    OLog.d("XmppRil", "Got floorStatus for a different call session, send Abort to clear up the stale state in the plugin");
                    XmppRil.this.abortCall(sid, true);
                } else {
                    MainService.MainServiceBinder mainServiceBinder = MainApp.getInstance().getMainServiceBinder();
                    if (mainServiceBinder != null) {
                        mainServiceBinder.updateCallChannel(XmppRil.this.mAudioTransportType);
                    }
                    switch (fState) {
                        case "talking":
                            if (OmicronStates.canHandleEventInCurrentState(6)) {
                                // With a non-default vocoder, the stream is first set to 0 and
                                // then set up with the new vocoder. The packet length passed in is
                                // -1 when no options apply.
                                if (XmppRil.this.mVocoder != FloorStatus.DEFAULT_VOCODER) {
                                    XmppRil.this.mAudioClient.setVoiceStreamState(0, XmppRil.this.mAudioTransportType, 0);
                                }
                                NdmClient client = XmppRil.this.mAudioClient;
                                int transportType = XmppRil.this.mAudioTransportType;
                                int vocoder = XmppRil.this.mVocoder;
                                XmppRil xmppRil = XmppRil.this;
                                client.setVoiceStreamState(1, transportType, vocoder, xmppRil.parseAndConfigureVocoderOptions(xmppRil.mVocoder, XmppRil.this.mVocoderOptions));
                                XmppRil.this.notifyDispatchCallStateChanged(1031, 1);
                                Boolean callRecording = floorStatus.isCallRecording();
                                // Recording info is reported only from the first floor status of
                                // the call, and only when it carries a recording flag.
                                if (XmppRil.this.mIsFirstFloor && callRecording != null) {
                                    XmppRil.this.notifyRecordingInfoChanged(callRecording);
                                }
                                synchronized (XmppRil.this.mOmicronStateUpdateLock) {
                                    OmicronStates.setOmicronStateAndEvent(7, 12);
                                }
                                XmppRil.this.mJingleHandler.removeMessages(8);
                                if (XmppRil.this.mCallQualitySelfCapable && XmppRil.this.mCallQualityTargetCapable) {
                                    XmppRil.this.scheduleCallQualityIndicationTimer(AudioQuality.UNKNOWN);
                                }
                                break;
                            }
                            // When "talking" can't be handled in the current state, state 6 hands
                            // the floor back to the server.
                            if (OmicronStates.getOmicronCurrentState() == 6) {
                                XmppRil.this.releaseFloor();
                            }
                            break;
                        case "listening":
                            if (OmicronStates.canHandleEventInCurrentState(7)) {
                                if (XmppRil.this.mVocoder != FloorStatus.DEFAULT_VOCODER) {
                                    XmppRil.this.mAudioClient.setVoiceStreamState(0, XmppRil.this.mAudioTransportType, 0);
                                }
                                NdmClient client2 = XmppRil.this.mAudioClient;
                                int transportType2 = XmppRil.this.mAudioTransportType;
                                int vocoder2 = XmppRil.this.mVocoder;
                                XmppRil xmppRil2 = XmppRil.this;
                                client2.setVoiceStreamState(2, transportType2, vocoder2, xmppRil2.parseAndConfigureVocoderOptions(xmppRil2.mVocoder, XmppRil.this.mVocoderOptions));
                                XmppRil.this.notifyDispatchCallStateChanged(1033, 1);
                                Boolean callRecording2 = floorStatus.isCallRecording();
                                if (XmppRil.this.mIsFirstFloor && callRecording2 != null) {
                                    XmppRil.this.notifyRecordingInfoChanged(callRecording2);
                                }
                                if (talker != null) {
                                    XmppRil.this.notifyDispatchCallStatus(talker);
                                }
                                synchronized (XmppRil.this.mOmicronStateUpdateLock) {
                                    OmicronStates.setOmicronStateAndEvent(8, 12);
                                }
                                XmppRil.this.mJingleHandler.removeMessages(8);
                            }
                            break;
                        case "fd":
                            if (OmicronStates.canHandleEventInCurrentState(16)) {
                                if (XmppRil.this.mVocoder != FloorStatus.DEFAULT_VOCODER) {
                                    XmppRil.this.mAudioClient.setVoiceStreamState(0, XmppRil.this.mAudioTransportType, 0);
                                }
                                XmppRil.this.mAudioClient.setVoiceStreamStateDuplex(3, XmppRil.this.mAudioTransportType, XmppRil.this.mVocoder, MainApp.getInstance().getApplicationContext());
                                if (mainServiceBinder != null) {
                                    mainServiceBinder.updateCallChannel(XmppRil.this.mAudioTransportType);
                                }
                                XmppRil.this.notifyDispatchCallStateChanged(1102, 1);
                                synchronized (XmppRil.this.mOmicronStateUpdateLock) {
                                    OmicronStates.setOmicronStateAndEvent(16, 12);
                                }
                                if (XmppRil.this.mCallQualitySelfCapable && XmppRil.this.mCallQualityTargetCapable) {
                                    XmppRil.this.scheduleCallQualityIndicationTimer(AudioQuality.UNKNOWN);
                                }
                                XmppRil.this.mJingleHandler.removeMessages(8);
                            }
                            break;
                        // Opening the floor stops the stream. It notifies 1034 if the state was 8
                        // and 1032 otherwise, then arms message 8 as the end-of-call timer and
                        // resets call-quality tracking.
                        case "open":
                            if (OmicronStates.canHandleEventInCurrentState(8)) {
                                XmppRil.this.mAudioClient.setVoiceStreamState(0, XmppRil.this.mAudioTransportType, 0);
                                if (OmicronStates.getOmicronCurrentState() == 8) {
                                    XmppRil.this.notifyDispatchCallStateChanged(1034, 1);
                                } else {
                                    XmppRil.this.notifyDispatchCallStateChanged(1032, 1);
                                }
                                XmppRil.this.mJingleHandler.removeMessages(8);
                                synchronized (XmppRil.this.mOmicronStateUpdateLock) {
                                    OmicronStates.setOmicronStateAndEvent(6, 12);
                                }
                                // Crowd calls wait longer for the floor to be taken again before ending.
                                int callEndTimer = MainApp.getCurrentDispatchConnection() instanceof CrowdCallConnection ? 19000 : 10000;
                                XmppRil.this.mJingleHandler.sendEmptyMessageDelayed(8, callEndTimer);
                                XmppRil.this.cancelCallQualityTimer();
                                XmppRil.this.mLastReceivedCallQuality = AudioQuality.UNKNOWN;
                            }
                            break;
                        default:
                            OLog.w("XmppRil", "Unknown floor status (" + fState + ")");
                            break;
                    }
                    // This is cleared after any floor status for the active sid, even an unknown
                    // or unhandled one. So the P2P stall check and the recording report only ever
                    // see the first.
                    XmppRil.this.mIsFirstFloor = false;
                }
            }
        });
    }

    private void handleInCallHeartBeat(final InCallHeartBeatIq heartBeat) {
        this.mJingleHandler.post(new Runnable() {
            public void run() {
                // Heartbeats are answered only for the active sid. The reply reuses the request's
                // packet id and goes back to its sender.
                if (heartBeat.sid == null || !heartBeat.sid.equals(XmppRil.this.mActiveSignalingSid)) {
                    OLog.i("XmppRil", "ignoring heartbeat for invalid sid=" + heartBeat.sid);
                    return;
                }
                InCallHeartBeatIqResult result = new InCallHeartBeatIqResult(heartBeat.sid);
                XmppRil.this.mTuentiClient.sendIq(-1, "result", heartBeat.getFrom(), result.getChildElementXML(), heartBeat.getPacketID());
            }
        });
    }

    public void releaseFloor() {
        mTuentiClient.sendRawMessage("o1.dispatch.example", new ReleaseFloor(this.mActiveSignalingSid).toXML());
    }
}
