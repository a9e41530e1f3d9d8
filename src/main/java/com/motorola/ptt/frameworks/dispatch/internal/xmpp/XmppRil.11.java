package com.motorola.ptt.frameworks.dispatch.internal.xmpp;
import android.media.MediaPlayer;
import android.os.Handler;
import com.motorola.ptt.MainApp;
import com.motorola.ptt.analytics.AnalyticsWrapper;
import com.motorola.ptt.capabilities.CapabilityManager;
import com.motorola.ptt.frameworks.audio.AudioQuality;
import com.motorola.ptt.frameworks.dispatch.iden.DispatchNumberUtils;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchBaseCommands;
import com.motorola.ptt.frameworks.dispatch.internal.missedcalls.MissedCallInfo;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmClientListener;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.CrowdCallPageIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.CrowdCallParticipantStatusGroup;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.EndLocationMessage;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.IQ;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.LocationMessageTarget;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.MissedCallPacketExtension;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.MissedCallReceivedIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.MissedCallResultIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.ModifyPageIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.OmicronCommandsPacketExtension;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.OmicronPageIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.OneToOnePageIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.OneToOnePageIqResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.OriginatorLocationMessage;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.StartCrowdCallIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.StartLocationIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.StartOneToOneIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.TargetLocationRequestIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.util.StringUtils;
import com.motorola.ptt.frameworks.logger.EndUserLogger;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.recorder.CallRecorderManager;
import com.tuenti.voice.core.VoiceClient;
import com.tuenti.voice.core.XmppState;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class XmppRil extends DispatchBaseCommands {

    private String mReflexiveAddress;

    private VoiceClient mTuentiClient;

    private XmppState mXmppState = XmppState.NONE;

    /**
     * When true, the next incoming call notification is skipped; the flag is then cleared.
     */
    private boolean mBlockNotificationToUi = false;

    private String mActiveSignalingSid = null;

    private boolean mPrivateFleet;

    /**
     * Guards mBindingState, mReflexiveAddress and the binding-expiry alarm.
     */
    private final Object mVoiceStreamLock;

    /**
     * Held around every OmicronStates transition made in this class.
     */
    private final Object mOmicronStateUpdateLock;

    /**
     * Set to 0 when there is no binding and to 2 after a successful one.
     */
    private int mBindingState;

    private String mActiveRelayHostAddress;

    /**
     * Holds an outgoing call until binding succeeds; cleared once it has been sent or binding has
     * failed.
     */
    private IQ mPendingCallRequest;

    /**
     * Holds an incoming page until binding completes; half duplex and crowd pages are cleared once
     * answered.
     */
    private OmicronPageIq mPendingPageRequest;

    private ModifyPageIq mPendingModifyPageRequest;

    private CrowdCallParticipantStatusGroup mPendingParticipantStatusGroup;

    private Handler mJingleHandler;

    // signaling variables
    class MyAudioClientListener implements NdmClientListener, MediaPlayer.OnCompletionListener {

        @Override
        public void printEndUserLogNative(String message, String resource) {
            EndUserLogger.logNative(message, resource);
        }

        @Override
        public void notifyUpdRegistrationAccept(String reflexive_addr, char reflexive_port,
                String serv_relay_addr, String serv_relay_port, String comment) {
        }

        @Override
        public void notifyUpdRegistrationReject(char reason) {
        }

        @Override
        public void notifyUpdRegistrationTimeout() {
        }

        @Override
        public void notifyUpdRegistrationRequest(String uf_id, char pdef) {
        }

        @Override
        public void notifyRSDisabled() {
        }

        @Override
        public void notifyPCMsgTimeout() {
        }

        @Override
        public void notifyPCUpdateRequest() {
        }

        @Override
        public void notifyPCEot() {
        }

        @Override
        public void notifyPCChannelLockedLocal() {
        }

        @Override
        public void notifyNatProcedureComplete() {
        }

        @Override
        public void notifyPCOpenChannel() {
        }

        @Override
        public void notifyPCRequest(String uf_id) {
        }

        @Override
        public void notifyNatTimeoutOnPageReq() {
        }

        @Override
        public void notifyPreNatPCPagingRequest(String uf_id) {
            // A new page needs a fresh binding, so the old binding state and reflexive address are
            // dropped before it is processed.
            synchronized (mVoiceStreamLock) {
                mBindingState = 0;
                mReflexiveAddress = null;
            }
        }

        @Override
        public void notifyPreNatGCPagingRequest(char pdef) {
            synchronized (mVoiceStreamLock) {
                mBindingState = 0;
                mReflexiveAddress = null;
            }
        }

        @Override
        public void notifyPCReceivePagingRequest(String ufId) {
        }

        @Override
        public void notifyMissedPCReceived(String ufId) {
        }

        @Override
        public void notifyPCPagingResponse() {
        }

        @Override
        public void notifyPCComplete(char reason) {
        }

        @Override
        public void notifyPCChannelLockedRemote() {
        }

        @Override
        public void notifyNoAudioPacketsReceived(int rn) {
            OLog.e("XmppRil", "notifyNoAudioPacketsReceived, " + rn);
            // A stream with no audio packets ends the call rather than waiting for the peer.
            hangupDispatch(null);
        }

        /**
         * Called when a binding request/response transaction has finished.
         */
        @Override
        public void notifyBindingRequestComplete(
                int status,
                int rflx_port,
                String rflx_addr) {

            OLog.d("XmppRil", "+notifyAddressUpdateComplete rflx_port" + rflx_port
                    + " rflx_addr" + rflx_addr + " status=" + status);

            synchronized (mVoiceStreamLock) {
                // The address is stored in "addr:port" form even when binding failed or the event
                // is ignored; for address "a" and port 5000 it becomes "a:5000".
                mReflexiveAddress = rflx_addr + ":" + rflx_port;
                // A closed connection counts as a binding failure whatever the status, because the
                // pending request could not be sent anyway.
                if (!connectionIsOpen()) {
                    OLog.d("XmppRil", "cannot send, mTuentiClient is not connected, state=" + String.valueOf(mXmppState));
                    handleBindingFailure();
                } else if (OmicronStates.canHandleEventInCurrentState(2)) {
                    // Only status 1 means success; any other value is treated as a failure.
                    if (status == 1) {
                        handleBindingSuccess();
                    } else {
                        handleBindingFailure();
                    }
                }
            }
        }

        /**
         * Runs under mVoiceStreamLock from notifyBindingRequestComplete; a pending outgoing call
         * takes priority over a pending incoming page.
         */
        private void handleBindingSuccess() {
            OLog.d("XmppRil", "Binding success");

            // The binding is treated as expired 15000 ms after a success.
            setAlarm("com.motorola.libjingle.INTENT_LIBJINGLE_BINDING_EXPIRED_ALARM",
                    15000L);
            mBindingState = 2;

            int startStateProcessing = 22000;
            // The outgoing request is sent only now, because it must carry the reflexive address
            // and relay server learned from binding.
            if ((OmicronStates.getOmicronCurrentState() == 2)
                    && (mPendingCallRequest instanceof StartOneToOneIq)) {
                synchronized (mOmicronStateUpdateLock) {
                    OmicronStates.setOmicronStateAndEvent(3, 12);
                }
                StartOneToOneIq startOneToOneIq = (StartOneToOneIq)mPendingCallRequest;
                startOneToOneIq.setReflexiveAddress(mReflexiveAddress);
                startOneToOneIq.setRelayServer(mActiveRelayHostAddress);
                mTuentiClient.sendIq(
                        startOneToOneIq.getPacketToken(),
                        startOneToOneIq.getType().toString(),
                        startOneToOneIq.getTo(),
                        startOneToOneIq.getChildElementXML());
                mPendingCallRequest = null;
                // Message 8 is removed before it is posted again so only one such timer is ever
                // queued.
                mJingleHandler.removeMessages(8);
                // Full duplex waits 22000 ms before message 8 fires; half duplex waits 10000 ms.
                startStateProcessing = startOneToOneIq.fullDuplex ? startStateProcessing : 10000;
                mJingleHandler.sendEmptyMessageDelayed(8, startStateProcessing);
            } else if (OmicronStates.getOmicronCurrentState() == 10 &&
                    (mPendingCallRequest instanceof StartCrowdCallIq)) {
                StartCrowdCallIq startCrowdCallIq = (StartCrowdCallIq)mPendingCallRequest;
                startCrowdCallIq.setReflexiveAddress(mReflexiveAddress);
                startCrowdCallIq.setRelayServer(mActiveRelayHostAddress);
                sendStartCrowdCallIq(startCrowdCallIq);
                mPendingCallRequest = null;
            } else if (mPendingPageRequest != null) {
                mJingleHandler.removeMessages(8);

                int omicronState = OmicronStates.getOmicronCurrentState();
                if (omicronState == 4) {
                    // The cast relies on state 4 only ever holding a one-to-one page; state 11
                    // likewise holds a crowd call page.
                    OneToOnePageIq oneToOnePageIq = (OneToOnePageIq)mPendingPageRequest;

                    synchronized (mOmicronStateUpdateLock) {
                        // The state moves to 15 for full duplex or 5 for half duplex before any
                        // response goes out.
                        if (oneToOnePageIq.fullDuplex) {
                            OmicronStates.setOmicronStateAndEvent(15, 12);
                        } else {
                            OmicronStates.setOmicronStateAndEvent(5, 12);
                        }
                    }
                    // In full duplex the page request is kept pending, so a later accept or reject
                    // can still answer it; half duplex answers now and clears it.
                    if (oneToOnePageIq.fullDuplex) {
                        if (((OneToOnePageIq)mPendingPageRequest).wasAccepted()) {
                            synchronized (mOmicronStateUpdateLock) {
                                OmicronStates.setOmicronStateAndEvent(14, 12);
                            }
                            respondToFullDuplex(mPendingPageRequest, true, -1, null);
                        }
                        mJingleHandler.sendEmptyMessageDelayed(8, startStateProcessing);
                    } else {
                        respondToPendingPageRequest();
                        mPendingPageRequest = null;
                        mJingleHandler.sendEmptyMessageDelayed(8, 10000);
                    }
                    if (!mBlockNotificationToUi) {
                        String originator = StringUtils.parseName(oneToOnePageIq.originator);
                        notifyIncomingPrivateCall(originator, oneToOnePageIq.fullDuplex, oneToOnePageIq.isPending());
                    }
                } else if (omicronState == 11) {
                    synchronized (mOmicronStateUpdateLock) {
                        OmicronStates.setOmicronStateAndEvent(12, 12);
                    }
                    respondToPendingPageRequest();
                    if (!mBlockNotificationToUi) {
                        CrowdCallPageIq crowdCallPageIq = (CrowdCallPageIq)mPendingPageRequest;
                        notifyIncomingCrowdCall(crowdCallPageIq.originator, crowdCallPageIq.getCrowdAddress());
                    }
                    mPendingPageRequest = null;
                    mJingleHandler.sendEmptyMessageDelayed(8, 10000);
                    // Participant status that arrived while the crowd page waited for binding is
                    // delivered only after the incoming call notification.
                    if (mPendingParticipantStatusGroup != null) {
                        notifyCrowdCallParticipantStatusRegistrants(mPendingParticipantStatusGroup);
                        mPendingParticipantStatusGroup = null;
                    }
                }
                // The block flag covers a single incoming page, so it is cleared whichever state
                // was handled.
                mBlockNotificationToUi = false;
            } else {
                OLog.d("XmppRil", "Got a binding rsp but no pending messages ");
            }
        }

        private void handleBindingFailure() {

            OLog.e("XmppRil", "got BindingRsp failure");
            AnalyticsWrapper.logBindingFailure();
            // Message 7 is removed before it is sent, so only one is queued.
            mJingleHandler.removeMessages(7);
            mJingleHandler.sendEmptyMessage(7);
            setFailedRelayHost();
            int omicronCurrentState = OmicronStates.getOmicronCurrentState();
            // States 2 and 10 mean an outgoing request was waiting for binding, so that call ends
            // locally.
            if ((omicronCurrentState == 2) ||
                    (omicronCurrentState == 10)) {
                synchronized (mOmicronStateUpdateLock) {
                    OmicronStates.setOmicronStateAndEvent(1, 12);
                }
                notifyCallEnded('\u00ed');
                DispatchBaseCommands.sApp.getIpDispatch().stopSandPing(1);
            } else if (mPendingPageRequest != null
                    && (omicronCurrentState == 4 || omicronCurrentState == 11)) {
                // Incoming page still waiting for binding: reject it towards the server
                OLog.d("XmppRil", "Binding procedure failed, send IQ error to XMPP server");
                synchronized (mOmicronStateUpdateLock) {
                    OmicronStates.setOmicronStateAndEvent(1, 12);
                }
                // The server gets an error for the page, so the caller is not left waiting.
                respondToPendingPageRequest(false, 237, "binding-request-failed");
                if (mBlockNotificationToUi) {
                    mBlockNotificationToUi = false;
                }
                notifyCallEnded('\u00ed');
            }
            // Every failure path clears all pending requests and unmasks incoming calls on the
            // alternative technology, so a stale request cannot be sent on the next binding
            // success.
            DispatchBaseCommands.sApp.ipDispatch.maskIncomingDispatchCallOnAlternativeTech(Dispatch.Technology.OMICRON, false);
            mPendingPageRequest = null;
            mPendingParticipantStatusGroup = null;
            mPendingCallRequest = null;
        }

        @Override
        public void notifyBindingInvalidated() {
            // The flag is checked before taking the lock; when nothing is bound, the alarm and
            // pings are left alone.
            if (mBindingState != 0) {
                OLog.d("XmppRil", "notifyBindingInvalidated");
                synchronized (mVoiceStreamLock) {
                    mBindingState = 0;
                    mReflexiveAddress = null;
                    // The relay host is reset to an empty string, not null.
                    mActiveRelayHostAddress = "";
                    cancelAlarm("com.motorola.libjingle.INTENT_LIBJINGLE_BINDING_EXPIRED_ALARM");
                }
                DispatchBaseCommands.sApp.getIpDispatch().stopNonInCallSandPings();
            }
        }

        @Override
        public void acquireTimedWakeLock(int duration, int flags) {
        }

        @Override
        public void releaseTimedWakeLock(int flags) {
        }

        @Override
        public void cancelNdmAlarmManagerTimer(int timerId) {
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
        }

        @Override
        public void notifyMissedGCReceived() {

        }

        @Override
        public void notifyGCChannelLockedLocal() {

        }

        @Override
        public void notifyGCChannelLockedRemote(String ufId, char pgid) {

        }

        @Override
        public void notifyGCOpenChannel(char pgid) {

        }

        @Override
        public void notifyGCUpdateRequest() {
        }

        @Override
        public void notifyListenerAudioQualityScore(int qualityScore) {
            OLog.v("XmppRil", "notifyListenerAudioQualityScore, Call Quality score received: " + qualityScore);
            AudioQuality audioQuality = AudioQuality.UNKNOWN;
            // Scores at or beyond the number of AudioQuality values map to UNKNOWN, and UNKNOWN is
            // never passed on.
            if(qualityScore < AudioQuality.values().length) {
                audioQuality = AudioQuality.values()[qualityScore];
            }

            if(audioQuality != AudioQuality.UNKNOWN) {
                XmppRil.this.notifyListenerAudioQualityScore(audioQuality);
            }

        }

        @Override
        public void notifyGCRequest() {

        }

        @Override
        public void notifyCallAlertMsgTimeout() {

        }

        @Override
        public void notifyCallAlertRequest(String uf_id) {

        }

        @Override
        public void notifyCallAlertPagingRequest(String uf_id, char pgid) {

        }

        @Override
        public void notifyCallAlertPagingResponse(String pttrid) {

        }

        @Override
        public void notifyCallAlertComplete(char reason) {

        }

        @Override
        public void notifyGCEot(){

        }

        @Override
        public void notifyGCMsgTimeout() {

        }

        @Override
        public void notifyGCReceivePagingRequest(char pgid) {

        }

        @Override
        public void notifyGCComplete(char reason) {

        }

        @Override
        public void notifyGCPagingResponse() {

        }

        @Override
        public int getMaxKeepAliveWaitTime() {
            return 0;
        }
    }

    /**
     * Handle missed call iq.
     *
     * @param missedCallReceivedIq the missed call received iq
     */
    private void handleMissedCallIq(MissedCallReceivedIq missedCallReceivedIq) {
        String conversationId =
            handleMissedCall(missedCallReceivedIq.getData(), missedCallReceivedIq.getServerCurrentDate());

        JSONObject jsonObject = new JSONObject();
        try {
            // The reply carries the conversation id as JSON, for example {"conversationId":"c1"}.
            jsonObject.accumulate("conversationId", conversationId);

            MissedCallResultIq missedCallResultIq = new MissedCallResultIq(missedCallReceivedIq, jsonObject.toString());

            mTuentiClient.sendIq(
                    -1,
                    missedCallResultIq.getType().toString(),
                    missedCallResultIq.getTo(),
                    missedCallResultIq.getChildElementXML(),
                    missedCallResultIq.getPacketID());
        } catch (JSONException jsonException) {
            OLog.e("XmppRil", "Could't send answer to server", jsonException);
        }
    }

    /**
     * Handle missed call.
     *
     * @param eventList the missed call event list
     * @param serverCurrentDate the server current date
     * @return the conversation id of the first missed call
     */
    private String handleMissedCall(final String eventList, final long serverCurrentDate) {
        final Set<MissedCallInfo> missedCallList = MissedCallInfo.buildFromJson(eventList);

        // Notifications run later on the jingle handler thread, so the conversation id can be
        // returned, and the server answered, before any missed call is shown.
        mJingleHandler.post(new Runnable() {
            @Override
            public void run() {
                for (MissedCallInfo missedCallInfo : missedCallList) {
                    String ufmiFromJid = DispatchNumberUtils.getUfmiFromJid(missedCallInfo.getOriginator());
                    long eventTimestamp = getEventTimestamp(missedCallInfo, serverCurrentDate);

                    // Event types outside the four listed are ignored.
                    switch (missedCallInfo.getEventType()) {
                    case PRIVATE_CALL:
                        notifyMissedPrivateCall(ufmiFromJid, eventTimestamp);
                        break;
                    case CALL_ALERT:
                        notifyMissedCACall(ufmiFromJid, eventTimestamp);
                        break;
                    case FULL_DUPLEX:
                        notifyMissedFullDuplex(ufmiFromJid, eventTimestamp);
                        break;
                    case OMICRON_GROUP_CALL:
                        notifyMissedCrowdCall(ufmiFromJid, missedCallInfo.getAddress(), eventTimestamp);
                        break;
                    default:
                        break;
                    }
                }
            }
        });

        // Only the first entry the set's iterator yields supplies the conversation id.
        return missedCallList.iterator().next().getConversationId();
    }

    /**
     * Adds to the event time the milliseconds passed since the given server
     * date, unless that date is 0.
     *
     * @param missedCallInfo the MissedCallInfo object.
     * @param serverCurrentDate the server timestamp in milliseconds.
     * @return the adjusted event timestamp in milliseconds
     */
    private long getEventTimestamp(MissedCallInfo missedCallInfo, long serverCurrentDate) {
        long eventTimestamp = missedCallInfo.getEventTime();
        // A server date of 0 leaves the event time unchanged; otherwise the time since the server
        // date is added, e.g. event 1000, server date 5000, now 8000 gives 1000 + 3000 = 4000.
        return (serverCurrentDate == 0) ? eventTimestamp
                : eventTimestamp + (System.currentTimeMillis() - serverCurrentDate);
    }

    /**
     * Handle missed call packet extension.
     *
     * @param missedCallPacketExtension the missed call packet extension
     */
    private void handleMissedCallPacketExtension(MissedCallPacketExtension missedCallPacketExtension) {
        handleMissedCall(missedCallPacketExtension.getData(), missedCallPacketExtension.getServerCurrentDate());
    }

    /**
     * Handle omicron commands packet extension.
     *
     * @param omicronCommandsPacketExtension the omicron commands packet extension
     */
    private void handleOmicronCommandsPacketExtension(final OmicronCommandsPacketExtension omicronCommandsPacketExtension) {

        mJingleHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Only RECONNECT is acted on; other command types are logged.
                    if (OmicronCommandsPacketExtension.CommandTypes.fromValue(omicronCommandsPacketExtension.getCommandType())
                            == OmicronCommandsPacketExtension.CommandTypes.RECONNECT) {
                        reattach();
                        OLog.i("XmppRil", "Command "+omicronCommandsPacketExtension.getCommandType()+" sent by server at "+omicronCommandsPacketExtension.getServerCommandTimestamp());
                    } else {
                        OLog.w("XmppRil", "Command "+omicronCommandsPacketExtension.getCommandType()+" is not implemented");
                    }

                } catch (Exception e) {
                    OLog.e("XmppRil", "Error executing command "+omicronCommandsPacketExtension.getCommandType(), e);
                }
            }

        });

    }

    /**
     * Reject pending full duplex call.
     *
     */
    public void rejectPendingFullDuplex() {
        mJingleHandler.post(new Runnable() {
            @Override
            public void run() {
                // Runs on the jingle handler, so it is ordered with binding and paging events that
                // change the pending requests.
                if (mPendingPageRequest != null) {
                    // When the page already belongs to the active signaling session, the call is
                    // hung up instead of rejected; a null active sid never matches.
                    if (mPendingPageRequest.sid.equals(mActiveSignalingSid)) {
                        MainApp.getInstance().getMainServiceBinder().hangup();
                    } else {
                        // A page not yet active is refused with code 235, and the originator is
                        // reported as rejected.
                        respondToPendingPageRequest(false, 235, "call-target-rejected");

                        notifyRejectedPendingCall(DispatchNumberUtils.getUfmiFromJid(mPendingPageRequest.originator));
                    }
                    // The page is cleared in both branches so it cannot be answered twice.
                    mPendingPageRequest = null;
                } else if (mPendingModifyPageRequest != null && mPendingModifyPageRequest.sid.equals(mActiveSignalingSid)) {
                    MainApp.getInstance().getMainServiceBinder().hangup();
                }
            }
        });
    }

    /**
     * Rejects the page request and reports it as a missed call.
     *
     * @param startOneToOneIq the one to one page iq
     */
    private void respondToMissedCall(OneToOnePageIq startOneToOneIq) {
        // The refusal carries the device's self-encryption and call-recording capabilities along
        // with code 227.
        boolean self_encryption_capable = CapabilityManager.getInstance(mContext).isSelfEncryptionCapable();
        OneToOnePageIqResult pageRsp = new OneToOnePageIqResult(
                startOneToOneIq, false, "", "", 227, "call-target-rejected", self_encryption_capable, CallRecorderManager.canRecordCalls(mContext));
        mTuentiClient.sendIq(
                -1,
                pageRsp.getType().toString(),
                pageRsp.getTo(),
                pageRsp.getChildElementXML(),
                pageRsp.getPacketID());

        // Send missed call notification
        if (startOneToOneIq.fullDuplex) {
            notifyMissedFullDuplex(DispatchNumberUtils.getUfmiFromJid(startOneToOneIq.originator));
        } else {
            notifyMissedPrivateCall(DispatchNumberUtils.getUfmiFromJid(startOneToOneIq.originator));
        }
    }

    @Override
    public void setPrivateFleet(boolean privateFleet) {
        mPrivateFleet = privateFleet;
    }

    @Override
    public void sendStartLocationIq(StartLocationIq startLocationIq) {
        mTuentiClient.sendIq(
                -1,
                startLocationIq.getType().toString(),
                "location.service.example",
                startLocationIq.getChildElementXML());
    }

    @Override
    public void sendEndLocationMessage(EndLocationMessage endLocationMessage) {
        mTuentiClient.sendRawMessage("location.service.example", endLocationMessage.toXML());
        OLog.v("XmppRil", "Message sent " + endLocationMessage.toXML());
        // Live location updates stop once the end message has been sent.
        MainApp.getInstance().getMainServiceBinder().unregisterLiveLocationUpdates(false);
    }

    public void sendTargetLocationRequestIq(TargetLocationRequestIq targetLocationRequestIq) {
        mTuentiClient.sendIq(
                -1,
                targetLocationRequestIq.getType().toString(),
                "location.service.example",
                targetLocationRequestIq.getChildElementXML());
    }

    public void sendLocationMessageTarget(LocationMessageTarget locationMessageTarget) {
        // Unlike the other location sends, this one goes to the message's own target, with the
        // location service as the extra argument.
        mTuentiClient.sendRawMessage(locationMessageTarget.getTarget(), locationMessageTarget.toXML(), "location.service.example");
        OLog.v("XmppRil", "Message sent " + locationMessageTarget.toXML());
    }

    public void sendOriginatorLocationMessage(OriginatorLocationMessage originatorLocationMessage) {
        mTuentiClient.sendRawMessage("location.service.example", originatorLocationMessage.toXML());
        OLog.v("XmppRil", "Message sent " + originatorLocationMessage.toXML());
    }

    @Override
    public void startBindingRequest() {
    }
}
