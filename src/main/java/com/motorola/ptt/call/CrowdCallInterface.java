/*
 * Handles crowd (group) calls: dialing, incoming calls and disconnects. Incoming and outgoing
 * calls are logged as Crowd-subtype Call events with media attached. On disconnect, the class
 * first decides whether the call should go out as an auto voice note and counts the joined remote
 * participants into mNumberOfStreamedPtts, then delegates to the base class. A bad crowd version
 * or a missing crowd triggers a re-query of all crowds.
 */
package com.motorola.ptt.call;

import android.content.Context;
import android.os.Message;

import com.motorola.ptt.MainService;
import com.motorola.ptt.conversation.ConversationEvent;
import com.motorola.ptt.conversation.ConversationEventDAO;
import com.motorola.ptt.conversation.Media;
import com.motorola.ptt.crowd.CrowdDAO;
import com.motorola.ptt.frameworks.dispatch.iden.DispatchNumberUtils;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCallStateException;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchConnection;
import com.motorola.ptt.frameworks.dispatch.internal.iden.CrowdCallConnection;
import com.motorola.ptt.frameworks.dispatch.internal.iden.CrowdCallParticipant;
import com.motorola.ptt.frameworks.dispatch.internal.iden.CrowdCallParticipantStatus;
import com.motorola.ptt.frameworks.dispatch.internal.iden.CrowdManager;
import com.motorola.ptt.recorder.CallRecorderManager;

public class CrowdCallInterface extends GenericCallInterface<CrowdCallConnection> {

    /**
     * This field hides the inherited mContext; every use in this class reads this copy, which is
     * set from the constructor argument.
     */
    private final Context mContext;

    public CrowdCallInterface(Context context, Dispatch idenDispatch, MainService.MainServiceBinder binder) {
        super(context, idenDispatch, binder);
        mContext = context;
    }

    @Override
    public void handleMessage(Message msg) {
        // Messages are ignored unless the current connection is a CrowdCallConnection.
        if (!(getConnection() instanceof CrowdCallConnection)) {
            return;
        }
        super.handleMessage(msg);
    }

    @Override
    protected boolean mustUpdateCallDuration() {
        return true;
    }

    @Override
    public void processCallDisconnect(CrowdCallConnection connection) {

        // Both voice-note fields are set before super.processCallDisconnect runs, so they are
        // already in place for the base disconnect handling.
        final boolean autoVoiceNoteIsEnabled = isEnabledToSendAutoVoiceNote(connection);
        if (autoVoiceNoteIsEnabled) {
            mShouldSendAsVoiceNote = true;
            mNumberOfStreamedPtts = 0;
            for (CrowdCallParticipant crowdCallParticipant : connection.getAllParticipants()
                    .values()) {
                // Only JOINED participants other than the local dispatch id are counted. For
                // example, four participants with three joined, one of them local, give a count of
                // 2.
                if (crowdCallParticipant.getStatus().status
                        .equals(CrowdCallParticipantStatus.Status.JOINED) &&
                        !crowdCallParticipant.getAddress().equals(mIpDispatch.getDispatchId())) {
                    mNumberOfStreamedPtts++;
                }
            }
        } else {
            mShouldSendAsVoiceNote = false;
        }

        super.processCallDisconnect(connection);
        DispatchConnection.DisconnectCause cause = connection.getDisconnectCause();
        // These two causes mean the local crowd data is out of date, so every crowd is queried
        // again.
        if (cause == DispatchConnection.DisconnectCause.BAD_CROWD_VERSION
                || cause == DispatchConnection.DisconnectCause.CROWD_NOT_FOUND) {
            CrowdManager crowdManager = CrowdManager.getInstance();
            crowdManager.queryAllCrowds();
        }
    }

    @Override
    public void processIncomingCall(CrowdCallConnection connection) {
        super.processIncomingCall(connection);
        // The event is logged only if the connection is still alive after base processing. The
        // originator is stored separately because the address is the crowd's address.
        if (connection.isAlive()) {
            String dialed = connection.getAddress();
            String originator = connection.getOriginator();

            ConversationEvent event = new ConversationEvent();

            event.setDirection(ConversationEvent.EventDirection.Incoming);
            event.setType(ConversationEvent.EventType.Call);
            event.setSubtype(ConversationEvent.EventCallSubtype.Crowd.ordinal());
            event.setOriginatorAddress(originator);

            Media media = createRecordPttMedia(dialed);

            new ConversationEventDAO().addEvent(mContext, dialed, event, media);

            handlePttHeadsUpNotification(dialed);

            updateCurrentRecordedPtt(event);
        }
    }

    @Override
    public boolean dialCall(String address)
            throws DispatchCallStateException {
        boolean isValidState = super.dialCall(address);
        if (isValidState) {
            // The crowd is dialed only after base validation; otherwise nothing is dialed or
            // logged.
            mIpDispatch.dialCrowd(address);

            ConversationEvent event = new ConversationEvent();

            event.setDirection(ConversationEvent.EventDirection.Outgoing);
            event.setType(ConversationEvent.EventType.Call);
            event.setSubtype(ConversationEvent.EventCallSubtype.Crowd.ordinal());

            /* record media for outgoing call */
            Media media = createRecordedMedia(address);

            new ConversationEventDAO().addEvent(mContext, address, event, media);

            updateCurrentRecordedPtt(event);

        }
        return isValidState;
    }

    /**
     * Returns true only when three checks pass in order: the local user originated the call
     * (originator compared with the JID derived from the local dispatch id), the crowd's auto
     * voice note setting equals 1, and the call ended with NORMAL_COMPLETE or LOCAL. Any other
     * disconnect cause returns false.
     */
    protected boolean isEnabledToSendAutoVoiceNote(CrowdCallConnection connection) {
        boolean enable = true;
        String localUserId = mIpDispatch.getDispatchId();
        String originator = DispatchNumberUtils.getJidFromUfmi(localUserId);
        if (!(connection.getOriginator().equals(originator))) {
            enable = false;
        } else {
            if (new CrowdDAO().getCrowd(mContext, connection.getAddress(), false)
                    .getAutoVoiceNoteEnabled() != 1) {
                enable = false;
            } else {
                if ((connection.getDisconnectCause() != DispatchConnection.DisconnectCause.NORMAL_COMPLETE)
                        && (connection.getDisconnectCause() != DispatchConnection.DisconnectCause.LOCAL)) {
                    enable = false;
                }
            }
        }
        return enable;
    }

    Media createRecordedMedia(String address) {
        Media media = null;
        // When full call recording is allowed, the recorder's media is returned. When only auto
        // voice-note recording is allowed, the recorder still starts but null is returned, so the
        // event carries no media.
        if (CallRecorderManager.canRecordCalls(mContext)) {
            media = CallRecorderManager.getInstance().start(mContext, address);
        } else if (CallRecorderManager.canRecordAutoVoiceNote(mContext, address)) {
            CallRecorderManager.getInstance().start(mContext, address);
        }
        return media;
    }

}
