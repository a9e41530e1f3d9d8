/*
 * Handles call-alert connections for dialing and for incoming alerts. An outgoing alert that
 * passes base validation is dialed as peer-to-peer or NDM, plays the sent tone, masks voice
 * services, and is logged as a private Alert event. An incoming alert that arrives during an
 * active telephony call is treated as missed: it gets a missed notification, possibly a
 * call-waiting tone, and a missed log entry. Otherwise the alert is logged and shown, either
 * through an activity or through a notification depending on the API level. Alerts never ask the
 * base class to update call duration.
 */
package com.motorola.ptt.call;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Message;

import com.motorola.ptt.CallAlertBackgroundActivity;
import com.motorola.ptt.MainService;
import com.motorola.ptt.PttTonePlayer;
import com.motorola.ptt.callmanager.ConversationControllerFactory;
import com.motorola.ptt.conversation.ConversationEvent;
import com.motorola.ptt.conversation.ConversationEventDAO;
import com.motorola.ptt.frameworks.audio.MDTAudioSystem;
import com.motorola.ptt.frameworks.audio.NDMAudioManager;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCallStateException;
import com.motorola.ptt.frameworks.dispatch.internal.ServiceMask;
import com.motorola.ptt.frameworks.dispatch.internal.iden.CallAlertConnection;
import com.motorola.ptt.notification.alert.AlertNotificationManager;
import com.motorola.ptt.notification.event.EventNotificationManager;

public class AlertCallInterface extends GenericCallInterface<CallAlertConnection> {
    private static final String TAG = AlertCallInterface.class.getSimpleName();

    public AlertCallInterface(Context context, Dispatch idenDispatch, MainService.MainServiceBinder binder) {
        super(context, idenDispatch, binder);
    }

    @Override
    public void handleMessage(Message msg) {
        // Messages are ignored unless the current connection is a CallAlertConnection, so the base
        // handling runs only for alerts.
        if (!(getConnection() instanceof CallAlertConnection)) {
            return;
        }
        super.handleMessage(msg);
    }

    public boolean dialCall(String address, boolean isP2pCall) throws DispatchCallStateException {
        boolean isValid = super.dialCall(address);
        if (isValid) {
            Dispatch.Technology technology;
            // Peer-to-peer alerts use OMICRON and create no CDR record; all other alerts use NDM
            // and record an outgoing CDR entry.
            if (isP2pCall) {
                technology = Dispatch.Technology.OMICRON;
            } else {
                technology = Dispatch.Technology.NDM;
                createCdrData(address, ServerCallType.CALL_ALERT, ConversationEvent.EventDirection.Outgoing);
            }

            mIpDispatch.dialCallAlert(address, technology);
            PttTonePlayer.startTone(PttTonePlayer.TONE_CA_SENT);
            mIpDispatch.maskServices(ServiceMask.ALL_VOICE_SERVICES, true, ServiceMask.SOURCE_PHONE_APP);

            // Outgoing alerts are stored as private-subtype Alert events under the dialed address.
            // This happens only after base validation succeeds.
            ConversationEvent event = new ConversationEvent();

            event.setDirection(ConversationEvent.EventDirection.Outgoing);
            event.setType(ConversationEvent.EventType.Alert);
            event.setSubtype(ConversationEvent.EventCallSubtype.Private.ordinal());

            new ConversationEventDAO()
                    .addEvent(mContext, address, event);
        }
        return isValid;
    }

    @Override
    public void processIncomingCall(CallAlertConnection connection) {
        super.processIncomingCall(connection);
        // During an active telephony call the alert is not shown and is recorded as missed
        // instead.
        if (mBinder.isTelephonyCallActive()) {
            onMissedAlert(connection);
        } else {
            // A CDR entry is created only for NDM alerts, as in the outgoing path.
            if (connection.getTechnology() == Dispatch.Technology.NDM) {
                createCdrData(connection.getAddress(), ServerCallType.CALL_ALERT,
                        ConversationEvent.EventDirection.Incoming);
            }
            addAlertCallLog(connection, false);
            // Below Android 10 the alert screen starts directly, with FLAG_ACTIVITY_NEW_TASK
            // because the context is not an activity. From Q onward background activity starts are
            // restricted, so a notification is posted and the event notification is refreshed.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                Intent intent = new Intent(mContext, CallAlertBackgroundActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.putExtra("address", connection.getAddress());
                mContext.startActivity(intent);
            } else {
                AlertNotificationManager.INSTANCE.createNotification(connection.getAddress(), mContext);
                EventNotificationManager.INSTANCE.updateNotification();
            }
        }
    }

    @Override
    protected boolean mustUpdateCallDuration() {
        return false;
    }

    private void onMissedAlert(CallAlertConnection connection) {
        addMissedNotification(connection.getAddress());
        MDTAudioSystem mdtAudioSystem = mBinder.getMDTAudioSystem();
        // The call-waiting tone plays only when an audio system exists and dispatch audio is not
        // in talk mode.
        if (mdtAudioSystem != null && NDMAudioManager.getDispatchMode() != MDTAudioSystem.MODE_DISPATCH_TALK) {
            mdtAudioSystem.startTone(MDTAudioSystem.TONE_CALL_WAITING);
        }
        addAlertCallLog(connection, true);
    }

    private void addAlertCallLog(CallAlertConnection connection, boolean missed) {
        String address = connection.getAddress();

        ConversationEvent event = new ConversationEvent();

        event.setDirection(ConversationEvent.EventDirection.Incoming);
        event.setMissed(missed);
        event.setType(ConversationEvent.EventType.Alert);
        event.setSubtype(ConversationEvent.EventCallSubtype.Private.ordinal());

        // The event is flagged new only when this address's conversation is not currently visible.
        if (!ConversationControllerFactory.getInstance().isConversationVisible(address)) {
            event.setNewEvent(true);
        }

        new ConversationEventDAO()
                .addEvent(mContext, address, event);
    }
}
