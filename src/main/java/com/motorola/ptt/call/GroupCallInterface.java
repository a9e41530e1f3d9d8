/*
 * Runs talkgroup (group call) affiliation and group calls on top of the generic call handling.
 * Join requests from dialCall, service-state changes and processCallDisconnect are added to
 * mCmdList and handled one at a time on this handler. affiliateGroup or silentAfflicateGroup sends
 * the head command to the dispatch layer, and it stays at the head until the
 * EVENT_AFFILIATION_CHANGED reply removes it and starts the next. A call to a group not yet joined
 * sets mPlaceGroupCall, and the affiliation reply then redials through the binder. Incoming group
 * calls are masked while a request is pending and after a local hang-up.
 */
package com.motorola.ptt.call;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.Toast;

import com.motorola.ptt.MainService;
import com.motorola.ptt.NotificationBoss;
import com.motorola.ptt.PttErrorMessage;
import com.motorola.ptt.PttErrorType;
import com.motorola.ptt.R;
import com.motorola.ptt.accounts.NdmAccount;
import com.motorola.ptt.conversation.ConversationEvent;
import com.motorola.ptt.conversation.ConversationEventDAO;
import com.motorola.ptt.conversation.Media;
import com.motorola.ptt.frameworks.dispatch.DispatchServiceState;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchAffilInfo;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCall;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCallStateException;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchConnection;
import com.motorola.ptt.frameworks.dispatch.internal.ServiceMask;
import com.motorola.ptt.frameworks.dispatch.internal.iden.GroupCallConnection;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.frameworks.os.AsyncResult;
import com.motorola.ptt.util.PttUtils;

import java.util.LinkedList;

/**
 * Implement group call.
 */
public class GroupCallInterface extends GenericCallInterface<GroupCallConnection> {
    private static final String TAG = "GroupCallInterface";

    /**
     * Message codes handled in handleMessage; EVENT_AFFILIATION_CHANGED is registered with the
     * dispatch layer in the constructor, and this class posts the other two itself.
     */
    private static final int EVENT_AFFILIATION_CHANGED = 6;
    private static final int EVENT_CHECK_TALKGROUP_SILENT_SETTING = 100;
    private static final int EVENT_HANDLE_AFFILIATION_COMMAND = 101;

    /**
     * Delayed message that clears mBlockTGNotifications; the 6000 ms duration is also reused as
     * the delay before the silent setting is checked again after a join.
     */
    private static final int BLOCK_TALK_GROUP_NOTIFICATIONS = 0xDEAD;
    private static final int BLOCK_TALK_GROUP_NOTIFICATIONS_DURATION = 6000; // 6 seconds

    /**
     * Set together with mJoinTGNumber when a join is asked for during an active group call;
     * processCallDisconnect then queues a join to that group once the call ends.
     */
    private boolean mWaitForTalkGroupDisconnect = false;
    /**
     * Group this client is affiliated to, taken from the service state or an affiliation reply; 0
     * means none.
     */
    private int mTalkGroupId;
    private int mJoinTGNumber = 0;
    /**
     * Last non-zero mTalkGroupId, used to name the group being left when the current id is 0.
     */
    private int mLastValidTalkGroupId;
    /**
     * True while an outgoing call waits for a join; the affiliation reply clears it and, for a
     * non-zero group, dials the group.
     */
    private boolean mPlaceGroupCall = false;
    private ProgressDialog mJoinTGProgressDialog = null;
    /**
     * FIFO of pending join requests; only the head is ever in flight.
     */
    private final LinkedList<AffiliateCommand> mCmdList = new LinkedList<AffiliateCommand>();
    private boolean mGroupCallActive;
    /**
     * Static, so every instance shares it; true for 6 seconds after a call ended locally.
     */
    public static boolean mBlockTGNotifications = false;

    /**
     * Registers for affiliation replies; onDestroy undoes the registration.
     */
    public GroupCallInterface(Context context, Dispatch dispatch, MainService.MainServiceBinder binder) {
        super(context, dispatch, binder);

        // Monitor affiliation changes
        mIpDispatch.registerForAffiliationChanged(this, EVENT_AFFILIATION_CHANGED, null);
    }

    @Override
    public void handleMessage(Message msg) {
        OLog.v(TAG, "handleMessage, msg.what = " + msg.what);
        switch (msg.what) {
            case EVENT_HANDLE_AFFILIATION_COMMAND:
                // Starts the head command only if it has not been sent yet, so repeated posts of
                // this message never issue a second affiliation request for the same command.
                if (mCmdList.size() > 0) {
                    AffiliateCommand cmd = mCmdList.peekFirst();
                    if (cmd != null && !cmd.getAffilicateStatus()) {
                        cmd.setAffilicateStatus(true);
                        if (cmd.getCmdtype() == AffiliateCommand.JOIN_GROUP) {
                            this.affiliateGroup(cmd.getGroupId());
                        } else {
                            this.silentAfflicateGroup(cmd.getGroupId());
                        }
                    }
                }
                break;
            case EVENT_CHECK_TALKGROUP_SILENT_SETTING:
                if (getTalkgroupSilentSetting()) {
                    silentJoinGroup(0);
                }
                break;
            case EVENT_AFFILIATION_CHANGED:
                AsyncResult ar = (AsyncResult) msg.obj;
                DispatchAffilInfo result = (DispatchAffilInfo) ar.result;

                if (result == null) {
                    OLog.e(TAG, "onAffiliationChanged: NULL AsyncResult");
                } else {
                    OLog.d(TAG, "handleMessage, affiliation changed.");
                    //If user moves to another area the affiliate changes
                    // this will send a leave event on this conv.
                    int existingtgid = (mTalkGroupId == 0) ? mLastValidTalkGroupId : mTalkGroupId;
                    AffiliateCommand cmd = mCmdList.peekFirst();
                    // Events are written only when the group really changed and a queued command
                    // has a non-zero target; e.g. existing 5, reply "7", head join to 7 records
                    // TalkgroupLeft on "#5" and TalkgroupJoined on "#7".
                    if (existingtgid != Integer.valueOf(result.talkgroupId)
                            && cmd != null && cmd.getGroupId() != 0){
                        if (existingtgid != 0) {
                            //Was affilate to some other TG generate left event.
                            ConversationEvent lefttgevent = new ConversationEvent();
                            lefttgevent.setType(ConversationEvent.EventType.Control);
                            lefttgevent.setSubtype(ConversationEvent.EventControlSubtype.TalkgroupLeft.getValue());
                            lefttgevent.setNewEvent(true);
                            String convaddress = "#" + existingtgid;
                            ConversationEventDAO lefttgconvdao = new ConversationEventDAO();
                            lefttgconvdao.addEvent(mContext, convaddress, lefttgevent);
                            mLastValidTalkGroupId = 0;
                        }
                        // A reply of "0" means no group, so no joined event is recorded.
                        if (!result.talkgroupId.equals("0")) {
                            ConversationEvent joinedtgevent = new ConversationEvent();
                            joinedtgevent.setType(ConversationEvent.EventType.Control);
                            joinedtgevent.setSubtype(ConversationEvent.EventControlSubtype.TalkgroupJoined.getValue());
                            ConversationEventDAO mConvDAO = new ConversationEventDAO();
                            //Was not affilate to TG now to a valid TG, means user just moved to a new zone.
                            String convaddress = "#" + result.talkgroupId;
                            mConvDAO.addEvent(mContext, convaddress, joinedtgevent);
                        }
                    }
                    // The reply goes to the handler that matches the head command's type; the head
                    // is then removed and the next command started. A reply that arrives with an
                    // empty queue only records events.
                    if (cmd!= null) {
                        if (cmd.getCmdtype() == AffiliateCommand.JOIN_GROUP) {
                            onAffiliationChanged((AsyncResult) msg.obj);
                        } else {
                            onSilentAffiliationChanged((AsyncResult) msg.obj);
                        }
                        mCmdList.removeFirst();
                        removeMessages(EVENT_HANDLE_AFFILIATION_COMMAND);
                        sendMessage(obtainMessage(EVENT_HANDLE_AFFILIATION_COMMAND));
                    }
                }
                break;

            case BLOCK_TALK_GROUP_NOTIFICATIONS:
                mBlockTGNotifications = false;
                break;
        }

        // Base-class handling runs only while the current connection is a group call connection.
        if (getConnection() instanceof GroupCallConnection) {
            super.handleMessage(msg);
        }
    }

    @Override
    public boolean dialCall(String address)
    throws DispatchCallStateException {
        // Returns true only when the call is placed now; for a group other than the current one it
        // queues a join and returns false, and the affiliation reply dials again later.
        boolean dialed = super.dialCall(address);
        if (!dialed) {
            return false;
        }

        boolean groupDialed = false;
        try {
            // The address is a marker character followed by the group number, e.g. "#12" gives 12;
            // a non-numeric rest ends in the NumberFormatException branch.
            int requestedTg = Integer.parseInt(address.substring(1));

            // Already affiliated to the requested group, so the call is dialed directly.
            if (requestedTg == mTalkGroupId) {
                mGroupCallActive = true;
                mIpDispatch.dialGroup(-1, -1);
                groupDialed = true;
            } else {
                //Silent setting should only be used in TG Id = 0
                mPlaceGroupCall = true;
                // Silent join is used only when the silent preference is on and the target equals
                // the account's group id; anything else takes the visible join with its progress
                // dialog.
                if (getTalkgroupSilentSetting() &&
                        requestedTg == Integer.parseInt(PttUtils.getNdmAccountTgId())) {
                    silentJoinGroup(requestedTg);
                } else {
                    joinGroup(requestedTg);
                }
            }

        } catch(NumberFormatException nfe) {
            OLog.e(TAG, "Unable to dial to call.");
            PttErrorMessage.showErrorMessageFromApp(mContext,
                    PttErrorType.MESSAGE_DISPATCH_INVALID_NUMBER);
            return false;
        }

        // Only a directly dialed call records call data and an outgoing conversation event at this
        // point.
        if (groupDialed) {
            createCdrData(address, ServerCallType.TALK_GROUP, ConversationEvent.EventDirection.Outgoing);
            ConversationEvent event = new ConversationEvent();
            event.setType(ConversationEvent.EventType.Call);
            event.setSubtype(ConversationEvent.EventCallSubtype.Talkgroup.ordinal());
            event.setDirection(ConversationEvent.EventDirection.Outgoing);
            Media m = createRecordPttMedia(address);
            ConversationEventDAO dao = new ConversationEventDAO();
            dao.addEvent(mContext, address, event, m);

            updateCurrentRecordedPtt(event);
            return true;
        }

        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mIpDispatch.unregisterForAffiliationChanged(this);
        // Pending commands are dropped along with the affiliation listener.
        mCmdList.clear();
    }

    /**
     * One queued affiliation request: a visible or a silent join to a group id.
     */
    private class AffiliateCommand {
        public static final int JOIN_GROUP          = 0;
        public static final int SILENT_JION_GROUP   = 1;
        private final int mCmdType;
        private final int mAddress;
        /**
         * Set once the request has been sent, so the head is never sent twice.
         */
        private boolean mIsAffiliating;

        AffiliateCommand(int cmdtype, int address) {
            super();
            mCmdType = cmdtype;
            mAddress = address;
        }

        public int getCmdtype() {
            return mCmdType;
        }

        public int getGroupId() {
            return mAddress;
        }

        public void setAffilicateStatus(boolean status) {
            mIsAffiliating = status;
        }

        public boolean getAffilicateStatus() {
            return mIsAffiliating;
        }

        @Override
        public String toString() {
            return "JoinCmd: " + mCmdType + ", Address:" +
                    mAddress + ", affiliate status:" +mIsAffiliating;
        }
    }

    public void joinGroup(int address) {
            // Visible joins accept 1..255; anything else, including 0, shows an invalid-number
            // error instead of queuing.
            if ( 0 < address && address <= 0xFF) {
            mCmdList.add(new AffiliateCommand(AffiliateCommand.JOIN_GROUP, address));
            // Removing pending copies first keeps at most one trigger message queued; the handler
            // only ever starts the head.
            removeMessages(EVENT_HANDLE_AFFILIATION_COMMAND);
            sendMessage(obtainMessage(EVENT_HANDLE_AFFILIATION_COMMAND));
        } else {
                PttErrorMessage.showErrorMessageFromApp(mContext,
                        PttErrorType.MESSAGE_DISPATCH_INVALID_NUMBER);
        }
    }

    public void silentJoinGroup(int address) {
        // Silent joins also accept 0, and ignore out-of-range ids without any error.
        if (0 <= address && address <= 0xFF) {
            mCmdList.add(new AffiliateCommand(AffiliateCommand.SILENT_JION_GROUP, address));
            removeMessages(EVENT_HANDLE_AFFILIATION_COMMAND);
            sendMessage(obtainMessage(EVENT_HANDLE_AFFILIATION_COMMAND));
        }
    }

    /**
     * Sends the request only when idle, in service (state 0) and the target differs from the
     * current group; in every other case the head command is dropped.
     */
    private void silentAfflicateGroup(int address) {
        Dispatch.DispatchState ostate = getDispatchState();
        // State 0: in service
        if (ostate == Dispatch.DispatchState.IDLE &&
                mIpDispatch.getDispatchServiceState(Dispatch.Technology.NDM).getState() == 0) {
            if (mTalkGroupId != address ) {
                //Do not joint the same addresses again and again
                mIpDispatch.maskServices(ServiceMask.INCOMING_GROUP_CALL, true, ServiceMask.SOURCE_PHONE_APP);
                mIpDispatch.affiliateGroup("" + address);
            } else {
                mCmdList.removeFirst();
            }
        } else {
            mCmdList.removeFirst();
        }
    }

    /**
     * Visible counterpart of silentAfflicateGroup; whenever no request is sent, the head command
     * is removed here.
     */
    private void affiliateGroup(int address) {
        OLog.v(TAG, "affiliateGroup");

        DispatchServiceState serviceState = mIpDispatch.getDispatchServiceState(Dispatch.Technology.NDM);
        // State 0: in service
        if (serviceState.getState() == 0) {

            Dispatch.DispatchState ostate = getDispatchState();
            // Busy: during an active group call the call is hung up and the join is deferred to
            // processCallDisconnect; otherwise a message is shown and the join is abandoned.
            if (ostate != Dispatch.DispatchState.IDLE) {
                if (mGroupCallActive) {
                    mBinder.hangup();
                    mJoinTGNumber = address;
                    mWaitForTalkGroupDisconnect = true;
                } else {
                    NotificationBoss.getInstance().showJoiningTalkgroupMessage(0);
                }

                mCmdList.removeFirst();
                return;
            }

            // The account's group id is stored before the request is sent, even when the group is
            // already current.
            NdmAccount.setTalkgroupId("" + address);

            if (mTalkGroupId != address) {
                //Do not joint the same addresses again and again
                joiningGroupStarted();
                mIpDispatch.maskServices(ServiceMask.INCOMING_GROUP_CALL, true, ServiceMask.SOURCE_PHONE_APP);
                mIpDispatch.affiliateGroup("" + address);
            } else {
                // Already in the group with no pending call, so only a message is shown.
                if (!mPlaceGroupCall) {
                    NotificationBoss.getInstance().showJoiningTalkgroupMessage(1);
                    mCmdList.removeFirst();
                }
            }
        } else {
            OLog.w(TAG, "affiliateGroup, service restricted so bailing");
            PttErrorMessage.showErrorMessageFromApp(mContext, PttErrorType.MESSAGE_SERVICE_RESTRICTED);
            mCmdList.removeFirst();
        }
    }

    /**
    * Called when we try to join a new group.
    */
    public void joiningGroupStarted() {
        // Each call builds a new dialog and replaces the reference, so joinGroupFinished can only
        // dismiss the latest one.
        mJoinTGProgressDialog = createJoinTalkgroupProgressDialog();
        if (mJoinTGProgressDialog != null) {
            try {
                mJoinTGProgressDialog.show();
            } catch (WindowManager.BadTokenException bte) {
                // If the progress dialog can't be shown, display a toast
                // message instead.

                Toast toast = Toast.makeText(mContext,
                        mContext.getResources().getString(R.string.join_group_dlg_msg),
                        Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        }
    }

    /**
    * Called when the join group is completed
    */
    public void joinGroupFinished() {
        // Dismisses only a showing dialog; if the toast fallback was used, the reference is kept.
        if ((mJoinTGProgressDialog != null) && mJoinTGProgressDialog.isShowing()) {
            mJoinTGProgressDialog.dismiss();
            mJoinTGProgressDialog = null;
        }
    }

    public ProgressDialog createJoinTalkgroupProgressDialog() {
        ProgressDialog dialog = new ProgressDialog(mContext);
        if (dialog.getWindow() != null) {
            // The dialog is built on mContext rather than an activity, so it needs a system window
            // type; TYPE_APPLICATION_OVERLAY replaces TYPE_SYSTEM_ALERT from Android O on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
            } else {
                dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            }
        }

        dialog.setMessage(mContext.getResources().getString(R.string.join_group_dlg_msg));

        // Indicate that we want an indeterminate progressance bar
        dialog.setIndeterminate(true);

        // Consume all key events so keys can't dismiss this dialog:
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returning true consumes every key, including Back, so only joinGroupFinished
                // closes the dialog.
                return true;
            }
        });
        return dialog;
    }

    @Override
    public void processCallDisconnect(GroupCallConnection connection) {
        super.processCallDisconnect(connection);
        DispatchConnection.DisconnectCause cause = connection.getDisconnectCause();

        // Completes a join that affiliateGroup deferred because a group call was active.
        if (mWaitForTalkGroupDisconnect) {
            joinGroup(mJoinTGNumber);
            mWaitForTalkGroupDisconnect = false;
        }

        // After a local hang-up, incoming group calls are masked and mMainServiceMaskHandler
        // unmasks them after its 6-second duration; talkgroup notifications are blocked for the
        // same span.
        if (cause == DispatchConnection.DisconnectCause.LOCAL) {
            mIpDispatch.maskServices(ServiceMask.INCOMING_GROUP_CALL, true, ServiceMask.SOURCE_PHONE_APP);

            mMainServiceMaskHandler.removeMessages(
                    MainServiceMaskHandler.EVENT_UNMASK_INCOMING_GROUP_CALL);
            Message msg = mMainServiceMaskHandler.obtainMessage(
                    MainServiceMaskHandler.EVENT_UNMASK_INCOMING_GROUP_CALL);
            mMainServiceMaskHandler.sendMessageDelayed(msg,
                    MainServiceMaskHandler.INCOMING_GROUP_CALL_MASK_DURATION);
            mBlockTGNotifications = true;//block the TG notification for 6 seconds
            Message msgBlockTG = obtainMessage();
            msgBlockTG.what = BLOCK_TALK_GROUP_NOTIFICATIONS;
            sendMessageDelayed(msgBlockTG, BLOCK_TALK_GROUP_NOTIFICATIONS_DURATION);
        }
    }

    @Override
    protected boolean mustUpdateCallDuration() {
        return true;
    }

    @Override
    protected void onServiceStateChanged(AsyncResult ar) {
        if (ar == null) {
            OLog.e(TAG, "onServiceStateChanged, AsynResult was null");
            return;
        }

        //as soon as service state changed.
        //clear the command list.
        mCmdList.clear();

        // Determine if we're now in service on technology 3.
        DispatchServiceState newServiceState = (DispatchServiceState) ar.result;
        // State 0 counts as in service, and technology 3 triggers a silent join: group 0 if the
        // silent preference is on, else the account's group. The command runs from a later
        // message, after mTalkGroupId below is updated, so a join to the group already reported is
        // dropped without a request.
        if (newServiceState.getState() == 0 &&
                newServiceState.getDispatchTechnology() == 3 ) {
            boolean tgsilent= getTalkgroupSilentSetting();
            mIpDispatch.setTalkgroupSilentSetting(tgsilent);
            if (tgsilent) {
                silentJoinGroup(0);
            } else {
                silentJoinGroup(Integer.parseInt(PttUtils.getNdmAccountTgId()));
            }
        }

        // Updated on every state change; a 0 leaves mLastValidTalkGroupId unchanged.
        mTalkGroupId = newServiceState.getTalkgroupId();
        if (mTalkGroupId != 0) {
            mLastValidTalkGroupId = mTalkGroupId;
        }
    }

    @Override
    public void processIncomingCall(GroupCallConnection connection) {
        super.processIncomingCall(connection);
        // Only a live connection is recorded and marks a group call active.
        if (connection.isAlive()) {
            mGroupCallActive = true;
            String address = connection.getAddress();
            createCdrData(address, ServerCallType.TALK_GROUP, ConversationEvent.EventDirection.Incoming);
            addEvent(connection, address);
            handlePttHeadsUpNotification(address);
        }
    }

    private void addEvent(GroupCallConnection connection, String address) {
        DispatchCall dispatchCall = connection.getDispatchCall();
        ConversationEvent event = new ConversationEvent();
        event.setDirection(ConversationEvent.EventDirection.Incoming);
        event.setType(ConversationEvent.EventType.Call);
        event.setSubtype(ConversationEvent.EventCallSubtype.Talkgroup.ordinal());
        // The event counts as new unless the user already interacted with the call.
        event.setNewEvent(dispatchCall == null || !dispatchCall.hasUserInteracted());

        Media m = createRecordPttMedia(address);
        ConversationEventDAO dao = new ConversationEventDAO();
        dao.addEvent(mContext, address, event, m);

        updateCurrentRecordedPtt(event);
    }

    private void onAffiliationChanged(AsyncResult ar) {
        // Lifts the mask set when the request was sent; this comes before the null check, so the
        // mask is cleared even for an empty reply.
        mIpDispatch.maskServices(ServiceMask.INCOMING_GROUP_CALL, false, ServiceMask.SOURCE_PHONE_APP);

        DispatchAffilInfo result = (DispatchAffilInfo) ar.result;
        if (result == null) {
            OLog.e(TAG, "onAffiliationChanged, AsynResult was null");
            return;
        }

        String tgId = result.talkgroupId;
        joinGroupFinished();
        // Group "0" means no group: the account is updated and a pending outgoing call is dropped.
        if ("0".equals(tgId)) {
            NdmAccount.setTalkgroupId(tgId);
            NotificationBoss.getInstance().showJoiningTalkgroupMessage(0);
            if (mPlaceGroupCall) {
                mPlaceGroupCall = false;
            }
        } else {
            mTalkGroupId = Integer.parseInt(tgId);
            if (mPlaceGroupCall) {
                mPlaceGroupCall = false;
                try {
                    // Re-enters dialCall, where mTalkGroupId now equals the target, so the call is
                    // dialed directly; e.g. pending "#7" with reply "7".
                    mBinder.dialGroup("#" + tgId);
                } catch (DispatchCallStateException e) {
                    OLog.e(TAG, "Unable to dial to group.", e);
                }
            } else {
                NotificationBoss.getInstance().showJoiningTalkgroupMessage(1);
            }
        }

        //Check the talkgroup silent setting later
        removeMessages(EVENT_CHECK_TALKGROUP_SILENT_SETTING);
        // After 6 seconds, EVENT_CHECK_TALKGROUP_SILENT_SETTING queues a silent join to 0 if the
        // silent preference is on; a later join restarts the timer.
        sendMessageDelayed(obtainMessage(EVENT_CHECK_TALKGROUP_SILENT_SETTING),
                BLOCK_TALK_GROUP_NOTIFICATIONS_DURATION);
   }

    /**
     * Like onAffiliationChanged, but with no dialog, message or account update; a "0" reply leaves
     * mTalkGroupId unchanged.
     */
    private void onSilentAffiliationChanged(AsyncResult ar) {
        mIpDispatch.maskServices(ServiceMask.INCOMING_GROUP_CALL, false, ServiceMask.SOURCE_PHONE_APP);
        DispatchAffilInfo result = (DispatchAffilInfo) ar.result;

        if (result == null) {
            OLog.e(TAG, "onAffiliationChanged, AsyncResult was null");
            return;
        }

        String tgId = result.talkgroupId;
        if ("0".equals(tgId)) {
            if (mPlaceGroupCall) {
                mPlaceGroupCall = false;
            }
            return;
        }
        mTalkGroupId = Integer.parseInt(tgId);

        if (mPlaceGroupCall) {
            mPlaceGroupCall = false;
            try {
                mBinder.dialGroup("#" + tgId);
            } catch (DispatchCallStateException e) {
                OLog.e(TAG, "Unable to dial to group.", e);
            }
        }
    }

    /**
     * Reads the boolean "preferences_talkgroup" from the default shared preferences, giving false
     * when it is unset.
     */
    private boolean getTalkgroupSilentSetting() {
        return PreferenceManager.getDefaultSharedPreferences(mContext)
                .getBoolean("preferences_talkgroup", false);
    }

    /**
     * 0 when no group is known.
     */
    public int getCurrentTgId() {
        return mTalkGroupId;
    }
}
