/*
 * Runs the screen for a push-to-talk conversation with a crowd, which is a group address with a
 * member list. A CrowdLoadTask loads the crowd and its members in the background and reports back
 * through onCrowdUpdated. It is restarted when the address changes, when contacts change, or when
 * the crowd manager reports a change. onCrowdUpdated stores the crowd, rebuilds the bottom bar
 * when needed, and rebuilds the participant map keyed by address. It then starts the call if the
 * crowd is active and ends it if not. Call status messages from the dispatch layer reach
 * mCrowdCallMessagesHandler, which refreshes each participant's status, the joined count, the
 * title and the talker subtitle. setAddress must run before start, and destroy undoes the listener
 * and observer that those two register.
 */
package com.motorola.ptt.callmanager.crowd;

import android.content.Intent;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.motorola.ptt.CrowdManagementActivity;
import com.motorola.ptt.MainApp;
import com.motorola.ptt.MainService;
import com.motorola.ptt.R;
import com.motorola.ptt.analytics.AnalyticsWrapper;
import com.motorola.ptt.callmanager.AbstractCallController;
import com.motorola.ptt.callmanager.IConversationContainer;
import com.motorola.ptt.callmanager.crowd.loader.CrowdLoadTask;
import com.motorola.ptt.callmanager.crowd.loader.CrowdLoadTaskListener;
import com.motorola.ptt.conversation.ConversationContentFragment;
import com.motorola.ptt.conversation.TopBarFragment;
import com.motorola.ptt.conversation.buttonbar.ui.ContentControlBarListener;
import com.motorola.ptt.conversation.buttonbar.ui.ControlBarListener;
import com.motorola.ptt.conversation.buttonbar.ui.CrowdControlBar;
import com.motorola.ptt.conversation.buttonbar.ui.CrowdNotAvailableControlBar;
import com.motorola.ptt.conversation.buttonbar.ui.TwoButtonsControlBar;
import com.motorola.ptt.conversation.crowd.ui.CrowdAutoVoiceNoteDialog;
import com.motorola.ptt.conversation.crowd.ui.CrowdMemberListFragment;
import com.motorola.ptt.conversation.crowd.ui.CrowdSilentDialog;
import com.motorola.ptt.conversation.crowd.ui.CrowdTopBarFragment;
import com.motorola.ptt.conversation.crowd.ui.CrowdTopBarListener;
import com.motorola.ptt.conversation.crowd.ui.DeleteCrowdDialog;
import com.motorola.ptt.conversation.crowd.ui.EmptyCrowdDialog;
import com.motorola.ptt.conversation.crowd.ui.LeaveCrowdDialog;
import com.motorola.ptt.conversation.ui.ContentTopBarFragment;
import com.motorola.ptt.conversation.ui.ConversationActivity;
import com.motorola.ptt.crowd.Crowd;
import com.motorola.ptt.crowd.CrowdDAO;
import com.motorola.ptt.crowd.CrowdOperationException;
import com.motorola.ptt.dialogs.BaseDialog;
import com.motorola.ptt.frameworks.dispatch.iden.DispatchNumberUtils;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCall;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCall.State;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCallStatusData;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCallStatusData.StatusType;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchConnection;
import com.motorola.ptt.frameworks.dispatch.internal.iden.CrowdCallConnection;
import com.motorola.ptt.frameworks.dispatch.internal.iden.CrowdCallParticipantStatus;
import com.motorola.ptt.frameworks.dispatch.internal.iden.CrowdCallParticipantStatus.DroppedReason;
import com.motorola.ptt.frameworks.dispatch.internal.iden.CrowdManager;
import com.motorola.ptt.frameworks.dispatch.internal.iden.CrowdManager.CrowdManagerException;
import com.motorola.ptt.frameworks.dispatch.internal.iden.CrowdManager.CrowdManagerListener;
import com.motorola.ptt.frameworks.dispatch.internal.iden.IdenDispatchPhone;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.frameworks.os.AsyncResult;
import com.motorola.ptt.input.DeviceInputEvent.Source;
import com.motorola.ptt.permission.PermissionManager;
import com.motorola.ptt.recorder.RecordingInfo;
import com.motorola.ptt.util.AccountUtils;
import com.motorola.ptt.util.PttUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements CrowdLoadTaskListener so that the background load started by requestCrowdInfo
 * delivers its crowd and member list to onCrowdUpdated.
 */
public class CrowdCallController extends AbstractCallController implements CrowdLoadTaskListener {
    private static final String TAG = CrowdCallController.class.getSimpleName();

    private static final String MEMBER_LIST_FRAGMENT_TAG = "MemberList";

    /**
     * The what code given when registering for dispatch call status, so handleMessage can tell
     * those messages apart.
     */
    private static final int CALL_STATUS = 1;

    /**
     * A Handler built without a Looper argument uses the looper of the thread that creates the
     * controller, so status updates run on that thread.
     */
    private final Handler mCrowdCallMessagesHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case CALL_STATUS:
                    AsyncResult result = (AsyncResult) msg.obj;
                    DispatchCallStatusData data = (DispatchCallStatusData) result.result;
                    // Only crowd call data is acted on; every other status type falls through and
                    // is ignored.
                    if (data.getStatusType() == StatusType.CROWDCALL_DATA) {
                        CrowdCallConnection connection = (CrowdCallConnection) data
                                .getDispatchConnection();
                        updateParticipantsStatus(connection);

                        // The talker subtitle changes only while this address's call is in the
                        // listening state; while talking or connecting,
                        // updateUiForDispatchCallState clears it instead.
                        if (PttUtils.getCallState(getAddress()) == State.LISTENING) {
                            talkerChanged(connection);
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Non-null only while registered; start creates it only when contacts permission is held, and
     * destroy unregisters it and sets it back to null.
     */
    private ContentObserver mContactObserver;

    /**
     * Null until the first load for the current address completes, and set back to null by
     * setAddress when the address changes.
     */
    private Crowd mCrowd;
    /**
     * Keyed by participant address; processParticipants replaces it wholesale and setAddress sets
     * it to null, so every reader checks for null first.
     */
    private Map<String, CrowdCallParticipant> mCrowdParticipantMap = new HashMap<String, CrowdCallParticipant>();

    /**
     * Read from the "preferences_crowd" preference in start; while true, dial shows a dialog
     * instead of keying up.
     */
    private boolean mIsSilent;

    /**
     * Counts participants shown as joined in the last status update; zero selects the idle
     * subtitle in updateTitle, and an idle call resets it.
     */
    private int mJoinedCount;

    /**
     * Its nullness is the open or closed state that toggleMemberList and onBackStackEntryChanged
     * rely on.
     */
    private CrowdMemberListFragment mMembersListFragment;

    /**
     * Kept so that a newer requestCrowdInfo can cancel the load still in progress before starting
     * its own.
     */
    private CrowdLoadTask mCrowdLoadTask;

    /**
     * One-shot flag: updateTopBarFragment reads the show_member_list_crowd extra once, and
     * setAddress or destroy re-arms it.
     */
    private boolean mShouldCheckExtras = true;

    /**
     * Registered lazily by setAddress and removed by destroy; non-null means it is currently
     * registered.
     */
    private CrowdManagerListener mCrowdManagerListener;

    /**
     * Kept so that destroy can dismiss an auto voice note dialog that is still showing.
     */
    private BaseDialog mAutoVoiceNoteDialog = null;

    public CrowdCallController(IConversationContainer conversationContainer) {
        super(conversationContainer);

        // From construction onward, every dispatch call status change is posted to the handler
        // with what set to CALL_STATUS.
        MainApp.getInstance().getIpDispatch()
                .registerForDispatchCallStatus(mCrowdCallMessagesHandler,
                        CALL_STATUS, null);
    }

    @Override
    public void startEarlyWakeup() {
        MainService.MainServiceBinder binder = getMainServiceBinder();

        // Early wakeup is sent only when the crowd is active, the service binder is available, and
        // no dispatch call is in progress.
        if (mCrowdParticipantMap != null && mCrowd.isActive()
                && binder != null && binder.getDispatchDetailState() == State.IDLE_OR_DISCONNECTED) {
            // The count is one less than the map because the loop below skips our own dispatch id;
            // for example, a map of 5 gives 4 addresses.
            int mOtherParticipantsCount = mCrowdParticipantMap.size() - 1;

            if (mOtherParticipantsCount > 0) {
                String myUfmi = MainApp.getInstance().getIpDispatch().getDispatchId();
                String[] addresses = new String[mOtherParticipantsCount];
                int index = 0;

                // Our own dispatch id is skipped so that only the other members are woken.
                for (CrowdCallParticipant member : mCrowdParticipantMap.values()) {
                    if (!myUfmi.equals(member.getAddress())) {
                        addresses[index] = member.getAddress();
                        index++;
                    }
                }

                MainApp.getInstance().startEarlyWakeupOfTargets(addresses);
            }
        }
    }

    private List<String> getUfmis() {
        // Returns a copy of the keys, so the caller's list is separate from the map.
        return new ArrayList<String>(mCrowdParticipantMap.keySet());
    }

    @Override
    protected TopBarFragment newTopBarFragment() {
        CrowdTopBarFragment fragment = CrowdTopBarFragment.newInstance(getAddress(), false);
        fragment.setListener(new CrowdTopBarListener() {

            @Override
            public void onAttachmentButtonClicked() {
                // mTopBarFragment is declared as a plain TopBarFragment, hence the cast; nothing
                // happens when no top bar exists yet.
                if (mTopBarFragment != null) {
                    ((ContentTopBarFragment) mTopBarFragment).showAttachmentFragment();
                }
            }

            @Override
            public void onToggleMemberList() {
                toggleMemberList();
            }

        });
        return fragment;
    }

    @Override
    public ConversationContentFragment getContentFragment() {
        ConversationContentFragment fragment = super.getContentFragment();
        // Retaining the instance keeps the same content fragment across activity recreation.
        fragment.setRetainInstance(true);
        return fragment;
    }

    private CrowdMemberListFragment newMembersListFragment() {
        // If the map has not loaded yet, the fragment gets no members and no analytics are logged;
        // otherwise it receives a snapshot copy of the participants.
        CrowdMemberListFragment fragment = new CrowdMemberListFragment();
        if (mCrowdParticipantMap != null) {
            AnalyticsWrapper.logMemberListOpened(mCrowdParticipantMap.size());
            AnalyticsWrapper.logMemberListOpenedCallState();
            fragment.setMembers(new ArrayList<CrowdCallParticipant>(mCrowdParticipantMap.values()));
        }
        return fragment;
    }

    @Override
    protected TwoButtonsControlBar<? extends ControlBarListener> newBottomFragment(boolean isOnline) {
        // An active crowd gets the push-to-talk bar and an inactive one gets the not-available
        // bar; an unloaded crowd gets no bar, and isOnline is not consulted.
        if (mCrowd != null) {
            if (mCrowd.isActive()) {
                return newCrowdControlBar();
            }
            return CrowdNotAvailableControlBar.newInstance();
        }
        return null;
    }

    private CrowdControlBar newCrowdControlBar() {
        CrowdControlBar fragment = CrowdControlBar.newInstance(getAddress());
        fragment.setControlBarListener(new ContentControlBarListener() {

            @Override
            public void onDispatchButtonTouchDown() {
                // Touches on the on-screen button enter the same down and up path as hardware
                // keys, tagged with the custom source.
                CrowdCallController.this.sendDispatchButtonDownEvent(Source.SOURCE_CUSTOM);
            }

            @Override
            public void onDispatchButtonTouchUp() {
                CrowdCallController.this.sendDispatchButtonUpEvent(Source.SOURCE_CUSTOM);
            }

            @Override
            public void onCancelCall() {
                endCall();
            }

            @Override
            public void onMessageClicked() {
                showMessageControlBar();
            }

            @Override
            public void onVoiceNoteClicked() {
                showVoiceNoteControlBar();
            }
        });
        return fragment;
    }

    @Override
    public void updateUiForDispatchCallState(State state) {
        super.updateUiForDispatchCallState(state);
        switch (state) {
            // When the call goes idle, the joined count is reset, every member returns to Pending,
            // and the talker subtitle is removed before the title is redrawn.
            case IDLE_OR_DISCONNECTED:
                mJoinedCount = 0;
                clearParticipantStatus();
                updateSubtitle(null);
                break;
            case CONNECTING:
            case TALKING:
            case TALK_INHIBIT:
            case LISTEN_INHIBIT:
                // These states clear the talker subtitle; a talker is shown again only through the
                // status handler while listening.
                updateSubtitle(null);
                break;
            case LISTENING:
                // While listening, the push-to-talk bar replaces any other bar, such as the
                // message or voice note bar, so the user can reply.
                if (!(mControlBarFragment instanceof CrowdControlBar)) {
                    showDispatchControlBar();
                }
                break;
        }
        // Runs after the switch so that the subtitle reflects the joined count just reset or kept.
        updateTitle();
    }

    @Override
    protected void onCallSetupUpdated(long duration) {
        if (mCrowd != null) {
            // The log uses the loaded member count and the joined count from the latest status
            // update.
            AnalyticsWrapper.logCrowdCallSetup(duration, getMemberCount(), mJoinedCount);
        }
    }

    @Override
    protected void onFloorEstablished(boolean floorEstablished) {
        if (mCrowd != null) {
            AnalyticsWrapper.logCrowdFloorEvent(getMemberCount(), mJoinedCount);
        }
    }

    /**
     * A changed address drops the crowd, members and bar so nothing from the previous crowd is
     * reused, then starts a fresh load. The same reset happens while mCrowd is still null, and
     * requestCrowdInfo cancels the previous load.
     */
    @Override
    public void setAddress(String address) {
        super.setAddress(address);

        // Only when address changes.
        if (mCrowd == null || !mCrowd.getAddress().equals(address)) {
            mShouldCheckExtras = true; // Make sure that extras will be checked
            // again.
            mCrowd = null; // Reset crowd info.
            mCrowdParticipantMap = null; // Reset member list.

            mControlBarFragment = null; // Reset crowd control bar (we need to
            // recreate it).
            requestCrowdInfo();
        }

        // The listener is registered once and stays for this controller until destroy removes it.
        if (mCrowdManagerListener == null) {
            mCrowdManagerListener = new CrowdListener();
            CrowdManager.getInstance().addCrowdManagerListener(mCrowdManagerListener);
        }
    }

    @Override
    public void start() {
        super.start();

        // Permission is checked again on every start until the observer is registered.
        if (mContactObserver == null && PermissionManager.hasContactsPermissions(mContext)) {
            mContactObserver = new ContactObserver();
            mContext.getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true,
                    mContactObserver);
        }

        // When the crowd is already loaded, the top bar and the call request are refreshed now;
        // otherwise onCrowdUpdated does both once the load finishes.
        if (mCrowd != null) {
            updateTopBarFragment();
            requestStartCall();
        }
        // Read on every start, so a preference changed elsewhere takes effect the next time the
        // screen starts.
        mIsSilent = PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean(
                "preferences_crowd", false);
    }

    @Override
    public void destroy() {
        super.destroy();

        // Re-arms the extras check and forgets the member list, so a recreated screen starts with
        // the list closed unless the extras ask for it.
        mShouldCheckExtras = true;
        mMembersListFragment = null;
        if (mAutoVoiceNoteDialog != null) {
            mAutoVoiceNoteDialog.dismiss();
        }

        if (mContactObserver != null) {
            mContext.getContentResolver().unregisterContentObserver(mContactObserver);
            mContactObserver = null;
        }

        if (mCrowdManagerListener != null) {
            CrowdManager.getInstance().removeCrowdManagerListener(mCrowdManagerListener);
            mCrowdManagerListener = null;
        }
    }

    @Override
    protected boolean isValidAddress() {
        return PttUtils.isValidCrowdAddress(getAddress());
    }

    @Override
    protected boolean dial(Source source) {
        boolean success = false;
        if (!mIsSilent) {
            MainService.MainServiceBinder binder = getMainServiceBinder();
            if (binder != null) {
                success = binder.processPttKeyEvent(KeyEvent.ACTION_DOWN,
                        isDedicatedOrAccessory(source), getAddress(), true);
            }
        } else {
            showCrowdSilentDialog();
        }
        return success;
    }

    private void showCrowdSilentDialog() {
        IConversationContainer container = mConversationContainer.get();

        if (container != null) {
            CrowdSilentDialog dialog = new CrowdSilentDialog();
            // The dialog callback clears only the in-memory flag; the stored preference is not
            // written here, so the next start reads it again.
            dialog.setListener(() -> mIsSilent = false);
            container.showDialog(dialog);
        }
    }

    private void showAutoVoiceNoteDialog() {
        IConversationContainer container = mConversationContainer.get();

        // The dialog is shown only when the container is a ConversationActivity, because
        // showBaseDialog exists on that class.
        if (container != null && container instanceof ConversationActivity) {
            ConversationActivity activity = (ConversationActivity) container;
            mAutoVoiceNoteDialog = new CrowdAutoVoiceNoteDialog(mCrowd).make(activity);
            activity.showBaseDialog(mAutoVoiceNoteDialog);
        }
    }

    private void toggleMemberList() {
        IConversationContainer container = mConversationContainer.get();

        if (container != null) {
            // Opening places a new list in the content frame under MEMBER_LIST_FRAGMENT_TAG;
            // closing clears the frame. Both branches update the top bar button to match.
            if (mMembersListFragment == null) {
                mMembersListFragment = newMembersListFragment();
                container.setContentFrame(mMembersListFragment, MEMBER_LIST_FRAGMENT_TAG);
                ((CrowdTopBarFragment) mTopBarFragment).updateMemberListButton(true);
            } else {
                mMembersListFragment = null;
                container.setContentFrame(null, null);
                ((CrowdTopBarFragment) mTopBarFragment).updateMemberListButton(false);
            }
        }
    }

    @Override
    public void onBackStackEntryChanged(String topEntryState) {
        // When the content fragment returns to the top, an open member list is closed first;
        // otherwise a visible map is closed.
        if ("CONTENT_FRAGMENT".equals(topEntryState)) {
            if (mCrowd != null && mMembersListFragment != null) {
                toggleMemberList();
            } else if (isMapFragmentVisible()) {
                setMapFragment(null);
            }
        }

        // Any top entry other than the member list leaves the member list button off.
        if (!MEMBER_LIST_FRAGMENT_TAG.equals(topEntryState)) {
            ((CrowdTopBarFragment) mTopBarFragment).updateMemberListButton(false);
        }
    }

    @Override
    public void onCrowdUpdated(Crowd crowd, List<CrowdCallParticipant> members) {
        // Captured before mCrowd is overwritten, because first-load handling and early wakeup
        // depend on it.
        boolean oldCrowdWasNull = mCrowd == null;
        IConversationContainer container = mConversationContainer.get();

        if (container != null) {
            // The bar is rebuilt only when none exists, on the first load, or when the active flag
            // flips. mCrowd is assigned first because newBottomFragment reads it; for example,
            // active to inactive swaps in the not-available bar.
            if (mControlBarFragment == null || oldCrowdWasNull
                    || (mCrowd.isActive() != crowd.isActive())) {
                mControlBarFragment = null;
                mCrowd = crowd;

                container.setBottomFrame(getBottomFragment(true));
            }
            container.updateOptionsMenu();
        }

        mCrowd = crowd;

        // A value of 0 on an active crowd shows the auto voice note dialog again on every update
        // that still reads 0.
        if (mCrowd.isActive() && mCrowd.getAutoVoiceNoteEnabled() == 0) {
            showAutoVoiceNoteDialog();
        }

        processParticipants(members);
        updateTitle();

        IdenDispatchPhone idenDispatchPhone = (IdenDispatchPhone) MainApp.getInstance()
            .getIpDispatch();
        // Early wakeup is sent only on the first load for an address, and only while XMPP is
        // connected.
        if (oldCrowdWasNull && idenDispatchPhone.isXmppConnected()) {
            startEarlyWakeup();
        }

        // The top bar is touched only while it is attached, since it reads activity extras and
        // updates views.
        if (mTopBarFragment.isAdded() && !mTopBarFragment.isDetached()) {
            updateTopBarFragment();
        }

        // An inactive crowd ends any call; an active one asks for the call to start.
        if (!mCrowd.isActive()) {
            endCall();
        } else {
            requestStartCall();
        }
    }

    private void updateTopBarFragment() {
        // Extras are read once per address. If they ask for the member list, it opens and the
        // button is highlighted; the active state is set on every call.
        boolean state = false;
        if (mShouldCheckExtras) {
            mShouldCheckExtras = false;
            state = getExtras().getBoolean("show_member_list_crowd", false);
            if (state) {
                toggleMemberList();
            }
            ((CrowdTopBarFragment) mTopBarFragment).updateMemberListButton(state);
        }

        ((CrowdTopBarFragment) mTopBarFragment).setCrowdActive(mCrowd.isActive());
    }

    private void processParticipants(List<CrowdCallParticipant> members) {
        // Members sharing an address collapse into one entry, with the later member kept.
        Map<String, CrowdCallParticipant> map = new HashMap<String, CrowdCallParticipant>();
        for (CrowdCallParticipant member : members) {
            map.put(member.getAddress(), member);
        }

        mCrowdParticipantMap = map;

        IConversationContainer container = mConversationContainer.get();
        if (container != null) {
            // Profiles are requested for every member address so that names and pictures can be
            // filled in.
            container.requestProfiles(getUfmis());
        }

        Dispatch dispatch = MainApp.getInstance().getIpDispatch();
        DispatchCall call = dispatch.getForegroundDispatchCall();
        DispatchConnection conn = call.getConnection();

        // Call checks run only when the foreground call is a crowd call that is not idle.
        if (conn instanceof CrowdCallConnection && call.getState() != State.IDLE_OR_DISCONNECTED) {
            CrowdCallConnection connection = (CrowdCallConnection) conn;
            String myUfmi = dispatch.getDispatchId();
            String crowdCallTalker = connection.getTalker();

            // The call ends if we are no longer in the member list, or if the current talker is
            // not in it, for example after being removed from the crowd.
            if ((!mCrowdParticipantMap.containsKey(myUfmi))
                    || (!TextUtils.isEmpty(crowdCallTalker) && !mCrowdParticipantMap
                            .containsKey(crowdCallTalker))) {
                endCall();
            }

            updateParticipantsStatus(connection);

            if (call.getState() == State.LISTENING) {
                talkerChanged(connection);
            }
        } else if (mMembersListFragment != null) {
            mMembersListFragment.setMembers(new ArrayList<CrowdCallParticipant>(mCrowdParticipantMap
                    .values()));
        }
    }

    private void updateTitle() {
        if (mCrowd != null) {
            int total = getMemberCount();
            String title = null;
            String subtitle = null;

            // For example, 3 joined of 5 members gives the title_members subtitle with 3 and 5,
            // while 0 joined gives the idle subtitle with 5.
            if (mJoinedCount != 0) {
                title = mCrowd.getAlias();
                subtitle = mContext.getString(R.string.title_members, mJoinedCount, total);
            } else {
                title = mCrowd.getAlias();
                subtitle = mContext.getString(R.string.title_members_idle, total);
            }
            super.setTitle(title, null, subtitle);
        }
    }

    private int getMemberCount() {
        // Before the member map exists, the count falls back to the crowd's own member list.
        if (mCrowdParticipantMap != null) {
            return mCrowdParticipantMap.size();
        }
        return mCrowd.getCrowdMembers().size();
    }

    private void updateParticipantsStatus(CrowdCallConnection connection) {
        if (mCrowdParticipantMap == null) {
            return;
        }

        HashMap<String, com.motorola.ptt.frameworks.dispatch.internal.iden.CrowdCallParticipant> ufmiToMember = connection
                .getAllParticipants();

        String originator = connection.getOriginator();
        String myUfmi = MainApp.getInstance().getIpDispatch().getDispatchId();

        int newJoinedCount = 0;
        ParticipantStatus status = null;
        boolean updateUI = false;

        // Only members the connection reports are updated; members it doesn't list keep their
        // earlier status.
        for (CrowdCallParticipant member : mCrowdParticipantMap.values()) {
            com.motorola.ptt.frameworks.dispatch.internal.iden.CrowdCallParticipant newMemberStatus = ufmiToMember
                    .get(member.getAddress());

            if (newMemberStatus != null) {
                CrowdCallParticipantStatus callStatus = newMemberStatus.getStatus();

                // The originator and our own id always count as joined, whatever status the
                // network reports for them.
                if ((originator != null && originator.equals(member.getAddress()))
                        || member.getAddress().equals(myUfmi)) {
                    status = ParticipantStatus.Joined;
                    newJoinedCount++;
                } else {
                    switch (callStatus.status) {
                        case DROPPED:
                            status = getDroppedStatus(callStatus.droppedReason);
                            break;

                        case JOINED:
                            status = ParticipantStatus.Joined;
                            newJoinedCount++;
                            break;

                        case INVALID:
                            status = ParticipantStatus.NotCapable;
                            break;

                        default:
                            status = ParticipantStatus.Pending;
                            break;
                    }
                }

                // For example, originator, self, one JOINED and one PAGE_REJECT member give 3
                // joined, and the rejected member shows as Pending.
                member.setStatus(status);

                // The recording indicator turns on if any participant other than us reports
                // recording the call.
                if (!member.getAddress().equals(myUfmi) && callStatus.recordingCall && !updateUI) {
                    updateUI = true;
                }
            }
        }

        if (mMembersListFragment != null) {
            mMembersListFragment.setMembers(new ArrayList<CrowdCallParticipant>(mCrowdParticipantMap
                    .values()));
        }

        mJoinedCount = newJoinedCount;
        updateTitle();

        // Built on every update, so the indicator also turns off once nobody else is recording.
        RecordingInfo uiState = new RecordingInfo(mContext, updateUI);
        updateUiForPttRecording(uiState);
    }

    /**
     * Puts every member back to Pending and refreshes an open list; does nothing before the
     * members load.
     */
    private void clearParticipantStatus() {
        if (mCrowdParticipantMap != null) {
            for (CrowdCallParticipant member : mCrowdParticipantMap.values()) {
                member.setStatus(ParticipantStatus.Pending);
            }

            if (mMembersListFragment != null) {
                mMembersListFragment.setMembers(new ArrayList<CrowdCallParticipant>(
                        mCrowdParticipantMap.values()));
            }
        }
    }

    private ParticipantStatus getDroppedStatus(DroppedReason dropReason) {
        ParticipantStatus status;

        // Unavailable or paging-rejected members stay Pending, as they may still join later. An
        // unknown account becomes NotCapable, and any other reason becomes Left.
        switch (dropReason) {
            case USER_NOT_AVAILABLE:
            case PAGE_REJECT:
                status = ParticipantStatus.Pending;
                break;
            case ACCT_NOT_FOUND:
                status = ParticipantStatus.NotCapable;
                break;
            default:
                status = ParticipantStatus.Left;
                break;
        }

        return status;
    }

    private void requestCrowdInfo() {
        if (mCrowdLoadTask != null) {
            mCrowdLoadTask.cancel(true);
        }

        // The load is told whether contacts may be read, runs for the current address, and
        // delivers its result through onCrowdUpdated.
        mCrowdLoadTask = new CrowdLoadTask(mContext, PermissionManager.hasContactsPermissions(mContext), this);
        mCrowdLoadTask.execute(getAddress());
    }

    private void leaveCrowd() {
        IConversationContainer container = mConversationContainer.get();
        // Leaving needs network access; offline, only an error is shown. Online, progress is shown
        // and the call ends before the removal request is sent.
        if (MainApp.getInstance().canBeOnline()) {
            if (container != null) {
                container.showProgress(R.string.crowd_leave_inprogress);
            }
            endCall();

            CrowdManager.getInstance().removeMe(mCrowd.getAddress());
        } else if (container != null) {
            container.showErrorMessage(R.string.network_not_available);
        }
    }

    private void deleteCrowd() {
        IConversationContainer container = mConversationContainer.get();
        // As with leaving: offline shows an error; online ends the call before the delete request.
        // CrowdListener dismisses the progress once a delete for this address is reported.
        if (MainApp.getInstance().canBeOnline()) {
            if (container != null) {
                container.showProgress(R.string.crowd_delete_inprogress);
            }
            endCall();

            CrowdManager.getInstance().deleteCrowd(mCrowd.getAddress());
        } else if (container != null) {
            container.showErrorMessage(R.string.network_not_available);
        }
    }

    private void editCrowd() {
        // Editing opens the crowd management screen for this crowd id in edit mode; a subscription
        // error shows the pending dialog instead.
        if (!AccountUtils.hasSubscriptionError(mContext)) {
            Intent intent = new Intent(mContext, CrowdManagementActivity.class);
            // FLAG_ACTIVITY_NEW_TASK lets startActivity work from a context that is not an
            // activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("crowdId", mCrowd.getId());
            intent.putExtra("edit", true);
            mContext.startActivity(intent);
        } else {
            IConversationContainer container = mConversationContainer.get();
            if (container != null) {
                container.showSubscriptionPendingErrorDialog();
            }
        }
    }

    private void talkerChanged(CrowdCallConnection connection) {
        if (connection.isAlive()) {
            String talker = connection.getTalker();
            if (!TextUtils.isEmpty(talker)) {
                // A talker id without an urban part gets our own urban id and "*" prepended, so it
                // can match the full addresses used as map keys.
                if (!DispatchNumberUtils.isUrbanPresent(talker)) {
                    talker = DispatchNumberUtils.getOwnUrbanId() + "*" + talker;
                }
                updateSubtitle(talker);
            }
        }
    }

    /**
     * A known participant's display name is shown; otherwise the raw id is shown, and a null or
     * empty id clears the override.
     */
    private void updateSubtitle(String ufmi) {
        if (!TextUtils.isEmpty(ufmi) && mCrowdParticipantMap != null) {
            CrowdCallParticipant participant = mCrowdParticipantMap.get(ufmi);

            if (participant != null) {
                setSubtitleOverride(participant.getDisplayName());
                return;
            }
        }

        setSubtitleOverride(ufmi);
    }

    private Bundle getExtras() {
        Bundle extras = null;
        IConversationContainer container = mConversationContainer.get();
        if (container != null) {
            extras = container.getExtras();
        }

        // Never returns null: a missing container or missing extras yields Bundle.EMPTY.
        return (extras == null) ? Bundle.EMPTY : extras;
    }

    @Override
    public void onDispatchButtonDown(Source source) {
        // When the crowd has exactly one member, pressing the button offers to delete the crowd
        // instead of placing a call.
        if (mCrowdParticipantMap != null && mCrowdParticipantMap.size() == 1) {
            showEmptyCrowdDialog();
        } else {
            super.onDispatchButtonDown(source);
        }
    }

    private void showEmptyCrowdDialog() {
        IConversationContainer container = mConversationContainer.get();

        if (container != null) {
            EmptyCrowdDialog dialog = new EmptyCrowdDialog();
            // Choosing delete in the empty-crowd dialog goes through deleteCrowd, including its
            // network check.
            dialog.setListener(new EmptyCrowdDialog.Callback() {

                @Override
                public void onDelete() {
                    deleteCrowd();
                }
            });
            container.showDialog(dialog);
        }
    }

    private void showDeleteCrowdDialog() {
        IConversationContainer container = mConversationContainer.get();

        if (container != null) {
            // With a subscription error, the pending dialog is shown instead of the delete
            // confirmation.
            if (!AccountUtils.hasSubscriptionError(mContext)) {
                DeleteCrowdDialog dialog = new DeleteCrowdDialog();
                dialog.setListener(new DeleteCrowdDialog.Callback() {

                    @Override
                    public void onDelete() {
                        deleteCrowd();
                    }
                });
                container.showDialog(dialog);
            } else {
                container.showSubscriptionPendingErrorDialog();
            }
        }
    }

    private void showLeaveCrowdDialog() {
        IConversationContainer container = mConversationContainer.get();

        if (container != null) {
            // Same subscription check as for delete; confirming leave runs leaveCrowd.
            if (!AccountUtils.hasSubscriptionError(mContext)) {
                LeaveCrowdDialog dialog = new LeaveCrowdDialog();
                dialog.setListener(new LeaveCrowdDialog.Callback() {

                    @Override
                    public void onLeave() {
                        leaveCrowd();
                    }
                });
                container.showDialog(dialog);
            } else {
                container.showSubscriptionPendingErrorDialog();
            }
        }
    }

    @Override
    public int getMenuResource() {
        // 0 means no menu, which applies while the crowd is unloaded or inactive; the owner gets
        // the owner menu and everyone else the member menu.
        int menuResource = 0;

        if (mCrowd != null && mCrowd.isActive()) {
            menuResource = mCrowd.getOwnerAddress().equals(
                    MainApp.getInstance().getIpDispatch().getDispatchId()) ? R.menu.conversation_crowd_owner_menu
                    : R.menu.conversation_crowd_member_menu;
        }

        return menuResource;
    }

    @Override
    public boolean onOptionsItemSelected(int id) {
        // Known ids return true; any other id is passed to the parent, and its answer is returned.
        boolean result = true;

        switch (id) {
            case R.id.edit_crowd:
                editCrowd();
                break;

            case R.id.delete_crowd:
                showDeleteCrowdDialog();
                break;

            case R.id.remove_me:
                showLeaveCrowdDialog();
                break;

            case R.id.auto_voice_note_permission:
                switchAutoVoiceNote();
                break;

            default:
                result = super.onOptionsItemSelected(id);
                break;
        }

        return result;
    }

    @Override
    public int getAutoVoiceNoteConfiguration() {
        if (mCrowd != null) {
            return mCrowd.getAutoVoiceNoteEnabled();
        }
        // -1 is returned while no crowd is loaded.
        return -1;
    }

    private void switchAutoVoiceNote() {
        int newValue = mCrowd.getAutoVoiceNoteEnabled();
        // -1 and 0 switch to 1, 1 switches to 0; any other value stays.
        if (newValue == -1 || newValue == 0) {
            newValue = 1;
        } else if (newValue == 1) {
            newValue = 0;
        }

        // The in-memory value changes first, so the menu reflects it at once, whether or not the
        // later save succeeds.
        mCrowd.setAutoVoiceNoteEnabled(newValue);

        // The database update runs on a new thread, off the calling thread, and passes two empty
        // sets; a failure is only logged.
        new Thread(() -> {
            try {
                CrowdDAO dao = new CrowdDAO();
                dao.updateCrowd(mContext, mCrowd, Collections.emptySet(),
                        Collections.emptySet());
            } catch (CrowdOperationException e) {
                OLog.e(TAG, "Error updating crowd: " + e);
            }
        }).start();
    }

    /**
     * Any change under the contacts URI, including descendants, reloads the crowd so that member
     * names stay current.
     */
    private final class ContactObserver extends ContentObserver {

        ContactObserver() {
            // The Handler is built on the thread that runs start, so onChange runs there.
            super(new Handler());
        }

        @Override
        public void onChange(boolean selfChange) {
            requestCrowdInfo();
        }
    }

    private class CrowdListener implements CrowdManagerListener {

        /**
         * Reloads for any crowd address, not only this one, and refreshes the options menu.
         */
        @Override
        public void onCrowdUpdated(String crowdAddress,
                CrowdManagerException exception) {
            requestCrowdInfo();
            IConversationContainer container = mConversationContainer.get();
            if (container != null) {
                container.updateOptionsMenu();
            }
        }

        @Override
        public void onCrowdsQueryAllCompleted(CrowdManagerException exception) {
            // ignored
        }

        /**
         * Acts only when the deleted crowd is the current one: it dismisses the delete or leave
         * progress, refreshes the menu and reloads.
         */
        @Override
        public void onCrowdDeleted(String crowdAddress, CrowdManagerException exception) {
            if (mCrowd != null && mCrowd.getAddress().equals(crowdAddress)) {
                IConversationContainer container = mConversationContainer.get();
                if (container != null) {
                    container.dismissProgress();
                    container.updateOptionsMenu();
                }
                requestCrowdInfo();
            }
        }

        @Override
        public void onCrowdCreated(String crowdAddress, CrowdManagerException exception) {
            // Reloads only when the created address matches the loaded crowd.
            if (mCrowd != null && mCrowd.getAddress().equals(crowdAddress)) {
                requestCrowdInfo();
                IConversationContainer container = mConversationContainer.get();
                if (container != null) {
                    container.updateOptionsMenu();
                }
            }
        }

        @Override
        public void onCreateCrowdResultReceived(String crowdAddress, CrowdManagerException e) {
        }

        /**
         * Reuses onCrowdDeleted for the same address check and progress handling, then refreshes
         * the menu once more whatever the address.
         */
        @Override
        public void onDeleteCrowdResultReceived(String address, CrowdManagerException e) {
            onCrowdDeleted(address, e);
            IConversationContainer container = mConversationContainer.get();
            if (container != null) {
                container.updateOptionsMenu();
            }
        }
    }
}
