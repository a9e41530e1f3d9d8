/*
 * Specialises the shared content top bar for a private conversation. newInstance stores the target
 * address under the base class's TARGET_ADDRESS key, and getButtonLayout supplies the button row.
 * updateCapabilities sets mContentCapable from this device's content capability alone.
 */
package com.motorola.ptt.conversation;

import android.os.Bundle;

import com.motorola.ptt.R;
import com.motorola.ptt.conversation.ui.ContentTopBarFragment;
import com.motorola.ptt.conversation.ui.ContentTopBarListener;

/**
 * Top bar of a private conversation: volume, audio route and the attachment button.
 */
public class PttTopBarFragment extends ContentTopBarFragment<ContentTopBarListener> {

    public static PttTopBarFragment newInstance(String address) {
        Bundle args = new Bundle();
        args.putString(TARGET_ADDRESS, address);
        PttTopBarFragment fragment = new PttTopBarFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getButtonLayout() {
        return R.layout.view_ptt_top_buttons;
    }

    @Override
    protected void updateCapabilities() {
        mContentCapable = mCapabilityManager.isSelfContentCapable();
    }
}
