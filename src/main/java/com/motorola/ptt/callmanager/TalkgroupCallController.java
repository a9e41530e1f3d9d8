/*
 * Conversation controller for talk-group addresses. Beyond contact loading, it listens through IP
 * dispatch for affiliation and call-status messages, updates the join button and shows the current
 * talker in the subtitle. Talker IDs are resolved to contact names by background loads, and named
 * results are cached by UFMI. Listeners are registered in the constructor and in start and are
 * removed in destroy. The menu offers view or add depending on whether mContact is set.
 */
package com.motorola.ptt.callmanager;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.MainService;
import com.motorola.ptt.R;
import com.motorola.ptt.conversation.buttonbar.ui.ControlBarListener;
import com.motorola.ptt.conversation.buttonbar.ui.TalkgroupControlBar;
import com.motorola.ptt.conversation.buttonbar.ui.TalkgroupControlBarListener;
import com.motorola.ptt.conversation.buttonbar.ui.TwoButtonsControlBar;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCall;
import com.motorola.ptt.input.DeviceInputEvent;
import com.motorola.ptt.input.InputManager;
import com.motorola.ptt.permission.PermissionManager;
import com.motorola.ptt.recorder.RecordingInfo;
import com.motorola.ptt.util.PttUtils;
import com.motorola.ptt.util.contactLoad.Contact;
import com.motorola.ptt.util.contactLoad.ContactLoadTask;

import java.util.HashMap;

public class TalkgroupCallController extends ContactBasedCallController {
    private static final String TAG = "TalkgroupCallController";

    /**
     * Message codes passed at registration, so the one handler can tell the two notifications
     * apart.
     */
    private static final int AFFILIATION_CHANGED = 0;
    private static final int TALKER_CHANGED      = 1;

    /**
     * Created on the constructing thread's looper, so both notifications are handled on that
     * thread.
     */
    private final Handler mTalkgroupMessagesHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case AFFILIATION_CHANGED:
                onAffiliationChanged();
                break;
            case TALKER_CHANGED:
                talkerChanged();
                break;
            }
        }
    };

    private ContactLoadTask mTalkerLoadTask = null;
    /**
     * Named talker contacts keyed by the loaded contact's UFMI; filled from each talker load's
     * background work and never cleared in this class.
     */
    private final HashMap<String, Contact> mTalkerMap = new HashMap<String, Contact>();

    TalkgroupCallController(IConversationContainer activity) {
        super(activity);

        final Dispatch ipDispatch = MainApp.getInstance().getIpDispatch();
        ipDispatch.registerForAffiliationChanged(mTalkgroupMessagesHandler, AFFILIATION_CHANGED, null);
        ipDispatch.registerForDispatchCallStatus(mTalkgroupMessagesHandler, TALKER_CHANGED, null);
    }

    @Override
    protected TwoButtonsControlBar<? extends ControlBarListener> newBottomFragment(
            boolean isKeyguardSecure) {

        TalkgroupControlBar bar = TalkgroupControlBar.newInstance(getAddress(), isKeyguardSecure);
        bar.setControlBarListener(new TalkgroupControlBarListener() {

            @Override
            public void onRequestJoinGroup() {
                MainService.MainServiceBinder binder = getMainServiceBinder();
                if (binder != null) {
                    binder.joinGroup(getAddress());
                }
            }

            @Override
            public void onDispatchButtonTouchDown() {
                sendDispatchButtonDownEvent(DeviceInputEvent.Source.SOURCE_CUSTOM);
            }

            @Override
            public void onDispatchButtonTouchUp() {
                sendDispatchButtonUpEvent(DeviceInputEvent.Source.SOURCE_CUSTOM);
            }

            @Override
            public void onCancelCall() {
                endCall();
            }
        });

        return bar;
    }

    @Override
    protected boolean isValidAddress() {
        return PttUtils.isValidGroupNumber(getAddress());
    }

    /**
     * Redraws the join button so it reflects the new affiliation.
     */
    private void onAffiliationChanged() {
        ((TalkgroupControlBar) mControlBarFragment).updateJoinButton();
    }

    @Override
    public void start() {
        super.start();

        final Dispatch ipDispatch = MainApp.getInstance().getIpDispatch();
        ipDispatch.registerForAffiliationChanged(mTalkgroupMessagesHandler, AFFILIATION_CHANGED,
                null);
        ipDispatch.registerForDispatchCallStatus(mTalkgroupMessagesHandler, TALKER_CHANGED, null);

        // The talker and recording state are shown at once instead of waiting for the next
        // message, and a PTT button already held is treated as a dedicated-source press.
        talkerChanged();
        requestRemoteRecording();

        final InputManager inputManager = InputManager.getInstance();
        if (inputManager.isDispatchButtonDown()) {
            onDispatchButtonDown(DeviceInputEvent.Source.SOURCE_DEDICATED);
        }
    }

    /**
     * Only a foreground call that is LISTENING or TALKING shows the remote recording UI; other
     * states leave it untouched.
     */
    private void requestRemoteRecording() {
        final DispatchCall.State callState = MainApp.getInstance().getIpDispatch()
                .getForegroundDispatchCall().getState();
        if ((callState == DispatchCall.State.LISTENING) || (callState == DispatchCall.State.TALKING)) {
            updateUiForPttRecording(new RecordingInfo(mContext, false));
        }
    }

    @Override
    public void destroy() {
        super.destroy();

        final Dispatch ipDispatch = MainApp.getInstance().getIpDispatch();
        ipDispatch.unregisterForAffiliationChanged(mTalkgroupMessagesHandler);
        ipDispatch.unregisterForDispatchCallStatus(mTalkgroupMessagesHandler);

        if (mTalkerLoadTask != null) {
            mTalkerLoadTask.cancel(true);
            mTalkerLoadTask = null;
        }
    }

    @Override
    public void updateUiForDispatchCallState(DispatchCall.State state) {
        // Outside LISTENING, the pending talker lookup is cancelled and the talker subtitle is
        // cleared before super reloads the contact.
        if (state != DispatchCall.State.LISTENING) {
            if (mTalkerLoadTask != null) {
                mTalkerLoadTask.cancel(true);
            }
            setSubtitleOverride(null);
        }

        requestRemoteRecording();
        super.updateUiForDispatchCallState(state);
    }

    @Override
    public int getMenuResource() {
        // Shows the view menu when a contact was found, and the add menu otherwise.
        return mContact != null
                ? R.menu.conversation_view_talkgroup_menu
                : R.menu.conversation_add_talkgroup_menu;
    }

    @Override
    public boolean onOptionsItemSelected(int item) {
        boolean handled;

        if (item == R.id.menu_add_talkgroup || item == R.id.menu_view_talkgroup) {
            handleAddOrViewContact();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * A cached, non-null contact shows its name at once, and an unseen ID shows the raw ID; a
     * fresh load starts in both cases. For example, a new ID first appears as itself and is then
     * replaced by the contact's display name if a match is found while still LISTENING.
     */
    private void setTalkerId(String tkID) {
        if (mTalkerMap.containsKey(tkID)) {
            Contact c = mTalkerMap.get(tkID);
            if (c != null) {
                setSubtitleOverride(c.getName());
            }
        } else {
            setSubtitleOverride(tkID);
        }

        if (mTalkerLoadTask != null) {
            mTalkerLoadTask.cancel(true);
        }
        mTalkerLoadTask = new ContactLoadTask(mContext,
                PermissionManager.hasContactsPermissions(mContext)) {
            @Override
            protected Contact doInBackground(String... params) {
                Contact c = super.doInBackground(params);

                // Only contacts with a non-empty name are cached, so nameless matches are looked
                // up again on the next talker change.
                if ((c != null) && !TextUtils.isEmpty(c.getName())) {
                    mTalkerMap.put(c.getUfmi(), c);
                }

                return c;
            }

            @Override
            protected void onPostExecute(Contact c) {
                // The result is dropped once the call for this address has left LISTENING, so the
                // subtitle is not overwritten after the talk ends.
                if ((c != null)
                        && (PttUtils.getCallState(getAddress()) == DispatchCall.State.LISTENING)) {
                    setSubtitleOverride(c.getDisplayName());
                }
            }
        };
        mTalkerLoadTask.execute(tkID);
    }

    private void talkerChanged() {
        // An empty talker ID leaves the subtitle as it is.
        String tgTalkerId = PttUtils.getTgTalkerId();
        if (!TextUtils.isEmpty(tgTalkerId)) {
            setTalkerId(tgTalkerId);
        }
    }

    @Override
    public int getAutoVoiceNoteConfiguration() {
        // Negative, which the controller contract reads as no voice-note change.
        return -1;
    }
}
