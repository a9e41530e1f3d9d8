/*
 * Control bar for a talkgroup conversation whose right button asks the listener to join the group.
 * The join button is enabled only while the stored talkgroup address differs from this bar's
 * address, and this is rechecked on every call state change. When the call goes idle, the left
 * button is hidden and focus moves to the dispatch button.
 */
package com.motorola.ptt.conversation.buttonbar.ui;

import android.os.Bundle;
import android.view.View;

import com.motorola.ptt.R;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCall;
import com.motorola.ptt.util.PttUtils;

public class TalkgroupControlBar extends DispatchControlBar<TalkgroupControlBarListener> {

    public static TalkgroupControlBar newInstance(String address, boolean requestFocusOnCreate) {
        Bundle args = new Bundle();
        args.putString("address", address);
        args.putBoolean("requestFocusOnCreate", requestFocusOnCreate);
        TalkgroupControlBar f = new TalkgroupControlBar();
        f.setArguments(args);
        return f;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setJoinButton();
    }

    @Override
    public void updateUiForDispatchCallState(DispatchCall.State state) {
        super.updateUiForDispatchCallState(state);
        updateJoinButton();
        // Idle runs after the base class update and the join refresh, so hiding the left button
        // and moving focus override whatever those set.
        if (state == DispatchCall.State.IDLE_OR_DISCONNECTED) {
            setLeftButtonVisible(false);
            requestFocusOnDispatchButton();
        }
    }

    private void setJoinButton() {
        setRightButton(
                R.drawable.ic_action_tlkgroup_join,
                R.string.talkback_join_tg_btn,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clicks are dropped when no listener is attached.
                        if (mListener != null) {
                            mListener.onRequestJoinGroup();
                        }
                    }
                });
        updateJoinButton();
    }

    public void updateJoinButton() {
        // Skipped before the view exists or after it is destroyed, since the right button belongs
        // to the view.
        if (getView() != null) {
            setRightButtonEnabled(!PttUtils.getTalkGroupAddress(getContext()).equals(mAddress));
        }
    }

}
