/*
 * Control bar for a crowd address. The voice-note and message buttons appear only when the crowd
 * capabilities allow them, and both are rebuilt when the call returns to idle. The voice-note
 * button is disabled during the talking, connecting, listening and inhibited phases.
 */
package com.motorola.ptt.conversation.buttonbar.ui;

import android.os.Bundle;
import android.view.View;

import com.motorola.ptt.frameworks.dispatch.internal.DispatchCall;

public class CrowdControlBar<T extends ContentControlBarListener>
        extends ContentControlBar<T> {

    public static CrowdControlBar newInstance(String address) {
        Bundle args = new Bundle();
        args.putString("address", address);
        // New crowd bars move focus to the dispatch button as soon as their view is created.
        args.putBoolean(REQUEST_FOCUS_WHEN_CREATED, true);
        CrowdControlBar fragment = new CrowdControlBar();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Only the right button is set here. The left one is set on the idle call state or on a
        // capability change.
        setRightButton();
    }

    @Override
    public void updateUiForDispatchCallState(DispatchCall.State state) {
        super.updateUiForDispatchCallState(state);

        switch (state) {
            case TALKING:
            case CONNECTING:
            case LISTENING:
            case LISTEN_INHIBIT:
            case TALK_INHIBIT:
                // Only the right button is disabled; the left keeps what the base classes set,
                // such as the cancel-call button.
                setRightButtonEnabled(false);
                break;
            case IDLE_OR_DISCONNECTED:
                setLeftButton();
                setRightButton();
                break;
            default:
                break;
        }
    }

    @Override
    protected void updateCapabilities() {
        mVoiceNoteCapable = mCapabilityManager.isSelfCrowdVoiceNoteCapable();
        mMessageCapable = mCapabilityManager.isSelfCrowdMessageCapable();
    }

    @Override
    protected void setRightButton() {
        if (mVoiceNoteCapable) {
            setVoiceNoteButton();
        } else {
            setRightButtonVisible(false);
        }
    }

    @Override
    protected void setLeftButton() {
        if (mMessageCapable) {
            setMessageButton();
        } else{
            setLeftButtonVisible(false);
            // With the message button hidden, focus is moved to the dispatch button.
            requestFocusOnDispatchButton();
        }
    }
}
