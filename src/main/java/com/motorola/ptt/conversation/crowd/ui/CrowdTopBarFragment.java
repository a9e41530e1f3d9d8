/*
 * Top bar for a crowd conversation, adding a member-list toggle button to the buttons of
 * ContentTopBarFragment. It tracks whether the crowd is active, which gates button enabling
 * through canEnableButtons, and whether the member list is visible, which sets the toggle's icon
 * and description. Both flags survive recreation through the instance state; the visibility flag
 * starts from the newInstance argument.
 */
package com.motorola.ptt.conversation.crowd.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.motorola.ptt.R;
import com.motorola.ptt.capabilities.CapabilityManager;
import com.motorola.ptt.conversation.ui.ContentTopBarFragment;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCall;

public class CrowdTopBarFragment extends ContentTopBarFragment<CrowdTopBarListener>
        implements CapabilityManager.ISelfCapabilitiesChangedListener {

    /**
     * Bundle key for mCrowdActive in saved state only; newInstance does not set it, so a fresh
     * fragment starts inactive.
     */
    private static final String CROWD_ACTIVE_PARAM = "CROWD_ACTIVE_PARAM";

    /**
     * Key used both in the creation arguments and in saved state for the member-list visibility.
     */
    protected static final String MEMBERS_LIST_VISIBLE = "MEMBERS_LIST_VISIBLE";

    private ImageButton mMembersListButton;
    private boolean mCrowdActive = false;
    private boolean mMembersListVisible = false;

    /**
     * The address is stored under "target_address"; membersListVisible sets the toggle's starting
     * state.
     */
    public static CrowdTopBarFragment newInstance(String address, boolean membersListVisible) {
        Bundle args = new Bundle();
        args.putString("target_address", address);
        args.putBoolean(MEMBERS_LIST_VISIBLE, membersListVisible);
        CrowdTopBarFragment fragment = new CrowdTopBarFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // Saved state wins over arguments, so a recreated fragment keeps the toggle state the user
        // last chose rather than the original argument.
        if (savedInstanceState != null) {
            mCrowdActive = savedInstanceState.getBoolean(CROWD_ACTIVE_PARAM);
            mMembersListVisible = savedInstanceState.getBoolean(MEMBERS_LIST_VISIBLE);
        } else if(getArguments() != null) {
            mMembersListVisible = getArguments().getBoolean(MEMBERS_LIST_VISIBLE);
        }

        return view;
    }

    @Override
    protected int getButtonLayout() {
        return R.layout.view_crowd_top_buttons;
    }

    /**
     * Enables or disables the attachment button and the other controls together from a single
     * active flag.
     */
    protected void updateUiForCrowdActive(boolean crowdActive, boolean animate) {
        setButtonEnabled(crowdActive, mAttachmentButton, animate);
        setControlsEnabled(crowdActive);
    }

    /**
     * Stored even without a view; canEnableButtons reports the stored value, and the UI is updated
     * here only once a view exists.
     */
    public void setCrowdActive(boolean active) {
        mCrowdActive = active;

        if (getView() != null) {
            updateUiForCrowdActive(mCrowdActive, true);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(CROWD_ACTIVE_PARAM, mCrowdActive);
        outState.putBoolean(MEMBERS_LIST_VISIBLE, mMembersListVisible);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The button may be absent from the layout, so every use below checks it for null first.
        mMembersListButton = view.findViewById(R.id.member_list_button);

        if(mMembersListButton != null) {
            mMembersListButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Local state and icon are flipped before the listener is told, so the
                    // listener sees the new value already applied.
                    updateMemberListButton(!mMembersListVisible);
                    mListener.onToggleMemberList();
                }
            });

            // onCreateView has already restored mMembersListVisible, so the initial icon matches
            // the saved or argument state.
            updateMemberListButton(mMembersListVisible);
        }
    }

    @Override
    public void updateUiForDispatchCallState(DispatchCall.State state) {
        super.updateUiForDispatchCallState(state);

        if (mMembersListButton != null) {
            // The member-list button is re-enabled after every call-state update, whatever the
            // state.
            setButtonEnabled(true, mMembersListButton, true);
        }
    }

    @Override
    protected boolean canEnableButtons() {
        // The base class asks this before enabling buttons; it is false until setCrowdActive(true)
        // is called.
        return mCrowdActive;
    }

    @Override
    public void updateUiForVnRecording(boolean isRecording) {
        super.updateUiForVnRecording(isRecording);

        setButtonEnabled(true, mMembersListButton, true);
    }

    @Override
    protected void updateCapabilities() {
        // Uses the crowd-specific content capability rather than any other capability check.
        mContentCapable = mCapabilityManager.isSelfCrowdContentCapable();
    }

    /**
     * Uses mMembersListButton without a null check, so it expects onViewCreated to have found the
     * button; true shows the conversation icon and bubbles description, false the members icon and
     * description.
     */
    public void updateMemberListButton(boolean visible) {
        mMembersListVisible = visible;
        if(visible) {
            mMembersListButton.setContentDescription(getString(R.string.talkback_group_bubbles_btn));
            mMembersListButton.setImageResource(R.drawable.ic_menu_show_conversation);
        } else {
            mMembersListButton.setContentDescription(getString(R.string.talkback_group_members_btn));
            mMembersListButton.setImageResource(R.drawable.ic_menu_show_members);
        }
    }
}
