/*
 * Base top bar fragment that shows or hides an attachment button based on the user's own
 * capabilities, and manages an AttachmentFragment popup stored in the fragment manager under a
 * fixed tag. It registers for capability changes in onCreate and unregisters in onDestroy. Each
 * change calls the subclass's updateCapabilities, which sets mContentCapable, and then refreshes
 * the button. The popup is dismissed on resume if a call is not idle and when a call starts
 * connecting, and it is re-anchored to the new view when the view is recreated.
 */
package com.motorola.ptt.conversation.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import androidx.annotation.CallSuper;
import androidx.fragment.app.FragmentActivity;

import com.motorola.ptt.R;
import com.motorola.ptt.capabilities.CapabilityManager;
import com.motorola.ptt.conversation.TopBarFragment;
import com.motorola.ptt.conversation.attachment.ui.AttachmentFragment;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCall;
import com.motorola.ptt.util.PttUtils;

public abstract class ContentTopBarFragment<T extends ContentTopBarListener> extends TopBarFragment
        implements CapabilityManager.ISelfCapabilitiesChangedListener {

    /**
     * Tag shared by the show, lookup and dismiss steps, so a popup restored by the fragment
     * manager can be found again.
     */
    private static final String ATTACHMENT_FRAGMENT = "ATTACHMENT_FRAGMENT";

    protected CapabilityManager mCapabilityManager;

    protected boolean mContentCapable;

    protected ImageButton mAttachmentButton;

    /**
     * Must be set through setListener before the button is clicked, since the click handler calls
     * it directly.
     */
    protected T mListener;

    @CallSuper
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCapabilityManager = CapabilityManager.getInstance(getContext());
        mCapabilityManager.addSelfCapabilitiesChangedListener(this);
        // Runs before any view exists, so the button refresh waits until onViewCreated.
        updateCapabilities();
    }

    @CallSuper
    @Override
    public void onResume() {
        super.onResume();
        DispatchCall.State state = PttUtils.getCallState(mAddress);
        // Any state other than IDLE_OR_DISCONNECTED closes an open attachment popup when the
        // screen comes back.
        if (state != DispatchCall.State.IDLE_OR_DISCONNECTED) {
            dismissAttachmentFragment();
        }
    }

    @CallSuper
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mAttachmentButton = view.findViewById(R.id.attach_button);
        if (mAttachmentButton != null) {
            mAttachmentButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mListener.onAttachmentButtonClicked();
                }
            });

            refreshAttachmentButton();
        }

        if (getFragmentManager() != null) {
            final AttachmentFragment attachFrag =
                    (AttachmentFragment) getFragmentManager().findFragmentByTag(ATTACHMENT_FRAGMENT);
            if (attachFrag != null) {
                // A popup restored by the fragment manager still points at the old view, so post
                // defers re-anchoring until the new view is attached; if the runnable cannot be
                // queued, the popup is dismissed instead.
                if (!view.post(new Runnable() {
                    @Override
                    public void run() {
                        attachFrag.setAnchorView(view);
                    }
                })) {
                    attachFrag.dismiss();
                }
            }
        }
    }

    @CallSuper
    @Override
    public void onDestroy() {
        super.onDestroy();
        mCapabilityManager.removeSelfCapabilitiesChangedListener(this);
    }

    @CallSuper
    @Override
    public void updateUiForDispatchCallState(DispatchCall.State callState) {
        FragmentActivity activity = getActivity();
        if (activity == null) return;

        // The call state may arrive off the main thread, so the super update and the dismissal run
        // on the UI thread; without an activity the update is dropped.
        activity.runOnUiThread(() -> {
            super.updateUiForDispatchCallState(callState);
            if (callState == DispatchCall.State.CONNECTING) {
                dismissAttachmentFragment();
            }
        });

    }

    @CallSuper
    @Override
    public void updateUiForVnRecording(boolean isRecording) {
        super.updateUiForVnRecording(isRecording);

        // Disables the attachment button while a voice note is recording and re-enables it
        // afterwards.
        setButtonEnabled(!isRecording, mAttachmentButton, true);
    }

    public void showAttachmentFragment() {
        // Only a resumed fragment shows the popup, since a fragment transaction committed after
        // state is saved would fail.
        if (getFragmentManager() == null || !isResumed()) {
            return;
        }

        AttachmentFragment attachFrag = AttachmentFragment.newInstance(mAddress);
        attachFrag.setAnchorView(getView());
        attachFrag.show(getFragmentManager(), ATTACHMENT_FRAGMENT);
    }

    private void dismissAttachmentFragment() {
        if (getFragmentManager() == null) return;

        AttachmentFragment attachFrag =
                (AttachmentFragment) getFragmentManager().findFragmentByTag(ATTACHMENT_FRAGMENT);
        if (attachFrag != null && isResumed()) {
            attachFrag.dismiss();
        }
    }

    // ================================================================================
    // Self Capabilities
    // ================================================================================

    @Override
    public void onSelfCapabilitiesChanged() {
        updateCapabilities();

        refreshAttachmentButton();
    }

    protected abstract void updateCapabilities();

    private void refreshAttachmentButton() {
        // The button is absent before the view is created or when the layout has none
        if (mAttachmentButton == null) {
            return;
        }
        // Visibility follows mContentCapable as last set by updateCapabilities.
        if (!mContentCapable) {
            mAttachmentButton.setVisibility(View.GONE);
        } else {
            mAttachmentButton.setVisibility(View.VISIBLE);
        }
    }

    public void setListener(T listener) {
        mListener = listener;
    }

}
