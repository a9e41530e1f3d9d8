/*
 * Tracks the single push-to-talk dispatch connection for two command interfaces, NDM and OMICRON
 * (the XMPP one), and turns their asynchronous events into connection and phone notifications. The
 * constructor registers this Handler for each interface's events, and handlers read the reporting
 * technology back from AsyncResult.userObj. handleMessage routes each event by Message.what, and
 * most handlers act only if the event's technology and call id match the current connection. Dial
 * methods create that connection with index -1 and send the command; the call-sent event then
 * fills in the real call id, and the call-ended event, a hangup response or a failed dial response
 * clears it. All access to dispatchConnection goes through dispatchConnectionLock. Wifi is
 * switched off when a call is sent or rings and switched back on by a delayed session-ended
 * message.
 */
package com.motorola.ptt.frameworks.dispatch.internal.iden;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;

import com.motorola.ptt.frameworks.audio.AudioQuality;
import com.motorola.ptt.frameworks.audio.PTXMyInfoSender;
import com.motorola.ptt.frameworks.dispatch.DispatchCallMissedEvent;
import com.motorola.ptt.frameworks.dispatch.internal.CommandException;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCall;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCallStateException;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCallStatusData;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCommandsInterface;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchConnection;
import com.motorola.ptt.frameworks.dispatch.internal.RingData;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.CapbilityRequestStatus;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.XmppAccount;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.frameworks.os.AsyncResult;
import com.motorola.ptt.presence.PresenceInfo;
import com.motorola.ptt.util.PttUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * A Handler, so each event below runs on the thread of the Looper it was bound to, one message at
 * a time. The dial, hangup and floor methods may be called from other threads, which is why they
 * also take dispatchConnectionLock.
 */
public final class IdenCallTracker extends Handler {

    private static final boolean DBG = false;
    /**
     * Delay in milliseconds, 20000 ms or 20 s, between startExtendedDispatchSession and the
     * EVENT_EXTENDED_DISPATCH_SESSION_ENDED message that may turn wifi back on.
     */
    private static final long DISPATCH_SESSION_TIMER_VALUE = 20000L;
    static final String LOG_TAG = "Omega";
    /**
     * Message.what codes that the command interfaces post back and that handleMessage switches on.
     * They must stay distinct from one another: 268 sits out of order but does not clash with any
     * other code.
     */
    static final int EVENT_CALL_ENDED = 256;
    static final int EVENT_DISPATCH_CALL_ORIG_RESPONSE = 257;
    static final int EVENT_CALL_SENT = 258;
    static final int EVENT_DISPATCH_CALL_STATE_CHANGE = 259;
    static final int EVENT_CALL_STATUS = 260;
    static final int EVENT_DISPATCH_HANGUP_RESPONSE = 261;
    static final int EVENT_CALL_RING = 262;
    static final int EVENT_DISPATCH_BUSY = 269;
    static final int EVENT_MISSED_CALL = 270;
    static final int EVENT_CAPABILITY_REQUEST_STATUS = 273;
    static final int EVENT_LISTENER_AUDIO_QUALITY_SCORE = 275;
    static final int EVENT_PRESENCE_CHANGED = 276;
    static final int EVENT_REJECTED_PENDING_CALL = 277;
    static final int EVENT_EXTENDED_DISPATCH_SESSION_ENDED = 500;
    static final int EVENT_REQUEST_FLOOR_RESPONSE = 268;
    /**
     * The one active dispatch connection, or null when there is none. Read and write it only while
     * holding dispatchConnectionLock. Its index stays -1 for an outgoing call until the call-sent
     * event arrives.
     */
    IdenDispatchConnection dispatchConnection;
    final Object dispatchConnectionLock = new Object();
    /**
     * Its state decides dispatchState and whether canDialDispatch allows a new call. update()
     * moves it forward with the numeric states that events report.
     */
    final IdenDispatchCall foregroundDispatchCall = new IdenDispatchCall(this);
    /**
     * Recomputed from foregroundDispatchCall by updateDispatchState after each event that can
     * change the connection.
     */
    Dispatch.DispatchState dispatchState;
    final IdenDispatchPhone phone;
    /**
     * Filled by loadMyInfo when the call reaches TALKING, and sent by releaseFloor when the
     * connection uses NDM.
     */
    private PTXMyInfoSender mPTXMyInfoSender;
    /**
     * True only while wifi is off because hijackWifi turned it off. The session-ended event and
     * abortWifiHijack clear it.
     */
    boolean mIsWifiHijacked;

    /**
     * Registers the same event codes on each interface that is present, and passes the technology
     * along so handlers can tell the two sources apart. If an interface is null, that technology
     * simply never reports here.
     */
    IdenCallTracker(IdenDispatchPhone idenDispatchPhone) {
        mPTXMyInfoSender = new PTXMyInfoSender();
        mIsWifiHijacked = false;
        dispatchState = Dispatch.DispatchState.IDLE;
        phone = idenDispatchPhone;
        DispatchCommandsInterface ndmRil = phone.mNdmRil;
        DispatchCommandsInterface xmppRil = phone.mXmppRil;
        if (ndmRil != null) {
            ndmRil.setOnCallRing(this, EVENT_CALL_RING, Dispatch.Technology.NDM);
            ndmRil.setOnCallSent(this, EVENT_CALL_SENT, Dispatch.Technology.NDM);
            ndmRil.setOnCallStatus(this, EVENT_CALL_STATUS, Dispatch.Technology.NDM);
            ndmRil.registerForDispatchCallStateChanged(this, EVENT_DISPATCH_CALL_STATE_CHANGE, Dispatch.Technology.NDM);
            ndmRil.registerForDispatchBusy(this, EVENT_DISPATCH_BUSY, Dispatch.Technology.NDM);
            ndmRil.registerForCallEnded(this, EVENT_CALL_ENDED, Dispatch.Technology.NDM);
            ndmRil.registerForMissedCallEvents(this, EVENT_MISSED_CALL, Dispatch.Technology.NDM);
        }
        if (xmppRil != null) {
            xmppRil.setOnCallRing(this, EVENT_CALL_RING, Dispatch.Technology.OMICRON);
            xmppRil.setOnCallSent(this, EVENT_CALL_SENT, Dispatch.Technology.OMICRON);
            xmppRil.setOnCallStatus(this, EVENT_CALL_STATUS, Dispatch.Technology.OMICRON);
            xmppRil.registerForDispatchCallStateChanged(this, EVENT_DISPATCH_CALL_STATE_CHANGE, Dispatch.Technology.OMICRON);
            xmppRil.registerForDispatchBusy(this, EVENT_DISPATCH_BUSY, Dispatch.Technology.OMICRON);
            xmppRil.registerForCallEnded(this, EVENT_CALL_ENDED, Dispatch.Technology.OMICRON);
            xmppRil.registerForMissedCallEvents(this, EVENT_MISSED_CALL, Dispatch.Technology.OMICRON);
            // Only the XMPP interface is registered for capability status, listener audio quality,
            // presence and rejected pending call events, so those handlers only ever see OMICRON.
            xmppRil.registerForCapabilityRequestStatus(this, EVENT_CAPABILITY_REQUEST_STATUS, Dispatch.Technology.OMICRON);
            xmppRil.registerForListenerAudioQualityScore(this, EVENT_LISTENER_AUDIO_QUALITY_SCORE, Dispatch.Technology.OMICRON);
            xmppRil.registerForPresenceState(this, EVENT_PRESENCE_CHANGED, Dispatch.Technology.OMICRON);
            xmppRil.registerForRejectedPendingCall(this, EVENT_REJECTED_PENDING_CALL, Dispatch.Technology.OMICRON);
        }
    }

    /**
     * Returns a snapshot taken under the lock. Handlers may set the field to null right after, so
     * callers must not assume the returned connection is still the current one.
     */
    DispatchConnection getConnection() {
        DispatchConnection connection;
        synchronized (dispatchConnectionLock) {
            connection = dispatchConnection;
        }
        return connection;
    }

    /**
     * Dialing needs both conditions: the technology's service state must differ from 2, and the
     * foreground call must be idle. A busy call refuses dialing even when service is up.
     */
    boolean canDialDispatch(Dispatch.Technology technology) {
        return phone.getDispatchServiceState(technology).getState() != 2 && foregroundDispatchCall.isIdle();
    }

    /**
     * Maps foregroundDispatchCall to IDLE or IN_DISPATCH.
     */
    private void updateDispatchState() {
        Dispatch.DispatchState previousDispatchState = dispatchState;
        if (foregroundDispatchCall.isIdle())
            dispatchState = Dispatch.DispatchState.IDLE;
        else
            dispatchState = Dispatch.DispatchState.IN_DISPATCH;
        // Acts only on the move from IDLE to IN_DISPATCH. It drops a pending session-ended message
        // so wifi is not switched back on while a new call runs. Going back to IDLE leaves the
        // timer alone.
        if (dispatchState != previousDispatchState && previousDispatchState == Dispatch.DispatchState.IDLE)
            cancelExtendedDispatchSession();
    }

    /**
     * The result is CallSentData. Only service codes 1, 2, 3 and 100 reach the dispatch path; any
     * other code is logged and dropped.
     */
    private void handleCallSent(AsyncResult asyncResult) {
        CallSentData callSentData = (CallSentData)asyncResult.result;
        switch (callSentData.service) {
        case 1:
        case 2:
        case 3:
        case 100:
            handleDispatchCallSent(callSentData, (Dispatch.Technology)asyncResult.userObj);
            break;

        default:
            logw("handleCallSent(): received unknown service" + callSentData.service);
            break;
        }
    }

    /**
     * Binds the network's call id to an outgoing connection that is still waiting (index -1) on
     * the same technology. Later state, status, busy and end events are matched on this index. A
     * second sent event for the same connection is ignored, because the index is no longer -1.
     */
    private void handleDispatchCallSent(CallSentData callSentData, Dispatch.Technology technology) {
        synchronized (dispatchConnectionLock) {
            if (dispatchConnection != null && dispatchConnection.index == -1
                    && dispatchConnection.technology == technology) {
                dispatchConnection.index = callSentData.callId;
                hijackWifi();
            } else {
                OLog.w(LOG_TAG, "handleDispatchCallSent, received unexpected sent");
            }
        }
    }

    /**
     * The result is an int array: the state in slot 0 and the call id in slot 1. Both the
     * technology and the call id must match the current connection.
     */
    private void handleDispatchCallStateChange(AsyncResult asyncResult) {
        int callState = ((int[]) asyncResult.result)[0];
        int callId = ((int[]) asyncResult.result)[1];
        Dispatch.Technology technology = (Dispatch.Technology)asyncResult.userObj;
        synchronized (dispatchConnectionLock) {
            if (dispatchConnection == null || dispatchConnection.technology != technology
                    || dispatchConnection.index != callId) {
                logw("handleDispatchCallStateChange(): received call dispatch call state change ind for unknown connection, ignoring");
            } else {
                int newState = callState;
                // 1032 reported while already listening is handled as 1034
                if (callState == 1032 && foregroundDispatchCall.getState() == DispatchCall.State.LISTENING)
                    newState = 1034;
                // The follow-up steps and the notification happen only when update reports a
                // change. For example, a repeated 1032 while LISTENING becomes 1034, and then
                // notifies only if update accepts it.
                if (foregroundDispatchCall.update(dispatchConnection, newState)) {
                    DispatchCall.State state = foregroundDispatchCall.getState();
                    OLog.v(LOG_TAG, "handleDispatchCallStateChange, changed, state=" + state);
                    // Loads the PTX info as the user starts talking, so that releaseFloor can send
                    // it for NDM calls.
                    if (state == DispatchCall.State.TALKING)
                        mPTXMyInfoSender.loadMyInfo();
                    // A group call that leaves LISTENING or TALKING no longer has a current
                    // talker, so the stored talker id is cleared.
                    if (state != DispatchCall.State.LISTENING && state != DispatchCall.State.TALKING && (dispatchConnection instanceof GroupCallConnection))
                        ((GroupCallConnection)dispatchConnection).setTalkerId(null);
                    // Clears the static flag shared through IdenDispatchCall, but only for an
                    // OMICRON private call entering one of the inhibit states.
                    if (state == DispatchCall.State.LISTEN_INHIBIT || state == DispatchCall.State.TALK_INHIBIT)
                        if (IdenDispatchCall.mShouldSendMyInfoXmpp
                                && (dispatchConnection instanceof PrivateCallConnection)
                                && dispatchConnection.getTechnology() == Dispatch.Technology.OMICRON)
                            IdenDispatchCall.mShouldSendMyInfoXmpp = false;
                    // An incoming private call that is ringing is marked full duplex and incoming;
                    // respondToFullDuplex relies on this later.
                    if (state == DispatchCall.State.RINGING && (dispatchConnection instanceof PrivateCallConnection)) {
                        PrivateCallConnection privateCallConnection = (PrivateCallConnection) dispatchConnection;
                        privateCallConnection.setFullDuplex();
                        privateCallConnection.setIncoming(true);
                    }
                    phone.notifyDispatchCallStateChanged(state);
                }
                // Runs even when update reported no change, so dispatchState stays in step with
                // the call.
                updateDispatchState();
            }
        }
    }

    /**
     * Element 0 is the primary status and the rest are sub-statuses. The primary type must be 0,
     * 1, 14 or 15 to be handled.
     */
    private void handleCallStatus(AsyncResult asyncResult) {
        ArrayList callStatusList = (ArrayList)asyncResult.result;
        switch (((CallStatusData)callStatusList.get(0)).type) {
        case 0:
        case 1:
        case 14:
        case 15:
            handleDispatchCallStatus(callStatusList, (Dispatch.Technology)asyncResult.userObj);
            break;

        default:
            logw("handleCallStatus(): received invalid call status, type=" + ((CallStatusData)callStatusList.get(0)).type);
            break;
        }
    }

    /**
     * The handlers from here to handlePresenceChanged only cast the event's result and pass it to
     * the phone; they do not touch the connection or take the lock.
     */
    private void handleMissedCallEvent(AsyncResult asyncResult) {
        DispatchCallMissedEvent dispatchCallMissedEvent = (DispatchCallMissedEvent)asyncResult.result;
        phone.notifyMissedCall(dispatchCallMissedEvent);
    }

    private void handleRejectedPendingCall(AsyncResult asyncResult) {
        String rejectedCall = (String)asyncResult.result;
        phone.notifyRejectedPendingCall(rejectedCall);
    }

    private void handleCapabilityReqStatus(AsyncResult asyncResult) {
        CapbilityRequestStatus capbilityRequestStatus = (CapbilityRequestStatus)asyncResult.result;
        phone.notifyCapabilityRequestStatus(capbilityRequestStatus);
    }

    private void handleListenerAudioQualityScore(AsyncResult asyncResult) {
        AudioQuality audioQuality = (AudioQuality)asyncResult.result;
        phone.notifyListenerAudioQualityScore(audioQuality);
    }

    private void handlePresenceChanged(AsyncResult asyncResult) {
        PresenceInfo presenceInfo = (PresenceInfo)asyncResult.result;
        phone.notifyPresenceChanged(presenceInfo);
    }

    /**
     * Needs a sub-status of type 9 holding the call id as a string. It applies the primary status
     * to the matching connection, then the sub-statuses. After that it either announces a new
     * incoming connection or publishes a status update.
     */
    private void handleDispatchCallStatus(ArrayList callStatusList, Dispatch.Technology technology) {
        int size;
        int callId;
        boolean isNewIncoming;
        DispatchCallStatusData dispatchCallStatusData;
        boolean anyRecording;
        Iterator iterator;
        boolean fullDuplex = false;
        size = callStatusList.size();
        callId = -1;
        isNewIncoming = false;

        int index;
        // The first pass starts at 1 to skip the primary entry. If several type 9 entries appear,
        // the last one wins. A value that is not a number makes Integer.parseInt throw
        // NumberFormatException out of this handler.
        for (index = 1; index < size; index++) {
            if (((CallStatusData)callStatusList.get(index)).type == 9)
                callId = Integer.parseInt((String)((CallStatusData)callStatusList.get(index)).data);
            // A type 12 crowd address is applied to whichever crowd connection is current during
            // this pass, before the call id is checked below.
            synchronized (dispatchConnectionLock) {
                if (((CallStatusData)callStatusList.get(index)).type == 12
                        && (dispatchConnection instanceof CrowdCallConnection))
                    ((CrowdCallConnection) dispatchConnection).setCrowdAddress((String)((CallStatusData)callStatusList.get(index)).data);
            }
        }

        // Without a call id the list cannot be tied to a connection, so nothing is changed.
        if (callId == -1) {
            logw("handleDispatchCallStatus: callId not found, ignoring");
            return;
        }
        synchronized (dispatchConnectionLock) {
            if (dispatchConnection != null && dispatchConnection.technology == technology
                    && dispatchConnection.index == callId) {
                // The first status after a ring uses up the new-incoming flag. That alone decides
                // which of the two notification paths below runs.
                if (dispatchConnection.isNewIncomingConnection()) {
                    dispatchConnection.setIsNewIncomingConnection(false);
                    isNewIncoming = true;
                }
                Object data = ((CallStatusData)callStatusList.get(0)).data;
                // A primary type of 1 has no case here, so for that type only the sub-statuses
                // below take effect.
                switch (((CallStatusData)callStatusList.get(0)).type) {
                case 0:
                    // A type 0 string goes to the field that fits the connection's class; a crowd
                    // call stores it as both originator and talker.
                    if (dispatchConnection instanceof PrivateCallConnection)
                        ((PrivateCallConnection) dispatchConnection).setUfmi((String) data);
                    else if (dispatchConnection instanceof CallAlertConnection)
                        ((CallAlertConnection) dispatchConnection).setAddress((String) data);
                    else if (dispatchConnection instanceof GroupCallConnection)
                        ((GroupCallConnection) dispatchConnection).setTalkerId((String) data);
                    else if (dispatchConnection instanceof CrowdCallConnection) {
                        ((CrowdCallConnection) dispatchConnection).setOriginator((String) data);
                        ((CrowdCallConnection) dispatchConnection).setTalker((String) data);
                    } else
                        logw("handleDispatchCallStatus: received STATUS_TYPE_UFMI for invalid conn type");
                    break;

                // A type 15 Boolean sets remote recording, but only on a private call.
                case 15:
                    if (dispatchConnection instanceof PrivateCallConnection)
                        ((PrivateCallConnection) dispatchConnection).setRemoteRecording(((Boolean) data).booleanValue());
                    break;

                // A type 14 map of participant status is cast straight to a crowd connection.
                case 14:
                    ((CrowdCallConnection) dispatchConnection).updateParticipantStatus((HashMap) data);
                    break;
                }
                // Second pass over the sub-statuses. For example, [{0,"A"},{9,"5"},{13,true}] on a
                // new incoming private call with index 5 sets its UFMI to "A" and fullDuplex to
                // true.
                for (int subIndex = 1; subIndex < size; subIndex++) {
                    Object subData = ((CallStatusData)callStatusList.get(subIndex)).data;
                    switch (((CallStatusData)callStatusList.get(subIndex)).type) {
                    case 1:
                    case 2:
                        // Types 1 and 2 carry a talker id and are cast straight to a group
                        // connection.
                        GroupCallConnection groupCallConnection = (GroupCallConnection) dispatchConnection;
                        groupCallConnection.setTalkerId((String) subData);
                        break;

                    case 11:
                        if (dispatchConnection instanceof CrowdCallConnection)
                            ((CrowdCallConnection) dispatchConnection).setOriginator((String) subData);
                        else
                            OLog.e(LOG_TAG,
                                    "Received crowd call status data but there is no crowd call connection. Ignoring status data");
                        break;

                    // Type 9 was already read in the first pass.
                    case 9:
                        break;

                    case 13:
                        fullDuplex = ((Boolean) subData).booleanValue();
                        break;

                    default:
                        logw("handleDispatchCallStatus(): unknown subtype found: " + ((CallStatusData)callStatusList.get(subIndex)).type);
                        break;
                    }
                }

                // In the full-duplex case, state is notified both before and after update(…,
                // 1101), so listeners see the state the call rang in and then the full-duplex one.
                if (isNewIncoming)
                    if (fullDuplex) {
                        phone.notifyNewIncomingDispatchConnection(dispatchConnection);
                        phone.notifyDispatchCallStateChanged(foregroundDispatchCall.getState());
                        foregroundDispatchCall.update(dispatchConnection, 1101);
                        phone.notifyDispatchCallStateChanged(foregroundDispatchCall.getState());
                    } else {
                        phone.notifyNewIncomingDispatchConnection(dispatchConnection);
                        phone.notifyDispatchCallStateChanged(foregroundDispatchCall.getState());
                    }
                else {
                    // The list received in the event is extended in place. A type 0 entry with the
                    // connection's address is always added, and for a crowd call also a type 15
                    // entry saying whether anyone records.
                    dispatchCallStatusData = new DispatchCallStatusData();
                    CallStatusData callStatusData = new CallStatusData();
                    callStatusData.data = dispatchConnection.getAddress();
                    callStatusData.type = 0;
                    callStatusList.add(callStatusData);
                    if (dispatchConnection instanceof GroupCallConnection)
                        dispatchCallStatusData.statusType = DispatchCallStatusData.StatusType.GROUP_CALL_TALKER_ID;
                    else if (dispatchConnection instanceof CrowdCallConnection) {
                        dispatchCallStatusData.statusType = DispatchCallStatusData.StatusType.CROWDCALL_DATA;
                        iterator = ((CrowdCallConnection) dispatchConnection)
                                .getAllParticipants().values().iterator();
                        // true if any participant is recording the call
                        anyRecording = false;
                        // Stops at the first participant that is recording. For example, with
                        // three participants where the second one records, anyRecording turns true
                        // after two steps.
                        while (iterator.hasNext()) {
                            if (((CrowdCallParticipant) iterator.next()).getStatus().recordingCall) {
                                anyRecording = true;
                                break;
                            }
                        }
                        CallStatusData recordingStatusData = new CallStatusData();
                        recordingStatusData.data = Boolean.valueOf(anyRecording);
                        recordingStatusData.type = 15;
                        callStatusList.add(recordingStatusData);
                    }
                    // Status data is published only when a branch above set a type other than
                    // NONE. The call notification update is sent in every case.
                    if (dispatchCallStatusData.statusType != DispatchCallStatusData.StatusType.NONE) {
                        dispatchCallStatusData.dispatchConnection = dispatchConnection;
                        phone.notifyDispatchCallStatus(dispatchCallStatusData);
                    }
                    phone.notifyUpdateCallNotification(callStatusList);
                }
                updateDispatchState();
            } else {
                logw("handleDispatchCallStatus: received call status ind for unknown connection, ignoring");
            }
        }
    }

    /**
     * Call types 1, 2, 3, 99 and 100 reach the dispatch path, together with the call id, the
     * technology and the ring's accepted flag.
     */
    private void handleCallRing(AsyncResult asyncResult) {
        RingData ringData;
        int callType;
        ringData = (RingData)asyncResult.result;
        callType = ringData.getCallType();
        switch (callType) {
        case 1:
        case 2:
        case 3:
        case 99:
        case 100:
            handleDispatchCallRing(callType, ringData.getCallId(),
                    (Dispatch.Technology)asyncResult.userObj, ringData.isAccepted());
            break;

        default:
            logw("handleCallRing(): invalid calltype: " + callType);
            break;
        }
    }

    /**
     * Only one connection can exist. A ring that arrives while a connection exists is hung up on
     * the ringing technology, and the existing call is kept. Otherwise wifi is turned off first,
     * and a connection is built from the call type, already holding the network call id and
     * flagged as incoming.
     */
    private void handleDispatchCallRing(int callType, int callId, Dispatch.Technology technology, boolean accepted) {
        OLog.v(LOG_TAG, "handleDispatchCallRing, callType=" + callType);
        synchronized (dispatchConnectionLock) {
            if (dispatchConnection != null) {
                logw("handleDispatchCallRing: conn already exists, hang up new conn");
                DispatchCommandsInterface dispatchCommandsInterface = phone
                        .getDispatchCommandsInterface(technology);
                if (dispatchCommandsInterface != null)
                    dispatchCommandsInterface.hangupDispatch(null);
            } else {
                hijackWifi();
                switch (callType) {
                case 1:
                    // Types 1 and 100 both build a PrivateCallConnection. Type 100 uses the longer
                    // constructor, with true in the slot where dialPrivate passes fullDuplex, plus
                    // the ring's accepted flag.
                    dispatchConnection = new PrivateCallConnection(phone.getContext(), null, this, callId, true,
                            technology);
                    break;

                case 2:
                    dispatchConnection = new CallAlertConnection(phone.getContext(), null, this, callId, true,
                            technology);
                    break;

                case 3:
                    Context context = phone.getContext();
                    String talkGroupAddress = PttUtils.getTalkGroupAddress(context);
                    // An incoming group call is built with the fixed values 255 and 0 in the slots
                    // that dialGroup fills with talkGroup and subGroup.
                    dispatchConnection = new GroupCallConnection(context, 255, 0, this, callId, true,
                            technology, talkGroupAddress);
                    break;

                case 99:
                    dispatchConnection = new CrowdCallConnection(phone.getContext(), this, callId, true,
                            technology);
                    break;

                case 100:
                    dispatchConnection = new PrivateCallConnection(phone.getContext(), null, this, callId, true,
                            technology, true, accepted);
                    break;

                default:
                    logw("handleDispatchCallRing(): invalid calltype: " + callType);
                    break;
                }
            }
        }
    }

    /**
     * The result is an int array: the call id in slot 0 and the cause code in slot 1. The end
     * counts as local when the connection already holds cause LOCAL or the code is 280; any other
     * code is passed to onRemoteDisconnect.
     */
    private void handleDispatchCallEnded(AsyncResult asyncResult) {
        int callId = ((int[]) asyncResult.result)[0];
        int causeCode = ((int[]) asyncResult.result)[1];
        Dispatch.Technology technology = (Dispatch.Technology)asyncResult.userObj;
        log("handleDispatchCallEnded, callId=" + callId + ", causeCode=" + causeCode + ", tech=" + technology);
        synchronized (dispatchConnectionLock) {
            if (dispatchConnection == null || dispatchConnection.technology != technology
                    || dispatchConnection.index != callId) {
                logw("handleDispatchCallEnded(): received call end ind for unknown connection, ignoring");
            } else {
                if (dispatchConnection.cause == DispatchConnection.DisconnectCause.LOCAL
                        || causeCode == 280) {
                    log("handleDispatchCallEnded(), cause=local hangup");
                    dispatchConnection.onDisconnect(DispatchConnection.DisconnectCause.LOCAL);
                } else {
                    dispatchConnection.onRemoteDisconnect(causeCode);
                }
                // Clearing the field makes the tracker ready to dial or accept a ring again. Any
                // later event for the old call id finds no match and is ignored.
                dispatchConnection = null;
                updateDispatchState();
            }
        }
    }

    /**
     * Runs when the hangup command answers. It may arrive before or after the call-ended event;
     * whichever comes first clears the connection, and this one is then skipped if the connection
     * is already gone or disconnected.
     */
    private void handleDispatchCallHangupResponse(AsyncResult asyncResult) {
        synchronized (dispatchConnectionLock) {
            if (dispatchConnection == null
                    || dispatchConnection.getState() == DispatchCall.State.IDLE_OR_DISCONNECTED) {
                OLog.w(LOG_TAG, "handleDispatchCallHangupResponse, connection already disconnected");
            } else {
                dispatchConnection.onDisconnect(DispatchConnection.DisconnectCause.LOCAL);
                dispatchConnection = null;
            }
            // Updated in both branches, so dispatchState is correct even when the connection was
            // already cleared.
            updateDispatchState();
        }
    }

    /**
     * A floor response carries no call id, so the connection is matched on technology alone before
     * DISPATCH_FLOOR_REQUEST_FAILED is published.
     */
    private void handleRequestFloorErrorResponse(AsyncResult asyncResult) {
        Dispatch.Technology technology;
        DispatchCallStatusData dispatchCallStatusData;
        technology = (Dispatch.Technology)asyncResult.userObj;
        OLog.d(LOG_TAG, "handleRequestFloorErrorResponse");
        synchronized (dispatchConnectionLock) {
            if (dispatchConnection == null || dispatchConnection.technology != technology) {
                logw("handleRequestFloorErrorResponse(): received request floor error response for unknown connection, ignoring");
            } else {
                dispatchCallStatusData = new DispatchCallStatusData(
                        DispatchCallStatusData.StatusType.DISPATCH_FLOOR_REQUEST_FAILED,
                        dispatchConnection);
                phone.notifyDispatchCallStatus(dispatchCallStatusData);
            }
        }
    }

    /**
     * The result is an Integer call id, matched along with the technology before DISPATCH_BUSY is
     * published.
     */
    private void handleDispatchBusy(AsyncResult asyncResult) {
        int callId = ((Integer) asyncResult.result).intValue();
        Dispatch.Technology technology = (Dispatch.Technology)asyncResult.userObj;
        OLog.d(LOG_TAG, "handleDispatchBusy");
        synchronized (dispatchConnectionLock) {
            if (dispatchConnection == null || dispatchConnection.technology != technology
                    || dispatchConnection.index != callId) {
                logw("handleDispatchBusy: received dispatch busy for unknown connection, ignoring");
            } else {
                DispatchCallStatusData dispatchCallStatusData = new DispatchCallStatusData(
                        DispatchCallStatusData.StatusType.DISPATCH_BUSY, dispatchConnection);
                phone.notifyDispatchCallStatus(dispatchCallStatusData);
            }
        }
    }

    /**
     * The steps run in order: check state and interface, reserve the connection under the lock
     * with index -1, then send the dial command. Exceptions thrown before the lock leave
     * everything unchanged. For full duplex the call is also moved with update(…, 1100), and a
     * second state notification follows.
     */
    DispatchConnection dialPrivate(String address, Dispatch.Technology technology, boolean fullDuplex)
            throws DispatchCallStateException {
        DispatchCommandsInterface dispatchCommandsInterface;
        log("dialPrivate with tech: " + technology + ", fullDuplex: " + fullDuplex);
        if (!canDialDispatch(technology)) {
            throw new DispatchCallStateException("cannot dialPrivate in current state");
        }
        dispatchCommandsInterface = phone.getDispatchCommandsInterface(technology);
        if (dispatchCommandsInterface == null) {
            throw new DispatchCallStateException("invalid dispatch technology");
        }
        synchronized (dispatchConnectionLock) {
            if (dispatchConnection != null) {
                throw new DispatchCallStateException("cannot dialPrivate, connection already in use");
            }
            // Stops incoming calls on the other technology during this call. The EVENT_CALL_ENDED
            // branch in handleMessage unmasks both technologies when the call is no longer alive.
            phone.maskIncomingDispatchCallOnAlternativeTech(technology, true);
            dispatchConnection = new PrivateCallConnection(phone.getContext(), address, this, -1, false,
                    technology, fullDuplex, false);
            // The answer comes back as EVENT_DISPATCH_CALL_ORIG_RESPONSE, and only a failed answer
            // changes anything; success waits for the call-sent event.
            dispatchCommandsInterface.dialPrivate(address, obtainMessage(EVENT_DISPATCH_CALL_ORIG_RESPONSE), fullDuplex);
            stopSessionAndUiActiveSandPings();
            updateDispatchState();
            phone.notifyDispatchCallStateChanged(foregroundDispatchCall.getState());
            if (fullDuplex) {
                foregroundDispatchCall.update(dispatchConnection, 1100);
                phone.notifyDispatchCallStateChanged(foregroundDispatchCall.getState());
            }
            return dispatchConnection;
        }
    }

    /**
     * Follows the same steps as dialPrivate for a group call. The connection also gets the talk
     * group address read from PttUtils.
     */
    DispatchConnection dialGroup(int talkGroup, int subGroup, Dispatch.Technology technology)
            throws DispatchCallStateException {
        DispatchCommandsInterface dispatchCommandsInterface;
        log("dialGroup with tech: " + technology);
        if (!canDialDispatch(technology)) {
            throw new DispatchCallStateException("cannot dial in current state");
        }
        dispatchCommandsInterface = phone.getDispatchCommandsInterface(technology);
        if (dispatchCommandsInterface == null) {
            throw new DispatchCallStateException("invalid dispatch technology");
        }
        synchronized (dispatchConnectionLock) {
            if (dispatchConnection != null) {
                throw new DispatchCallStateException("cannot dialGroup, connection already in use");
            }
            phone.maskIncomingDispatchCallOnAlternativeTech(technology, true);
            Context context = phone.getContext();
            String talkGroupAddress = PttUtils.getTalkGroupAddress(context);
            dispatchConnection = new GroupCallConnection(context, talkGroup, subGroup, this, -1, false, technology,
                    talkGroupAddress);
            dispatchCommandsInterface.dialGroup(talkGroup, subGroup, obtainMessage(EVENT_DISPATCH_CALL_ORIG_RESPONSE));
            stopSessionAndUiActiveSandPings();
            updateDispatchState();
            phone.notifyDispatchCallStateChanged(foregroundDispatchCall.getState());
            return dispatchConnection;
        }
    }

    /**
     * Follows the same steps as dialPrivate for a call alert to the given address, with no
     * full-duplex option.
     */
    DispatchConnection dialCallAlert(String address, Dispatch.Technology technology)
            throws DispatchCallStateException {
        DispatchCommandsInterface dispatchCommandsInterface;
        log("+dialCallAlert(" + address + ")");
        if (!canDialDispatch(technology)) {
            throw new DispatchCallStateException("cannot dialCallAlert in current state");
        }
        dispatchCommandsInterface = phone.getDispatchCommandsInterface(technology);
        if (dispatchCommandsInterface == null) {
            throw new DispatchCallStateException("invalid dispatch technology");
        }
        synchronized (dispatchConnectionLock) {
            if (dispatchConnection != null) {
                throw new DispatchCallStateException("cannot dialCallAlert, connection already in use");
            }
            phone.maskIncomingDispatchCallOnAlternativeTech(technology, true);
            dispatchConnection = new CallAlertConnection(phone.getContext(), address, this, -1, false,
                    technology);
            dispatchCommandsInterface.dialCallAlert(address, obtainMessage(EVENT_DISPATCH_CALL_ORIG_RESPONSE));
            stopSessionAndUiActiveSandPings();
            updateDispatchState();
            phone.notifyDispatchCallStateChanged(foregroundDispatchCall.getState());
            return dispatchConnection;
        }
    }

    /**
     * Follows the same steps as dialPrivate for a crowd call. The local XMPP username is passed to
     * the connection.
     */
    DispatchConnection dialCrowd(String address, Dispatch.Technology technology)
            throws DispatchCallStateException {
        DispatchCommandsInterface dispatchCommandsInterface;
        log("dialCrowd with tech: " + technology);
        if (!canDialDispatch(technology)) {
            throw new DispatchCallStateException("cannot dialCrowd in current state");
        }
        dispatchCommandsInterface = phone.getDispatchCommandsInterface(technology);
        if (dispatchCommandsInterface == null) {
            throw new DispatchCallStateException("invalid dispatch technology");
        }
        synchronized (dispatchConnectionLock) {
            if (dispatchConnection != null) {
                throw new DispatchCallStateException("cannot dialCrowd, connection already in use");
            }
            phone.maskIncomingDispatchCallOnAlternativeTech(technology, true);
            dispatchConnection = new CrowdCallConnection(phone.getContext(), address,
                    XmppAccount.getUsername(), this, -1, false, technology);
            dispatchCommandsInterface.dialCrowd(address, obtainMessage(EVENT_DISPATCH_CALL_ORIG_RESPONSE));
            stopSessionAndUiActiveSandPings();
            updateDispatchState();
            phone.notifyDispatchCallStateChanged(foregroundDispatchCall.getState());
            return dispatchConnection;
        }
    }

    /**
     * Sends the hangup with the connection's current index, which is still -1 if the call-sent
     * event has not arrived yet. It then marks the connection as hung up locally. The connection
     * is cleared later by the hangup response or the call-ended event, not here.
     */
    void hangup(IdenDispatchCall idenDispatchCall) throws DispatchCallStateException {
        DispatchCommandsInterface dispatchCommandsInterface;
        synchronized (dispatchConnectionLock) {
            if (dispatchConnection == null)
                throw new DispatchCallStateException("no connections in dispatch call");
            dispatchCommandsInterface = phone.getDispatchCommandsInterface(dispatchConnection
                    .getTechnology());
            if (dispatchCommandsInterface == null)
                throw new DispatchCallStateException("invalid dispatch technology");
            dispatchCommandsInterface.hangupDispatch(dispatchConnection.index,
                    obtainMessage(EVENT_DISPATCH_HANGUP_RESPONSE));
            dispatchConnection.onHangupLocal();
        }
    }

    /**
     * The technology goes along as the message object, so that handleRequestFloorErrorResponse can
     * match the connection if the request fails.
     */
    void requestFloor(IdenDispatchCall idenDispatchCall) throws DispatchCallStateException {
        DispatchCommandsInterface dispatchCommandsInterface;
        OLog.v(LOG_TAG, "CT.requestFloor");
        synchronized (dispatchConnectionLock) {
            if (dispatchConnection == null)
                throw new DispatchCallStateException("no connections in dispatch call");
            Dispatch.Technology technology = dispatchConnection.getTechnology();
            dispatchCommandsInterface = phone.getDispatchCommandsInterface(technology);
            if (dispatchCommandsInterface == null)
                throw new DispatchCallStateException("invalid dispatch technology");
            dispatchCommandsInterface.requestFloor(dispatchConnection.index,
                    obtainMessage(EVENT_REQUEST_FLOOR_RESPONSE, technology));
        }
    }

    /**
     * Only PrivateCallConnection on OMICRON can be upgraded. The connection is marked full duplex
     * and outgoing before the technology checks, and the command is sent with no response message.
     */
    void upgradeToFullDuplex(IdenDispatchCall idenDispatchCall) throws DispatchCallStateException {
        OLog.d(LOG_TAG, "CT.upgradeToFullDuplex");
        synchronized (dispatchConnectionLock) {
            if (dispatchConnection == null)
                throw new DispatchCallStateException("no connections in dispatch call");
            if (!(dispatchConnection instanceof PrivateCallConnection))
                throw new DispatchCallStateException("cannot fd-upgrade non-privatecall type");
            ((PrivateCallConnection) dispatchConnection).setFullDuplex();
            ((PrivateCallConnection) dispatchConnection).setIncoming(false);
            Dispatch.Technology technology = dispatchConnection.getTechnology();
            DispatchCommandsInterface dispatchCommandsInterface = phone
                    .getDispatchCommandsInterface(technology);
            if (dispatchCommandsInterface == null)
                throw new DispatchCallStateException("invalid dispatch technology");
            if (technology != Dispatch.Technology.OMICRON)
                throw new DispatchCallStateException("full duplex not support for " + technology);
            dispatchCommandsInterface.upgradeToFullDuplex(null);
        }
    }

    /**
     * For NDM calls, sends the PTX info loaded at TALKING before giving up the floor. The nested
     * releaseFloor takes the same lock again, which Java monitors allow.
     */
    void releaseFloor(IdenDispatchCall idenDispatchCall) throws DispatchCallStateException {
        OLog.v(LOG_TAG, "CT.releaseFloor");
        synchronized (dispatchConnectionLock) {
            if (dispatchConnection == null)
                throw new DispatchCallStateException("no connections in dispatch call");
            if (dispatchConnection.getTechnology() == Dispatch.Technology.NDM)
                mPTXMyInfoSender.sendData();
            releaseFloor();
        }
    }

    /**
     * Sends release floor for the current connection's index without asking for a response.
     */
    public void releaseFloor() throws DispatchCallStateException {
        synchronized (dispatchConnectionLock) {
            DispatchCommandsInterface dispatchCommandsInterface;
            if (dispatchConnection == null) {
                throw new DispatchCallStateException("no connections in dispatch call");
            }
            dispatchCommandsInterface = phone.getDispatchCommandsInterface(dispatchConnection
                    .getTechnology());
            if (dispatchCommandsInterface == null) {
                throw new DispatchCallStateException("invalid dispatch technology");
            }
            dispatchCommandsInterface.releaseFloor(dispatchConnection.index, null);
        }
    }

    /**
     * Every event registered in the constructor, the dial and hangup responses and the session
     * timer all arrive here on the Handler's thread.
     */
    @Override
    public void handleMessage(Message message) {
        switch (message.what) {
        case EVENT_CALL_ENDED:
            // A call-ended event is handled only while the foreground call is alive. If not, the
            // event only unmasks incoming calls on both technologies.
            if (foregroundDispatchCall.getState().isAlive())
                handleDispatchCallEnded((AsyncResult) message.obj);
            else {
                logw("EVENT_CALL_ENDED, call already disconnected");
                phone.maskIncomingDispatchCallOnAlternativeTech(Dispatch.Technology.NDM, false);
                phone.maskIncomingDispatchCallOnAlternativeTech(Dispatch.Technology.OMICRON, false);
            }
            break;

        case EVENT_DISPATCH_CALL_ORIG_RESPONSE: {
            OLog.v(LOG_TAG, "[IdenCallTracker] EVENT_DISPATCH_CALL_ORIG_RESPONSE");
            AsyncResult ar = (AsyncResult) message.obj;
            // A successful answer to a dial command is ignored.
            if (ar.exception == null)
                break;
            // The code passed to onRemoteDisconnect is the extended error of a CommandException
            // marked EXTENDED_ERROR, and 0 for any other failure.
            int extendedError = 0;
            if (ar.exception instanceof CommandException) {
                CommandException ce = (CommandException) ar.exception;
                if (ce.getCommandError() == CommandException.Error.EXTENDED_ERROR)
                    extendedError = ce.getExtendedError();
            }
            // A failed dial removes the reserved connection, so the user can dial again.
            synchronized (dispatchConnectionLock) {
                if (dispatchConnection != null) {
                    dispatchConnection.onRemoteDisconnect(extendedError);
                    dispatchConnection = null;
                    updateDispatchState();
                }
            }
            break;
        }

        case EVENT_CALL_SENT:
            handleCallSent((AsyncResult) message.obj);
            break;

        case EVENT_DISPATCH_CALL_STATE_CHANGE:
            handleDispatchCallStateChange((AsyncResult) message.obj);
            break;

        case EVENT_CALL_STATUS:
            OLog.v(LOG_TAG, "[IdenCallTracker] EVENT_CALL_STATUS");
            handleCallStatus((AsyncResult) message.obj);
            break;

        case EVENT_DISPATCH_HANGUP_RESPONSE:
            handleDispatchCallHangupResponse((AsyncResult) message.obj);
            break;

        case EVENT_CALL_RING:
            handleCallRing((AsyncResult) message.obj);
            break;

        case EVENT_REQUEST_FLOOR_RESPONSE: {
            AsyncResult ar = (AsyncResult) message.obj;
            // Only failed floor requests are reported; a granted floor shows up through
            // state-change events.
            if (ar.exception != null)
                handleRequestFloorErrorResponse(ar);
            break;
        }

        case EVENT_DISPATCH_BUSY:
            handleDispatchBusy((AsyncResult) message.obj);
            break;

        case EVENT_MISSED_CALL:
            handleMissedCallEvent((AsyncResult) message.obj);
            break;

        case EVENT_CAPABILITY_REQUEST_STATUS:
            handleCapabilityReqStatus((AsyncResult) message.obj);
            break;

        case EVENT_LISTENER_AUDIO_QUALITY_SCORE:
            handleListenerAudioQualityScore((AsyncResult) message.obj);
            break;

        case EVENT_PRESENCE_CHANGED:
            handlePresenceChanged((AsyncResult) message.obj);
            break;

        case EVENT_REJECTED_PENDING_CALL:
            handleRejectedPendingCall((AsyncResult) message.obj);
            break;

        case EVENT_EXTENDED_DISPATCH_SESSION_ENDED: {
            // Wifi is re-enabled only if this tracker turned it off and no abortWifiHijack has
            // happened since. The flag is cleared even when re-enabling fails.
            if (!mIsWifiHijacked)
                break;
            OLog.d(LOG_TAG, "re-enable wifi after session timer");
            WifiManager wm = (WifiManager) phone.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wm != null && !wm.setWifiEnabled(true))
                OLog.e(LOG_TAG, "failed to re-enable wifi!");
            mIsWifiHijacked = false;
            break;
        }

        default:
            break;
        }
    }

    void startExtendedDispatchSession() {
        // Calling this twice queues two messages; cancelExtendedDispatchSession removes every
        // pending one with this code.
        sendEmptyMessageDelayed(EVENT_EXTENDED_DISPATCH_SESSION_ENDED, DISPATCH_SESSION_TIMER_VALUE);
    }

    void cancelExtendedDispatchSession() {
        removeMessages(EVENT_EXTENDED_DISPATCH_SESSION_ENDED);
    }

    // Turns wifi off for a call unless the IP dispatch network is wifi itself
    private void hijackWifi() {
        WifiManager wifiManager;
        wifiManager = (WifiManager) phone.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null && wifiManager.isWifiEnabled()
                && phone.getIpDispatchNetworkType() != 1) {
            OLog.d(LOG_TAG, "new call, disable wifi");
            // The flag is set only when disabling succeeds, so the session timer turns back on
            // only a wifi that this tracker turned off.
            if (wifiManager.setWifiEnabled(false))
                mIsWifiHijacked = true;
            else
                OLog.e(LOG_TAG, "failed to disable wifi");
        }
    }

    /**
     * After this, a pending session-ended message finds the flag false and leaves wifi as it is.
     */
    void abortWifiHijack() {
        OLog.d(LOG_TAG, "release control of wifi re-enable");
        mIsWifiHijacked = false;
    }

    /**
     * Each dial method calls this after sending its command, stopping the session and UI-active
     * pings.
     */
    private void stopSessionAndUiActiveSandPings() {
        phone.stopSandPing(SandPinger.SRC_SESSION);
        phone.stopSandPing(SandPinger.SRC_UI_ACTIVE);
    }

    /**
     * The foreground call must be ringing and the connection must be a PrivateCallConnection. The
     * connection is marked full duplex and incoming, then the accept or reject goes out with its
     * address. The ringing check and the technology lookup happen before the lock is taken.
     */
    void respondToFullDuplex(boolean accept) throws DispatchCallStateException {
        if (foregroundDispatchCall.getState() != DispatchCall.State.RINGING) {
            throw new DispatchCallStateException("foregroundDispatchCall not ringing");
        }
        Dispatch.Technology technology = foregroundDispatchCall.getTechnology();
        DispatchCommandsInterface dispatchCommandsInterface = phone
                .getDispatchCommandsInterface(technology);
        if (dispatchCommandsInterface == null) {
            throw new DispatchCallStateException("invalid dispatch technology");
        }
        synchronized (dispatchConnectionLock) {
            if (!(dispatchConnection instanceof PrivateCallConnection))
                throw new DispatchCallStateException("no private call connection");
            ((PrivateCallConnection) dispatchConnection).setFullDuplex();
            ((PrivateCallConnection) dispatchConnection).setIncoming(true);
            dispatchCommandsInterface.respondToFullDuplex(dispatchConnection.getAddress(), accept);
        }
    }

    /**
     * The body is empty, so text passed here and to log is dropped; only the direct OLog calls
     * produce output.
     */
    private void logw(String s) {}

    protected void log(String s) {}

}
