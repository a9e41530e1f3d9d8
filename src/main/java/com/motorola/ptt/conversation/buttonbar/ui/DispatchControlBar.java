/*
 * Base bar with the central dispatch button between two side buttons. Touch and key events on that
 * button become press and release calls on the listener. Call state updates relabel the button and
 * show cancel-call on the left during any call phase. They can also move focus to the button once
 * per call. Subclasses override updateUiForDispatchCallState and call super first.
 */
package com.motorola.ptt.conversation.buttonbar.ui;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.motorola.ptt.R;
import com.motorola.ptt.analytics.AnalyticsWrapper;
import com.motorola.ptt.analytics.EventSource;
import com.motorola.ptt.frameworks.audio.AudioQuality;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCall;
import com.motorola.ptt.util.PttUtils;

public abstract class DispatchControlBar<T extends DispatchControlBarListener>
        extends TwoButtonsControlBar<T> {

    /**
     * Argument key; when true, the dispatch button takes focus as soon as the view is created.
     */
    protected static final String REQUEST_FOCUS_WHEN_CREATED = "requestFocusOnCreate";

    private DispatchButton mDispatchButton;
    /**
     * Armed by the idle state and used up by the next CONNECTING, so focus jumps to the dispatch
     * button once per call. It starts false, so a connect before any idle update does not move
     * focus.
     */
    private boolean mButtonAutoFocus;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return createView(inflater, container, R.layout.control_bar_dispatch);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mDispatchButton = (DispatchButton) view.findViewById(R.id.ptt_button);
        mDispatchButton.setBackgroundColor(
                ContextCompat.getColor(getContext(), R.color.WHITE));

        if (getArguments() != null
                && getArguments().getBoolean(REQUEST_FOCUS_WHEN_CREATED)) {
            requestFocusOnDispatchButton();
        }

        mDispatchButton.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                int originalKeyCode = event.getKeyCode();
                switch (originalKeyCode) {
                    // Center and enter keys act as the talk button: their down and up actions go
                    // straight to processEvent, whose result decides whether the key is consumed.
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                    case KeyEvent.KEYCODE_ENTER:
                        return processEvent(event.getAction());
                    case KeyEvent.KEYCODE_DPAD_UP:
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                    case KeyEvent.KEYCODE_DPAD_UP_LEFT:
                    case KeyEvent.KEYCODE_DPAD_DOWN_LEFT:
                    case KeyEvent.KEYCODE_DPAD_UP_RIGHT:
                    case KeyEvent.KEYCODE_DPAD_DOWN_RIGHT:
                        // Moving focus away releases an active call
                        if (PttUtils.isDispatchCallActive(mAddress)) {
                            processEvent(KeyEvent.ACTION_UP);
                        }
                        // Returning false still lets the arrow key move focus after the release.
                        return false;
                }
                return false;
            }
        });

        mDispatchButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                // A cancelled touch is treated as a release so a held talk ends. Move events reach
                // processEvent and are ignored. Returning false leaves the view's own touch
                // handling in place.
                processEvent(action == MotionEvent.ACTION_CANCEL ? KeyEvent.ACTION_UP : action);
                return false;
            }
        });
    }

    private boolean processEvent(int action) {
        boolean result = true;
        switch (action) {
            // KeyEvent and MotionEvent share the same values for down and up, so this one switch
            // serves both listeners.
            case KeyEvent.ACTION_DOWN:
                AnalyticsWrapper.logPttPressedEvent(EventSource.PttSource.Screen);
                mListener.onDispatchButtonTouchDown();
                break;
            case KeyEvent.ACTION_UP:
                mListener.onDispatchButtonTouchUp();
                break;
            default:
                result = false;
                break;
        }
        return result;
    }

    @Override
    public void updateUiForDispatchCallState(DispatchCall.State state) {

        // The label and stroke are updated for every state before the side buttons change.
        mDispatchButton.dispatchCallStateChanged(state);

        switch (state) {
            case CONNECTING:
                if (mButtonAutoFocus) {
                    requestFocusOnDispatchButton();
                    mButtonAutoFocus = false;
                }
                // falls through
            case LISTENING:
            case TALKING:
            case FULL_DUPLEX:
            case RINGING:
            case LISTEN_INHIBIT:
            case TALK_INHIBIT:
            case REMOTE_RINGING:
                // Every active phase replaces the left button with cancel-call.
                setCancelCallButton();
                break;
            case IDLE_OR_DISCONNECTED:
                // Idle only re-arms auto focus; the left button is not reset here, and subclasses
                // restore it.
                mButtonAutoFocus = true;
                default:
                    break;
        }
        // The superclass update runs last, after this class has set the left button.
        super.updateUiForDispatchCallState(state);
    }

    public void updateUiForCallQuality(AudioQuality level) {
        // Quality updates that arrive while there is no view are dropped.
        if (getView() != null) {
            mDispatchButton.audioCallQualityChanged(level);
        }
    }

    protected void setCancelCallButton() {
        setLeftButton(R.drawable.button_cancel, R.string.talkback_cancel_btn,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mListener.onCancelCall();
                    }
                });
    }

    public void requestFocusOnDispatchButton() {
        // Requires the view, because mDispatchButton is assigned in onViewCreated.
        mDispatchButton.requestFocus();
    }
}
