/*
 * Abstract handler base for dispatch call interfaces that reacts to dispatch state messages and
 * tracks how long the floor was held during a call. On disconnect it settles the call's duration,
 * writes it to the newest PTT event and the call detail record, shows any error and schedules a
 * delayed silent-join message. A call detail record is built per call in mCurrentOmegaCdrData, and
 * for incoming calls a background capability check may delete it again. Database and network work
 * runs on short-lived threads, while abortCdrDataCollect posts back to this handler's thread
 * before touching the current record. Subclasses decide through mustUpdateCallDuration whether
 * disconnect takes the duration from the recording or from the connection's start time.
 */
package com.motorola.ptt.call;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.MainService;
import com.motorola.ptt.PttErrorMessage;
import com.motorola.ptt.PttErrorType;
import com.motorola.ptt.analytics.AnalyticsWrapper;
import com.motorola.ptt.callmanager.ConversationControllerFactory;
import com.motorola.ptt.capabilities.Capabilities;
import com.motorola.ptt.capabilities.CapabilitiesIndex;
import com.motorola.ptt.capabilities.CapabilityManager;
import com.motorola.ptt.cdr.OmegaCdr;
import com.motorola.ptt.cdr.OmegaCdrManager;
import com.motorola.ptt.conversation.ConversationEvent;
import com.motorola.ptt.conversation.ConversationEventDAO;
import com.motorola.ptt.conversation.Media;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCall;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCallStateException;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchConnection;
import com.motorola.ptt.frameworks.dispatch.internal.attachments.ContentManager;
import com.motorola.ptt.frameworks.dispatch.internal.iden.CallAlertConnection;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.frameworks.os.AsyncResult;
import com.motorola.ptt.notification.calls.CallNotificationManager;
import com.motorola.ptt.notification.event.EventNotificationManager;
import com.motorola.ptt.recorder.CallRecorderManager;
import com.motorola.ptt.vn.VoiceNoteUtils;

import java.io.File;
import java.math.BigInteger;

public abstract class GenericCallInterface <T extends DispatchConnection> extends Handler {

    private static final String TAG = "GenericCallInterface";

    /**
     * Message code for the silent-join step. processCallDisconnect schedules it
     * SILENT_JOIN_TALK_GROUP_DURATION ms ahead, and a call becoming alive cancels it; this class's
     * handleMessage does not act on it itself.
     */
    protected static final int SILENT_JOIN_TALK_GROUP = 100;

    protected static final int PROCESS_GROUP_CALL_CMD = 101;

    /**
     * Delay in milliseconds (6 seconds) between a disconnect and the silent-join message.
     */
    protected static final int SILENT_JOIN_TALK_GROUP_DURATION = 6000;

    protected final Context mContext;

    protected final MainService.MainServiceBinder mBinder;

    protected final Dispatch mIpDispatch;

    protected MainServiceMaskHandler mMainServiceMaskHandler;

    /**
     * When true and the recorded file has a positive duration, disconnect sends that file as a
     * voice note along with mNumberOfStreamedPtts.
     */
    protected boolean mShouldSendAsVoiceNote = false;

    protected long mNumberOfStreamedPtts = 0;

    /**
     * Record for the call in progress. It is null until createCdrData runs or after an incoming
     * record is aborted, and processCurrentCdrData does nothing while it is null.
     */
    protected OmegaCdr mCurrentOmegaCdrData;

    /**
     * Capability-check thread for the latest incoming record, read and written only under
     * mIdenCheckThreadLock.
     */
    private Thread mIdenCheckThread;

    private final Object mIdenCheckThreadLock = new Object();

    /**
     * Accumulated call length in milliseconds. It is reset on CONNECTING, not on disconnect, so it
     * keeps the last call's value until the next call connects.
     */
    private long mCallDuration = 0;

    /**
     * Despite the name, holds the wall-clock start in ms of the current talking or listening
     * phase, or 0 when no phase is open.
     */
    private long mFloorDuration = 0;

    /**
     * Both registrations target this handler, so the events arrive as messages to handleMessage on
     * the looper of the thread that built this object.
     */
    GenericCallInterface(Context context, Dispatch dispatch,
            MainService.MainServiceBinder binder) {
        mContext = context;
        mBinder = binder;
        mIpDispatch = dispatch;

        // 1: dispatch state changed, 4: dispatch service state changed
        mIpDispatch.registerForDispatchStateChanged(this, 1, null);
        mIpDispatch.registerForDispatchServiceStateChanged(this, 4, null);
    }

    @Override
    public void handleMessage(Message msg) {
        // In this class only codes 1 and 4 are acted on; any other code, including
        // SILENT_JOIN_TALK_GROUP, falls to default.
        switch (msg.what) {

            case 1: // dispatch state changed
                OLog.v(TAG, "handleMessage, DISPATCH_STATE_CHANGED");
                onDispatchStateChanged((AsyncResult) msg.obj);
                break;

            case 4: // dispatch service state changed
                onServiceStateChanged((AsyncResult) msg.obj);
                break;

            default:
                break;
        }
    }

    /**
     * Unregisters the dispatch listeners, then sets the recorder's target event id to -1 by
     * passing null to updateCurrentRecordedPtt.
     */
    public void onDestroy() {
        mIpDispatch.unregisterForDispatchDisconnect(this);
        mIpDispatch.unregisterForDispatchStateChanged(this);
        mIpDispatch.unregisterForDispatchServiceStateChanged(this);

        updateCurrentRecordedPtt(null);
    }

    public void setServiceMaskHander(MainServiceMaskHandler mainServiceMaskHandler) {
        mMainServiceMaskHandler = mainServiceMaskHandler;
    }

    /**
     * Base check before dialing: with a telephony call active it shows an error and returns false,
     * otherwise true. It places no call itself.
     */
    public boolean dialCall(String phone) throws DispatchCallStateException {
        if (mBinder.isTelephonyCallActive()) {
            PttErrorMessage.showErrorMessageFromApp(mContext,
                    PttErrorType.MESSAGE_ALREADY_IN_VOICE_CALL);

            return false;
        }

        return true;
    }

    protected Dispatch.DispatchState getDispatchState() {
        return mIpDispatch.getDispatchState();
    }

    protected void onServiceStateChanged(AsyncResult r) {
    }

    /**
     * Subclasses answer whether disconnect should recompute mCallDuration from the recording or
     * from the connection's start time.
     */
    protected abstract boolean mustUpdateCallDuration();

    /**
     * Any alive state cancels a pending silent-join message, so a call that starts within the
     * 6-second window stops it.
     */
    protected void onDispatchStateChanged(AsyncResult r) {
        if (((DispatchCall.State)(r.result)).isAlive()) {
            removeMessages(SILENT_JOIN_TALK_GROUP);
        }

        DispatchCall.State callState = (DispatchCall.State) r.result;

        // Floor time accumulates per phase. For example, talking from 1000 ms and then going idle
        // at 4000 ms adds 3000 to mCallDuration and resets mFloorDuration to 0.
        switch(callState) {
            case TALK_INHIBIT:
            case IDLE_OR_DISCONNECTED:
            case LISTEN_INHIBIT:
                // A zero start means no phase is open, so repeated end states add nothing a second
                // time.
                if (mFloorDuration != 0)
                {
                    mCallDuration += (System.currentTimeMillis() - mFloorDuration);
                    mFloorDuration = 0;
                }
                break;

            case TALKING:
            case LISTENING:
                mFloorDuration = System.currentTimeMillis();
                break;

            // A new call starts counting from zero.
            case CONNECTING:
                mCallDuration = 0;
                break;

            default:
                break;
        }
    }

    /**
     * The recorder is stopped first so its last file is complete before its length is measured and
     * the file is sent.
     */
    public void processCallDisconnect(final T connection) {
        CallRecorderManager.getInstance().stop();

        //First: update duration with voice note data and send recorded ptt if should
        if (mustUpdateCallDuration())
        {
            String lastFilePath = CallRecorderManager.getInstance().getLastFilePath();
            // With a recording, the file's length replaces the floor time counted so far, and the
            // recorder is cleared once the path has been taken.
            if (!TextUtils.isEmpty(lastFilePath))
            {
                mCallDuration = VoiceNoteUtils
                        .calculateDuration(new File(lastFilePath));
                CallRecorderManager.getInstance().clear();

                ContentManager contentManager = ContentManager.getInstance();
                if (contentManager != null) {
                    if (mShouldSendAsVoiceNote
                            && mCallDuration > 0) {
                        contentManager.sendVoiceNote(lastFilePath,
                                connection.getAddress(), true, mNumberOfStreamedPtts);
                    }
                }
            }
            else if ((mCallDuration == 0) && (connection.getStartCallTime() > 0))
            {
                // Without a recording and with no floor time counted, the duration falls back to
                // now minus the connection's start. For example, a start of 10000 and a now of
                // 25000 give 15000.
                mCallDuration = System.currentTimeMillis() - connection.getStartCallTime();
            }
        }

        //update event duration if necessary
        if (mCallDuration > 0)
        {
            updateLastEventDuration(connection.getAddress(), mCallDuration);
        }

        DispatchConnection.DisconnectCause cause = connection.getDisconnectCause();

        int detailedCause = connection.getDetailedDisconnectCause();

        processCurrentCdrData(mCallDuration, connection.getRemoteDisconnectCause());

        boolean isCallAlert = connection instanceof CallAlertConnection;
        // Outgoing call alerts show no disconnect message; every other connection shows one, with
        // the detailed cause attached only for GENERAL_ERROR.
        if (!isCallAlert || connection.isIncoming()) {
            if (cause == DispatchConnection.DisconnectCause.GENERAL_ERROR) {
                PttErrorMessage.showErrorMessageFromService(mContext, cause,
                        Integer.valueOf(detailedCause), true);

            } else {
                PttErrorMessage.showErrorMessageFromService(mContext, cause,
                        null, true);
            }
        }

        // Call alerts leave the wake state unchanged; other calls request sleep.
        if (!isCallAlert) {
            MainApp.requestWakeState(MainApp.WAKE_STATE_SLEEP);
        }

        // Removing first keeps at most one silent-join message pending, and each disconnect
        // restarts the 6-second wait.
        removeMessages(SILENT_JOIN_TALK_GROUP);
        sendMessageDelayed(obtainMessage(SILENT_JOIN_TALK_GROUP),
                SILENT_JOIN_TALK_GROUP_DURATION);

        //clear pending ptt notification
        CallNotificationManager.INSTANCE.clearPendingPttNotification();
    }

    /**
     * Runs on a new thread so the database lookup and update stay off the handler thread. When no
     * PTT event exists for the contact, nothing is written.
     */
    private void updateLastEventDuration(final String contactPhone, final long duration) {
        Thread thread = new Thread(() -> {
            ConversationEventDAO conversationEventDAO = new ConversationEventDAO();
            ConversationEvent event = conversationEventDAO.getNewestPttEvent(mContext,
                    contactPhone);
            if (event != null) {
                event.setDuration(duration);
                conversationEventDAO.updateEvent(mContext, event);
            }
        });

        thread.start();
    }

    public void processIncomingCall(T conn) {
    }

    /**
     * The recorded flag follows whether recording is currently permitted.
     */
    void handlePttHeadsUpNotification(final String caller) {
        boolean recorded = CallRecorderManager.canRecordCalls(mContext);
        handlePttHeadsUpNotification(caller, recorded);
    }

    void handlePttHeadsUpNotification(final String caller, boolean recorded) {
        // No heads-up is shown while a conversation with the caller is active.
        if (!ConversationControllerFactory.getInstance().isConversationActive(caller)) {
            CallNotificationManager.INSTANCE.showIncomingPttNotification(mContext,
                    caller, recorded);
        }
    }

    /**
     * Builds a new record for each call, replacing the previous one, and saves it right away. The
     * created and start timestamps come from two separate clock reads.
     */
    void createCdrData(String partnerPhone,
            ServerCallType callType,
            ConversationEvent.EventDirection dir)
    {
        mCurrentOmegaCdrData = new OmegaCdr();
        mCurrentOmegaCdrData.setCreatedTimestamp(System.currentTimeMillis());
        mCurrentOmegaCdrData.setStartTimestamp(System.currentTimeMillis());
        mCurrentOmegaCdrData.setInitialCallType(callType);

        // Any direction other than Outgoing is treated as incoming, which also starts the
        // capability check that may delete this record.
        if (dir == ConversationEvent.EventDirection.Outgoing) {
            mCurrentOmegaCdrData.setDirection(OmegaCdr.CdrDirection.Outgoing);
            mCurrentOmegaCdrData.setOriginatorAddress(mIpDispatch.getDispatchId());
            mCurrentOmegaCdrData.setTargetAddress(partnerPhone);
        } else {
            // Called after mCurrentOmegaCdrData is assigned, so the check captures this new
            // record.
            checkIncomingCdrNeededAsync(partnerPhone);
            mCurrentOmegaCdrData.setDirection(OmegaCdr.CdrDirection.Incoming);
            mCurrentOmegaCdrData.setOriginatorAddress(partnerPhone);
            mCurrentOmegaCdrData.setTargetAddress(mIpDispatch.getDispatchId());
        }

        OmegaCdrManager.getInstance().saveCdrData(mCurrentOmegaCdrData);
    }

    private void checkIncomingCdrNeededAsync(final String address) {
        // Only one capability check runs at a time. Starting a new one interrupts the previous
        // thread, and each thread clears the field only while it is still the registered one, so
        // an older thread never drops a newer check. The check belongs to the record just created.
        final OmegaCdr incomingCdr = mCurrentOmegaCdrData;
        synchronized (mIdenCheckThreadLock) {
            if (mIdenCheckThread != null)
            {
                mIdenCheckThread.interrupt();
            }

            mIdenCheckThread = new Thread(new Runnable() {

                @Override
                public void run() {
                    // Cached capabilities valid for every index are processed at once; otherwise
                    // an update is requested and the listener continues the work.
                    CapabilityManager capManager = CapabilityManager.getInstance(mContext);
                    Capabilities capabilities = capManager
                            .getCapabilitiesForAddress(address);
                    if (capManager.areCapabilitiesValid(capabilities, CapabilitiesIndex.All)) {
                        processTargetCapabilities(capabilities);
                    } else {
                        capManager.updateTargetCapabilities(address,
                                new CapabilityManager.AbstractOnTargetCapabilitiesUpdateListener()
                        {

                            @Override
                            public void onCapabilitiesUpdate(Capabilities updated) {
                                processTargetCapabilities(updated);
                            }

                            @Override
                            public void onFail(CapabilityManager.TargetCapabilitiesUpdateError cause) {
                                // Thread.interrupted() tests and clears the flag, so an
                                // interrupted, superseded check leaves the field alone.
                                if (!Thread.interrupted())
                                {
                                    synchronized (mIdenCheckThreadLock) {
                                        if (mIdenCheckThread == Thread.currentThread())
                                        {
                                            mIdenCheckThread = null;
                                        }
                                    }
                                }
                            }
                        });
                    }
                }

                // A nonzero capability value for the caller gets the record deleted. A zero value
                // keeps the record and leaves mIdenCheckThread set.
                private void processTargetCapabilities(Capabilities targetCap) {
                    if (Thread.interrupted())
                    {
                        return;
                    }

                    if (targetCap.getValue().compareTo(BigInteger.ZERO) != 0)
                    {
                        abortCdrDataCollect(incomingCdr);

                        synchronized (mIdenCheckThreadLock) {
                            if (mIdenCheckThread == Thread.currentThread())
                            {
                                mIdenCheckThread = null;
                            }
                        }
                    }
                }
            });

            mIdenCheckThread.start();
        }
    }

    private void abortCdrDataCollect(final OmegaCdr incomingCdr)
    {
        // Runs on this handler's thread, where the records are made: the incoming call's record is
        // deleted, and the current record is dropped only while it is still that one, not a later
        // call's.
        post(() -> {
            // Deletion runs on its own thread, keeping storage work off the handler thread.
            Thread thread = new Thread(() -> OmegaCdrManager.getInstance().deleteCdrData(incomingCdr));

            thread.start();
            if (mCurrentOmegaCdrData == incomingCdr) {
                mCurrentOmegaCdrData = null;
            }
        });
    }

    /**
     * Skips when no record exists or it was aborted. Otherwise it stamps the duration and the
     * remote end reason onto the current record and hands a new OmegaCdr built from it to a
     * background thread, which saves it and then sends pending data.
     */
    private void processCurrentCdrData(long duration, int endReason)
    {
        if (mCurrentOmegaCdrData == null)
        {
            return;
        }

        mCurrentOmegaCdrData.setCallDuration(duration);
        mCurrentOmegaCdrData.setTerminationReason(endReason);
        final OmegaCdr cdr = new OmegaCdr(mCurrentOmegaCdrData);
        Thread thread = new Thread(() -> {
            OmegaCdrManager manager = OmegaCdrManager.getInstance();
            manager.saveCdrData(cdr);
            manager.sendPendingData();
        });

        thread.start();
    }

    Media createRecordPttMedia(String destinationPhone)
    {
        Media media = null;

        // Returns null when recording is not permitted, otherwise whatever the recorder's start
        // returns.
        if (CallRecorderManager.canRecordCalls(mContext)) {
            media = CallRecorderManager.getInstance().start(mContext, destinationPhone);
        }

        return media;
    }

    void updateCurrentRecordedPtt(ConversationEvent event)
    {
        // An id of -1 marks no target event. Analytics is logged only for a real id whose event
        // has media.
        long id = -1;
        if (event != null)
        {
            id = event.getId();
        }

        CallRecorderManager.getInstance().setTargetConversationEventId(id);
        if (id != -1 && event.getMedia() != null) {
            AnalyticsWrapper.logRecordedPttCall(event);
        }
    }

    /**
     * Reads the connection of the foreground dispatch call.
     */
    DispatchConnection getConnection() {
        return mIpDispatch.getForegroundDispatchCall().getConnection();
    }

    void addMissedNotification(String source) {
        // The missed-call notification is refreshed only when the source's conversation is not on
        // screen.
        if (!ConversationControllerFactory.getInstance().isConversationVisible(source)) {
            EventNotificationManager.INSTANCE.updateNotification();
        }
    }
}
