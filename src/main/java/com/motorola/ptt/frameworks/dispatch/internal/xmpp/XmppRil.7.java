package com.motorola.ptt.frameworks.dispatch.internal.xmpp;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import com.motorola.ptt.MainApp;
import com.motorola.ptt.StatisticsLogger;
import com.motorola.ptt.capabilities.CapabilityManager;
import com.motorola.ptt.frameworks.audio.AudioQuality;
import com.motorola.ptt.frameworks.dispatch.iden.DispatchNumberUtils;
import com.motorola.ptt.frameworks.dispatch.internal.CommandException;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchBaseCommands;
import com.motorola.ptt.frameworks.dispatch.internal.iden.CrowdCallConnection;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmClient;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.ContentCapReqIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.ContentStatusIqResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.IQ;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.ModifyPageIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.ModifyPageIqResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.OmicronPageIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.OneToOnePageIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.PacketListener;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.PacketManager;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.PingIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.ReleaseFloor;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.RequestFloor;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.StartOneToOneIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.UpgradeToFullDuplex;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.filter.AndFilter;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.filter.PacketTokenFilter;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.filter.PacketTypeFilter;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.util.StringUtils;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.frameworks.os.AsyncResult;
import com.motorola.ptt.recorder.CallRecorderManager;
import com.motorola.ptt.util.PttUtils;
import com.tuenti.voice.core.VoiceClient;
import com.tuenti.voice.core.XmppState;
import java.util.HashMap;
import java.util.Map;

/**
 * The call-control commands here (dial, floor request and release, full-duplex upgrade and reply)
 * post their work to mJingleHandler, so they run one at a time on that handler's thread.
 * OmicronStates changes are also wrapped in mOmicronStateUpdateLock.
 */
public class XmppRil extends DispatchBaseCommands {
    private boolean mBlockNotificationToUi = false;

    private XmppState mXmppState = XmppState.NONE;

    private final PowerManager.WakeLock[] mXmppWakeLock = new PowerManager.WakeLock[5];

    private int mAudioTransportType = 1;

    private String mActiveSignalingSid = null;

    private IQ mPendingCallRequest;
    private OmicronPageIq mPendingPageRequest;
    private String mPendingModifyPageIqId;

    private String mActivePrivateCallAddress = null;
    private boolean mOriginatedCallInP2pChannel = false;
    /**
     * Keyed by the full Jingle JID from bareJidToJingleJid. Read under mP2pCallLock.
     */
    private Map<String, Boolean> mP2pConnections = new HashMap<String, Boolean>();
    private final Object mOmicronStateUpdateLock;
    private final Object mP2pCallLock;
    private AudioQuality mLastReceivedCallQuality;
    private int mBindingState;
    private String mActiveRelayHostAddress;
    private String mReflexiveAddress;

    private HashMap<String, Long> mCapabilityRequestTimes;

    private boolean mIsP2pAllowed = false;
    private VoiceClient mTuentiClient;
    private PacketManager mPacketManager;
    private Handler mJingleHandler;
    private final NdmClient mAudioClient;

    private final PacketListener mKeepAlivePacketListener;

    /**
     * Runs on mJingleHandler and does nothing unless the current state accepts event 18. A null
     * page takes the ModifyPageIq path: a ModifyPageIqResult is sent and, on reject, the call is
     * ended.
     */
    private void respondToFullDuplex(final IQ page, final boolean accept,
            final int reason, final String text) {
        mJingleHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!OmicronStates.canHandleEventInCurrentState(18)) {
                    OLog.d("XmppRil", "acceptFullDuplex request cannot be processed in "
                            + OmicronStates.getOmicronStateName()
                            + ", ignoring");
                    return;
                }
                mJingleHandler.removeMessages(8);
                if(page instanceof OneToOnePageIq) {
                    if (accept) {
                        respondToPendingPageRequest();
                    } else {
                        respondToPendingPageRequest(false, reason, text);
                    }
                    mPendingPageRequest = null;
                } else {
                    int packetToken = mPacketManager.nextPacketToken();
                    ModifyPageIqResult modifyIqResult;
                    if (accept) {
                        modifyIqResult = new ModifyPageIqResult(mActiveSignalingSid, true);
                    } else {
                        modifyIqResult = new ModifyPageIqResult(mActiveSignalingSid, false,
                                reason, text);
                    }
                    // Reuses mPendingModifyPageIqId as the packet id, so the result answers the
                    // modify request that was received.
                    mTuentiClient.sendIq(packetToken, "result", "o1.dispatch.example",
                            modifyIqResult.getChildElementXML(), mPendingModifyPageIqId);
                }
                // Accepting moves the state and re-arms message 8 for 10 s. Rejecting a
                // OneToOnePageIq does not end the call here. Only a null page or a ModifyPageIq
                // does.
                if (accept) {
                    synchronized (mOmicronStateUpdateLock) {
                        OmicronStates.setOmicronStateAndEvent(14, 12);
                    }
                    mJingleHandler.sendEmptyMessageDelayed(8, 10000L);
                } else {
                    if (page == null || page instanceof ModifyPageIq) {
                        handleOmicronDispatchCallEnded(236, mActiveSignalingSid);
                    }
                }
            }
        });
    }

    private boolean connectionIsOpen() {
        return mXmppState == XmppState.OPEN;
    }

    private void scheduleKeepalive(long delayMillis) {
        setAlarm("com.motorola.libjingle.INTENT_XMPP_KEEP_ALIVE_ALARM", delayMillis);
    }

    /**
     * Cancels the pending alarm and message 4 first, so each call leaves at most one keepalive
     * trigger. If the connection is not open, nothing is rescheduled.
     */
    private void keepAlive(boolean forceSend) {
        cancelAlarm("com.motorola.libjingle.INTENT_XMPP_KEEP_ALIVE_ALARM");
        mJingleHandler.removeMessages(4);

        boolean keepAliveSent = false;

        if (connectionIsOpen()) {
            long curTime = System.currentTimeMillis();

            long lastKeepalivePacketSent = mTuentiClient.getLastKeepalivePacketSentTime();
            long lastMessageOrPresencePacketSent = mTuentiClient.getNonKeepalivePacketActivityTime();

            // Example with a 60000 ms interval: the last keepalive was 50 s ago and the last other
            // packet 58 s ago. Then lastSent is 50 s ago and a normal call schedules the next
            // check in 60000 - 50000 = 10000 ms. With forceSend, idle time is counted from the 58
            // s packet, 58000 >= 57000, so a ping goes out now.
            long lastSent = Math.max(lastKeepalivePacketSent,
                    lastMessageOrPresencePacketSent);

            long timeSinceIdle = curTime
                    - (forceSend ? lastMessageOrPresencePacketSent : lastSent);
            long timeSinceLastActivity = curTime - lastSent;
            long timeSinceLastActivityInSecs = timeSinceLastActivity / 1000;

            // Integer seconds, so a ping needs at least 4000 ms since any packet went out. This
            // stops a forced call from pinging straight after other traffic.
            if (timeSinceLastActivityInSecs > 3
                    && timeSinceIdle >= (XmppAccount.getXmppKeepAliveInterval() - 3000)) {
                sendKeepAlivePing();
                keepAliveSent = true;
            } else {
                long when = XmppAccount.getXmppKeepAliveInterval() - timeSinceLastActivity;
                scheduleKeepalive(when);
            }
        }

        // When a ping was sent, wake lock 0 is left held here and only the no-ping path releases
        // it.
        if (!keepAliveSent) {
            releaseWakeLock(0);
        }
    }

    private void sendKeepAlivePing() {
        int packetToken = mPacketManager.nextPacketToken();

        PingIq pingIq = new PingIq();
        pingIq.setType(IQ.Type.GET);
        pingIq.setTo(XmppAccount.getServiceName());
        pingIq.setPacketToken(packetToken);
        // The token and IQ type filter means the keepalive listener only sees the reply to this
        // ping.
        AndFilter pingFilter = new AndFilter(new PacketTokenFilter(pingIq.getPacketToken()),
                new PacketTypeFilter(IQ.class));
        mPacketManager.addPacketListener(mKeepAlivePacketListener, pingFilter);
        mTuentiClient.sendPingIq(packetToken, pingIq.getType().toString(),
                pingIq.getTo(), pingIq.getChildElementXML());

        // Message 5 is queued 15 s after every ping sent.
        mJingleHandler.sendEmptyMessageDelayed(5, 15000L);
        StatisticsLogger.getInstance().checkToPushLogToServer();
    }

    @Override
    public void sendCapabilityReq(String id) {
        if (connectionIsOpen()) {
            if (!PttUtils.isValidCrowdAddress(id)) {
                id = DispatchNumberUtils.getJidFromUfmi(id);
            }

            // Keyed by the id after UFMI-to-JID conversion, so lookups must use the same form.
            mCapabilityRequestTimes.put(id, System.currentTimeMillis());

            int packetToken = mPacketManager.nextPacketToken();

            ContentCapReqIq contentCap = new ContentCapReqIq();
            contentCap.setType(IQ.Type.GET);
            contentCap.setTo("content.dispatch.example");
            contentCap.setForUser(id);
            contentCap.setPacketToken(packetToken);
            mTuentiClient.sendIq(packetToken, contentCap.getType().toString(),
                    contentCap.getTo(), contentCap.getChildElementXML());

            // Only one message 9 is kept pending. A new request replaces the previous one's, even
            // for a different id.
            mJingleHandler.removeMessages(9);
            final Message eventMsg = mJingleHandler.obtainMessage(9, id);
            mJingleHandler.sendMessageDelayed(eventMsg, 10000L);
        } else {
            // With no open connection, nothing is sent and the caller is told NO_XMPP_CONNECTION
            // for the unconverted id.
            notifyCapabilityRequestStatus(new CapbilityRequestStatus(
                    CapbilityRequestStatus.CapbilityRequestState.NO_XMPP_CONNECTION, id));
        }
    }

    private void sendContentStatusIqResult(String packetID, String status, String cid,
            String ctype, String user) {
        if (connectionIsOpen()) {
            ContentStatusIqResult contentStatusIqResult = new ContentStatusIqResult();
            contentStatusIqResult.setType(IQ.Type.RESULT);
            contentStatusIqResult.setPacketID(packetID);
            contentStatusIqResult.setTo("content.dispatch.example");
            contentStatusIqResult.setStatus(status);
            contentStatusIqResult.setCtype(ctype);
            contentStatusIqResult.setStatus(status);
            contentStatusIqResult.setCid(cid);
            contentStatusIqResult.setForUser(user);
            // Token -1, and the received packet id is echoed back, so this is a reply rather than
            // a new tracked request.
            mTuentiClient.sendIq(-1, contentStatusIqResult.getType().toString(),
                    contentStatusIqResult.getTo(), contentStatusIqResult.getChildElementXML(),
                    contentStatusIqResult.getPacketID());
        }
    }

    /**
     * Only types 0 to 4 are accepted, one per slot of mXmppWakeLock. acquire() is given a timeout,
     * so the lock also ends on its own.
     */
    public synchronized void acquireWakeLock(int wakelockType, long wakelockTimeout) {
        if (wakelockType == 0 || wakelockType == 1
                || wakelockType == 2
                || wakelockType == 3
                || wakelockType == 4) {
            mXmppWakeLock[wakelockType].acquire(wakelockTimeout);
        } else {
            throw new IllegalArgumentException("invalid wakelockType: " + wakelockType);
        }
    }

    /**
     * Takes no range check. A type outside 0 to 4 throws from the array index. Releasing a lock
     * that is not held does nothing.
     */
    public synchronized void releaseWakeLock(int wakelockType) {
        if (mXmppWakeLock[wakelockType].isHeld()) {
            mXmppWakeLock[wakelockType].release();
        }
    }

    public void fetchAddresses(boolean refresh) {
        mTuentiClient.fetch(refresh);
    }

    @Override
    public void dialPrivate(final String targetUfmi, Message result, final boolean isFullDuplexCall) {
        mJingleHandler.post(new Runnable() {
            @Override
            public void run() {
                // Both checks run and the later one overwrites the earlier error. So a closed
                // connection in a state that refuses event 1 reports 34048, not 34050.
                CommandException exception = null;
                if (!connectionIsOpen()) {
                    OLog.w(
                            "XmppRil",
                            "cannot send, xmpp is not connected ("
                                    + mXmppState + ")");
                    exception = CommandException.fromRilErrno(100, 34050);
                    synchronized (mOmicronStateUpdateLock) {
                        OmicronStates.setOmicronStateAndEvent(1, 12);
                    }
                }

                if (!OmicronStates.canHandleEventInCurrentState(1)) {
                    OLog.d("XmppRil", "dialPrivate request cannot be processed in the" +
                            " current state: " + OmicronStates.getOmicronCurrentState());
                    exception = CommandException.fromRilErrno(100, 34048);
                }

                // These run even when an error was set above, before the caller is answered and
                // before the early return.
                openP2pChannel(targetUfmi);
                mActivePrivateCallAddress = targetUfmi;
                mAudioClient.setCallJid(bareJidToJingleJid(targetUfmi));

                // The caller's message is always answered before any early return, with a null
                // exception on success.
                if (result != null) {
                    AsyncResult.forMessage(result, null, exception);
                    result.sendToTarget();
                }
                if (exception != null) {
                    return;
                }
                synchronized (mOmicronStateUpdateLock) {
                    OmicronStates.setOmicronStateAndEvent(2, 1);
                }
                notifyDispatchCallSent(targetUfmi, 1, 1);

                String target = targetUfmi + "@" + XmppAccount.getDomain();

                StartOneToOneIq startOneToOneIq = new StartOneToOneIq();
                startOneToOneIq.setType(IQ.Type.SET);
                startOneToOneIq.setTo("o1.dispatch.example");
                startOneToOneIq.setPacketToken(mPacketManager.nextPacketToken());
                // mIsP2pAllowed and mActivePrivateCallAddress must both be set before
                // getFloorChannel, which reads them. Moving these lines would pick the channel
                // from the previous call's values.
                startOneToOneIq.setP2pCapable(isSelfP2PAllowed());
                mIsP2pAllowed = isSelfP2PAllowed();
                int callChannel = getFloorChannel();
                startOneToOneIq.setCallChannel(callChannel);
                mOriginatedCallInP2pChannel = (callChannel == 128);
                startOneToOneIq.setTarget(target);
                startOneToOneIq.setFullDuplex(isFullDuplexCall);
                CapabilityManager capMgr = CapabilityManager.getInstance(mContext);
                startOneToOneIq.setEncryptionCapable(capMgr.isSelfEncryptionCapable());
                startOneToOneIq.setRecordingCall(CallRecorderManager.canRecordCalls(mContext));
                // Binding states: 0 = not bound, 1 = binding in progress, 2 = bound
                if (mBindingState == 2) {
                    sApp.getIpDispatch().stopSandPing(1);

                    startOneToOneIq.setReflexiveAddress(mReflexiveAddress);
                    startOneToOneIq.setRelayServer(mActiveRelayHostAddress);

                    mTuentiClient.sendIq(startOneToOneIq.getPacketToken(),
                            startOneToOneIq.getType().toString(), "o1.dispatch.example",
                            startOneToOneIq.getChildElementXML());

                    synchronized (mOmicronStateUpdateLock) {
                        OmicronStates.setOmicronStateAndEvent(3, 12);
                    }

                    mJingleHandler.removeMessages(8);
                    // Full-duplex calls wait 22 s for message 8, other calls 10 s.
                    long delay = isFullDuplexCall ? 22000L : 10000L;
                    mJingleHandler.sendEmptyMessageDelayed(8, delay);
                } else if (mPendingPageRequest != null) {
                    synchronized (mOmicronStateUpdateLock) {
                        if (StringUtils.parseName(mPendingPageRequest.originator).
                                equals(StringUtils.parseName(target))) {
                            mBlockNotificationToUi = true;
                            OmicronStates.setOmicronStateAndEvent(4, 12);
                        } else {
                            mPendingCallRequest = startOneToOneIq;
                            respondToPendingPageRequest(false, 227, "target-busy-in-another-call");
                            mPendingPageRequest = null;
                            mActiveSignalingSid = null;
                        }
                    }
                } else if (mBindingState == 0) {
                    mPendingCallRequest = startOneToOneIq;
                    mJingleHandler.removeMessages(6);
                    AudioQualityIndicationParams params = new AudioQualityIndicationParams(
                            isFullDuplexCall
                                    ? AudioQualityIndicationParams.CallType.FullDuplex
                                    : AudioQualityIndicationParams.CallType.Private, targetUfmi);
                    mJingleHandler.sendMessage(mJingleHandler.obtainMessage(6, params));
                } else if (mBindingState == 1) {
                    mPendingCallRequest = startOneToOneIq;
                }
            }
        });
    }

    private String bareJidToJingleJid(String bareJid) {
        if (!bareJid.contains("@dispatch.example")) {
            bareJid = bareJid + "@dispatch.example";
        }
        if (!bareJid.endsWith("/omicron-1")) {
            bareJid += "/omicron-1";
        }
        return bareJid;
    }

    // 128 selects the peer-to-peer channel, 1 the server channel
    private int getFloorChannel() {
        // 128 is chosen only with an active private address, P2P allowed, and a true entry for
        // that full JID in mP2pConnections. A missing key falls back to 1.
        int callChannel = TextUtils.isEmpty(mActivePrivateCallAddress)
                || !mIsP2pAllowed ? 1 : 128;
        if (callChannel == 128) {
            String fullJid = bareJidToJingleJid(mActivePrivateCallAddress);

            synchronized (mP2pCallLock) {
                if (!mP2pConnections.containsKey(fullJid)
                        || !mP2pConnections.get(fullJid).booleanValue()) {
                    callChannel = 1;
                }
            }
        }
        return callChannel;
    }

    @Override
    public void requestFloor(Message result) {
        mJingleHandler.post(new Runnable() {
            @Override
            public void run() {
                // Checks run in order and the last failing one sets the error code. On success,
                // state 9 is set and message 8 is re-armed for 10 s.
                CommandException error = null;
                if (!connectionIsOpen()) {
                    error = CommandException.fromRilErrno(100, 34050);
                    synchronized (mOmicronStateUpdateLock) {
                        OmicronStates.setOmicronStateAndEvent(1, 12);
                    }
                }

                if (mActiveSignalingSid == null) {
                    OLog.d("XmppRil", "mActiveSignalingSid is null, ignoring request");
                    error = CommandException.fromRilErrno(100, 33952);
                }

                if (!OmicronStates.canHandleEventInCurrentState(3)) {
                    OLog.d("XmppRil", "requestFloor request cannot be processed in" +
                            " the current state .. rejecting the request");
                    error = CommandException.fromRilErrno(100, 34048);
                }

                if (result != null) {
                    AsyncResult.forMessage(result, null, error);
                    result.sendToTarget();
                }
                if (error != null) {
                    return;
                }

                RequestFloor requestFloor = new RequestFloor(mActiveSignalingSid);
                requestFloor.setCallChannel(getFloorChannel());
                mTuentiClient.sendRawMessage("o1.dispatch.example", requestFloor.toXML());

                synchronized (mOmicronStateUpdateLock){
                    OmicronStates.setOmicronStateAndEvent(9, 12);
                }
                mJingleHandler.removeMessages(8);
                mJingleHandler.sendEmptyMessageDelayed(8, 10000L);
            }
        });
    }

    @Override
    public void releaseFloor(Message result) {
        mJingleHandler.post(new Runnable() {
            @Override
            public void run() {
                CommandException error = null;
                if (!connectionIsOpen()) {
                    error = CommandException.fromRilErrno(100, 34050);
                    synchronized (mOmicronStateUpdateLock) {
                        OmicronStates.setOmicronStateAndEvent(1, 12);
                    }
                }

                if (mActiveSignalingSid == null) {
                    OLog.d("XmppRil", "mActiveSignalingSid is null, ignoring request");
                    error = CommandException.fromRilErrno(100, 33952);
                }

                if (!OmicronStates.canHandleEventInCurrentState(4)) {
                    OLog.d("XmppRil", "releaseFloor request cannot be processed in" +
                            " the current state .. rejecting the request");
                    error = CommandException.fromRilErrno(100, 34048);
                }

                if (result != null) {
                    AsyncResult.forMessage(result, null, error);
                    result.sendToTarget();
                }
                if (error != null) {
                    return;
                }
                // State 7 gets an extra call-state notification before the floor is released.
                if (OmicronStates.getOmicronCurrentState() == 7) {
                    notifyDispatchCallStateChanged(1032, 1);
                }
                cancelCallQualityTimer();
                mLastReceivedCallQuality = AudioQuality.UNKNOWN;

                // The voice stream is set to state 0 before the release goes out. The call-quality
                // timer is cancelled and the last quality reset.
                mAudioClient.setVoiceStreamState(0, mAudioTransportType, 0);
                ReleaseFloor releaseFloor = new ReleaseFloor(mActiveSignalingSid);
                releaseFloor.setCallChannel(getFloorChannel());
                mTuentiClient.sendRawMessage("o1.dispatch.example", releaseFloor.toXML());

                synchronized (mOmicronStateUpdateLock){
                    OmicronStates.setOmicronStateAndEvent(6, 12);
                }
                mJingleHandler.removeMessages(8);
                // A crowd call waits 19000 ms for message 8, other calls 10000 ms.
                int delay = MainApp.getCurrentDispatchConnection() instanceof CrowdCallConnection
                        ? 19000
                                : 10000;
                mJingleHandler.sendEmptyMessageDelayed(
                        8, delay);
            }
        });
    }

    @Override
    public void upgradeToFullDuplex(Message result) {
        mJingleHandler.post(new Runnable() {
            @Override
            public void run() {
                CommandException error = null;
                if (!connectionIsOpen()) {
                    error = CommandException.fromRilErrno(100, 34050);
                    synchronized (mOmicronStateUpdateLock) {
                        OmicronStates.setOmicronStateAndEvent(1, 12);
                    }
                }

                if (mActiveSignalingSid == null) {
                    OLog.d("XmppRil", "mActiveSignalingSid is null, ignoring request");
                    error = CommandException.fromRilErrno(100, 33952);
                }

                // Same ordered checks as requestFloor, but against event 15. The wait after
                // sending is 22 s.
                if (!OmicronStates.canHandleEventInCurrentState(15)) {
                    OLog.d("XmppRil", "upgradeToFulDuplex request cannot be processed in" +
                            " the current state .. rejecting the request");
                    error = CommandException.fromRilErrno(100, 34048);
                }

                if (result != null) {
                    AsyncResult.forMessage(result, null, error);
                    result.sendToTarget();
                }
                if (error != null) {
                    return;
                }

                mAudioClient.setVoiceStreamState(0, mAudioTransportType, 0);
                UpgradeToFullDuplex upgradeToFullDuplex = new UpgradeToFullDuplex(mActiveSignalingSid);
                mTuentiClient.sendRawMessage(
                        "o1.dispatch.example",
                        upgradeToFullDuplex.toXML());

                synchronized (mOmicronStateUpdateLock) {
                    OmicronStates.setOmicronStateAndEvent(14, 12);
                }
                notifyDispatchCallStateChanged(1100, 1);
                mJingleHandler.removeMessages(8);
                mJingleHandler.sendEmptyMessageDelayed(8, 22000L);
            }
        });
    }

    @Override
    public void hangupDispatch(Message result) {
        // A call with only a result message delegates with a null second argument.
        hangupDispatch(result, null);
    }

}
