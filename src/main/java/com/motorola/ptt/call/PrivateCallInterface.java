/*
 * Handles private and full-duplex calls: dialing, incoming calls, state changes and disconnects,
 * each recorded as conversation events. mCurrentState, mCalculateCallDuration,
 * mDidAcceptFullDuplex and mLastPttEvent carry state across these callbacks.
 * onDispatchStateChanged sets them on each new dispatch state, and it treats ringing that follows
 * any state other than idle or connecting as an upgrade of the current PTT call to full duplex.
 * processCallDisconnect uses the acceptance flag to decide whether an incoming full-duplex call
 * was missed, then resets the state. Full-duplex event writes and PTT duration updates run on new
 * threads, and rejected pending calls are stored as non-missed full-duplex events.
 */
package com.motorola.ptt.call;

import android.content.Context;
import android.content.Intent;
import android.os.Message;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.MainService;
import com.motorola.ptt.callmanager.ConversationControllerFactory;
import com.motorola.ptt.capabilities.Capabilities;
import com.motorola.ptt.capabilities.CapabilitiesIndex;
import com.motorola.ptt.capabilities.CapabilityManager;
import com.motorola.ptt.conversation.ConversationEvent;
import com.motorola.ptt.conversation.ConversationEventDAO;
import com.motorola.ptt.conversation.Media;
import com.motorola.ptt.fd.ui.FullDuplexActivity;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCall;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCallStateException;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchConnection;
import com.motorola.ptt.frameworks.dispatch.internal.iden.IdenDispatchPhone;
import com.motorola.ptt.frameworks.dispatch.internal.iden.PrivateCallConnection;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.XmppRil;
import com.motorola.ptt.frameworks.os.AsyncResult;
import com.motorola.ptt.notification.calls.CallNotificationManager;

public class PrivateCallInterface extends GenericCallInterface<PrivateCallConnection> {
    
    /**
     * Message code registered in the constructor and unregistered in onDestroy.
     */
    private static final int EVENT_REJECTED_PENDING_CALL = 9;

    /**
     * Previous dispatch call state; onDispatchStateChanged compares against it to detect an
     * upgrade, and disconnect resets it.
     */
    private DispatchCall.State mCurrentState = DispatchCall.State.IDLE_OR_DISCONNECTED;
    /**
     * Returned by mustUpdateCallDuration; false while ringing or after an upgrade.
     */
    private boolean mCalculateCallDuration;
    /**
     * True only after the FULL_DUPLEX state was reached; it separates answered from missed
     * incoming full-duplex calls.
     */
    private boolean mDidAcceptFullDuplex;
    
    /**
     * Last non-full-duplex call event, whose duration is written when the call is upgraded.
     */
    private ConversationEvent mLastPttEvent;

    public PrivateCallInterface(Context context, Dispatch ipDispatch, MainService.MainServiceBinder mainBinder) {
        super(context, ipDispatch, mainBinder);
        mIpDispatch.registerForRejectedPendingCall(this, EVENT_REJECTED_PENDING_CALL, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        mIpDispatch.unregisterForRejectedPendingCall(this);
    }

    @Override
    public void handleMessage(Message msg) {
        // Every message, including those the superclass would handle, is dropped unless the
        // current connection is a PrivateCallConnection.
        if (!(getConnection() instanceof PrivateCallConnection)) {
            return;
        }
        
        super.handleMessage(msg);
        
        switch (msg.what) {
            case EVENT_REJECTED_PENDING_CALL:
                // The async result is expected to carry the caller address as a String.
                onPendingCallRejected((String) ((AsyncResult) msg.obj).result);
                break;
        }
    }

    @Override
    public void processCallDisconnect(PrivateCallConnection connection) {
        if (connection.isIncoming() && connection.isFullDuplex()) {
            DispatchConnection.DisconnectCause disconnectCause = connection.getDisconnectCause();
            // An incoming full-duplex call that ends before FULL_DUPLEX is reached counts as
            // missed. It does not count when the cause is CALL_TARGET_REJECTED_LOCAL or LOCAL,
            // meaning the user declined it here.
            final boolean missed = !mDidAcceptFullDuplex && disconnectCause != DispatchConnection.DisconnectCause.CALL_TARGET_REJECTED_LOCAL && disconnectCause != DispatchConnection.DisconnectCause.LOCAL;
            final String address = connection.getAddress();
            // Address and missed flag are captured before the thread starts, and the database
            // writes run off the calling thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    addIncomingFullDuplexEvent(address, missed);
                    if (missed) {
                        addMissedNotification(address);
                    }
                }
            }).start();
        }
        // The flags are reset after the superclass handles the disconnect, so the next call starts
        // unaccepted and idle.
        super.processCallDisconnect(connection);
        mCurrentState = DispatchCall.State.IDLE_OR_DISCONNECTED;
        mDidAcceptFullDuplex = false;
    }

    /**
     * Returns the superclass result and does nothing more when it is false. isPrivate selects
     * OMICRON; otherwise NDM is used, which throws for full duplex even though super.dialCall
     * already succeeded. CDR data is created only for NDM.
     */
    public boolean dialCall(String directNumber, boolean isPrivate, boolean isFullDuplex) throws DispatchCallStateException {
        boolean result = super.dialCall(directNumber);
        if(result) {
            Dispatch.Technology technology;
            if(isPrivate) {
                technology = Dispatch.Technology.OMICRON;
            } else {
                if(isFullDuplex) throw new DispatchCallStateException("Cannot initiate a full duplex call on NDM");
                technology = Dispatch.Technology.NDM;
                createCdrData(directNumber, ServerCallType.PRIVATE_CALL, ConversationEvent.EventDirection.Outgoing);
            }

            // upgrade to full duplex after dial or perform regular call
            if(isFullDuplex && Dispatch.DispatchState.IDLE != getDispatchState()) {
                // When a call is already active, a full-duplex request upgrades the foreground
                // call instead of dialing a new one.
                mIpDispatch.getForegroundDispatchCall().upgradeToFullDuplex();
            } else {
                mIpDispatch.dialPrivate(directNumber, technology, isFullDuplex);
            }

            if (isFullDuplex) {
                showFullDuplexActivity(directNumber);
            }

            ConversationEvent event = new ConversationEvent();
            event.setDirection(ConversationEvent.EventDirection.Outgoing);
            event.setType(ConversationEvent.EventType.Call);
            event.setSubtype((isFullDuplex ? ConversationEvent.EventCallSubtype.FullDuplex : ConversationEvent.EventCallSubtype.Private).ordinal());

            // Full-duplex dials store no media and leave mLastPttEvent unchanged, so a later
            // upgrade updates only PTT events.
            Media media = null;
            // Full duplex calls get no recorded PTT media
            if (!isFullDuplex) {
                mLastPttEvent = event;
                media = createRecordPttMedia(directNumber);
            }
            new ConversationEventDAO().addEvent(mContext, directNumber, event, media);
            updateCurrentRecordedPtt(event);
        }
        return result;
    }

    @Override
    protected void onDispatchStateChanged(AsyncResult ar) {
        super.onDispatchStateChanged(ar);

        // The result is expected to be the new DispatchCall.State.
        DispatchCall.State newState = (DispatchCall.State) ar.result;

        switch (newState) {
            case REMOTE_RINGING:
            case RINGING:
                mCalculateCallDuration = false;
                mDidAcceptFullDuplex = false;
                // For example, an active PTT call moving to RINGING upgrades with true, and moving
                // to REMOTE_RINGING upgrades with false. Ringing that follows IDLE_OR_DISCONNECTED
                // or CONNECTING is a fresh call and not an upgrade.
                if (mCurrentState != DispatchCall.State.IDLE_OR_DISCONNECTED && mCurrentState != DispatchCall.State.CONNECTING) {
                    onUpgradeToFullDuplex(newState == DispatchCall.State.RINGING);
                }
                break;
            case FULL_DUPLEX:
                mCalculateCallDuration = true;
                mDidAcceptFullDuplex = true;
                break;
            default:
                mCalculateCallDuration = true;
                mDidAcceptFullDuplex = false;
                break;
        }

        // Stored after the switch so the checks above compare against the previous state.
        mCurrentState = newState;
    }
    
    @Override
    protected boolean mustUpdateCallDuration() {
        return mCalculateCallDuration;
    }

    @Override
    public void processIncomingCall(PrivateCallConnection conn) {
        super.processIncomingCall(conn);
        // The superclass may already have ended the connection; nothing is recorded then.
        if(!conn.isAlive()) return;
        final String address = conn.getAddress();
        // Waiting (pending) full-duplex calls get no incoming notification here.
        boolean isPendingCall = conn.isWaiting();

        Capabilities capabilities = new Capabilities(address);

        if (conn.isFullDuplex()) {
            if (!isPendingCall) {
                CallNotificationManager.INSTANCE.showIncomingFullDuplexNotification(mContext, address);
            }
            // An incoming full-duplex call marks the caller as supporting both Omicron and
            // FullDuplex.
            capabilities.enableCapabilities(CapabilitiesIndex.Omicron,
                    CapabilitiesIndex.FullDuplex);
        }
        else {
            // Omicron calls record a capability, while other technologies create CDR data instead.
            if (conn.getTechnology() == Dispatch.Technology.OMICRON) {
                capabilities.enableCapability(CapabilitiesIndex.Omicron);
            }
            /* create CDR data */
            else createCdrData(address, ServerCallType.PRIVATE_CALL, ConversationEvent.EventDirection.Incoming);

            ConversationEvent event = new ConversationEvent();
            event.setDirection(ConversationEvent.EventDirection.Incoming);
            event.setType(ConversationEvent.EventType.Call);
            event.setSubtype(ConversationEvent.EventCallSubtype.Private.ordinal());

            mLastPttEvent = event;

            Media media = createRecordPttMedia(address);
            new ConversationEventDAO().addEvent(mContext, address, event, media);
            updateCurrentRecordedPtt(event);

            handlePttHeadsUpNotification(address);
        }

        // Capabilities are pushed only when at least one was enabled; an NDM private call enables
        // none.
        if(capabilities.hasEnableCapability()) {
            CapabilityManager.getInstance(mContext).updateTargetCapabilities(capabilities);
        }
    }
    
    private void showFullDuplexActivity(String address) {
        Intent intent = new Intent(mContext, FullDuplexActivity.class);
        intent.putExtra("address", address);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }
    
    /**
     * Closes out the last PTT event's duration and stops duration counting. When the argument is
     * true (the new state was RINGING), it opens the full-duplex screen if the conversation is
     * visible, or else shows a notification.
     */
    private void onUpgradeToFullDuplex(boolean isCallAnswered) {
        DispatchConnection connection = getConnection();
        updateLastPttDuration(connection);
        mCalculateCallDuration = false;
        
        if (isCallAnswered) {
            CallNotificationManager pushToTalkNM = CallNotificationManager.INSTANCE;
            pushToTalkNM.clearPendingPttNotification();
            
            final String address = connection.getAddress();
            if (ConversationControllerFactory.getInstance().isConversationVisible(address)) {
                showFullDuplexActivity(address);
            } else {
                // An already active full-duplex heads-up notification makes the pending call be
                // rejected before the new notification is shown.
                if (pushToTalkNM.isFullDuplexHeadsUpNotificationActive()) {
                    rejectPendingCall();
                }
                pushToTalkNM.showIncomingFullDuplexNotification(mContext, address);
            }
        }
    }
    
    private void onPendingCallRejected(final String address) {
        new Thread(new Runnable() {
            @Override public void run() {
                addIncomingFullDuplexEvent(address, false/*missed*/);
            }
        }).start();
    }
    
    /**
     * A missed event is also flagged as new, while a rejected or answered one is not.
     */
    private void addIncomingFullDuplexEvent(String address, boolean missed) {
        ConversationEvent event = new ConversationEvent();
        event.setDirection(ConversationEvent.EventDirection.Incoming);
        event.setMissed(missed);
        event.setType(ConversationEvent.EventType.Call);
        event.setNewEvent(missed);
        event.setSubtype(ConversationEvent.EventCallSubtype.FullDuplex.ordinal());
        new ConversationEventDAO().addEvent(mContext, address, event);
    }
    
    private void updateLastPttDuration(final DispatchConnection connection) {
        if (mLastPttEvent != null) {
            new Thread(new Runnable() {
                @Override public void run() {
                    ConversationEventDAO eventDAO = new ConversationEventDAO();
                    // Duration in whole seconds since the connection started; for example, 12500
                    // ms elapsed is stored as 12.
                    mLastPttEvent.setDuration((System.currentTimeMillis() - connection.getStartCallTime()) / 1000);
                    eventDAO.updateEvent(mContext, mLastPttEvent);
                }
            }).start();
        }
    }
    
    /**
     * Always clears the pending full-duplex notification. It casts the dispatch to
     * IdenDispatchPhone and sends the rejection only when XMPP is connected.
     */
    private void rejectPendingCall() {
        CallNotificationManager.INSTANCE.clearPendingFullDuplexNotification();
        IdenDispatchPhone idenDispatch = (IdenDispatchPhone) MainApp.getInstance().getIpDispatch();
        if (idenDispatch.isXmppConnected()) { // rejection goes through the XMPP connection
            XmppRil xmppRil = (XmppRil) idenDispatch.getDispatchCommandsInterface(Dispatch.Technology.OMICRON);
            xmppRil.rejectPendingFullDuplex();
        }
    }
}
