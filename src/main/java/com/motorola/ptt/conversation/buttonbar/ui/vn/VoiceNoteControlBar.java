/*
 * Push-to-record bar for voice notes. Recording starts on press and stops on release, whether the
 * press comes from touch on the voice note button, from Enter or D-pad center on it, or from the
 * device's PTT1 key delivered through InputManager while the fragment is started. startRecord asks
 * the listener first and, only on a true reply, hides the cancel button, marks the button as
 * recording and starts a one-second timer that shows the elapsed time. stopRecord undoes those
 * steps and always notifies the listener; it also runs on focus loss and on stop, and the timer
 * does the same work at its limit. The left button is a cancel button that reports to the
 * listener.
 */
package com.motorola.ptt.conversation.buttonbar.ui.vn;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.motorola.ptt.R;
import com.motorola.ptt.conversation.buttonbar.ui.TwoButtonsControlBar;
import com.motorola.ptt.input.DeviceInputEvent;
import com.motorola.ptt.input.InputEventListener;
import com.motorola.ptt.input.InputManager;

import java.util.Timer;
import java.util.TimerTask;

public class VoiceNoteControlBar extends TwoButtonsControlBar<VoiceNoteControlBarListener>
        implements InputEventListener {

    /**
     * A new Timer is created for each recording, and the previous one is cancelled before it is
     * replaced.
     */
    private Timer mRecorderTimer;
    private VoiceNoteButton mVoiceNoteButton;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
        final Bundle savedInstanceState) {
        return createView(inflater, container, R.layout.control_bar_voice_note);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mVoiceNoteButton = (VoiceNoteButton) view.findViewById(R.id.voice_note_button);
        mVoiceNoteButton.requestFocus();
        mVoiceNoteButton.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(final View v, final int keyCode, final KeyEvent event) {
                boolean handled = false;

                // Key-down starts and key-up stops through processEvent, which compares against
                // MotionEvent constants; KeyEvent ACTION_DOWN and ACTION_UP have the same values,
                // 0 and 1, so the same switch serves both kinds of event.
                if ((event.getRepeatCount() == 0) &&
                    (event.getKeyCode() == KeyEvent.KEYCODE_ENTER ||
                    event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER)) {

                    handled = processEvent(event.getAction());
                }
                return handled;
            }
        });

        mVoiceNoteButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(final View v, final boolean hasFocus) {
                if (!hasFocus) {
                    // Runs even when nothing is being recorded, and stopRecord then still calls
                    // onStopRecording on the listener.
                    stopRecord();
                }
            }
        });

        mVoiceNoteButton.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(final View view, final MotionEvent event) {
                processEvent(event.getAction());
                // Returns false so the button's own touch handling still runs after recording
                // starts or stops.
                return false;
            }
        });

        setCancelCallButton();
    }

    public void startRecord() {
        // The listener can refuse, in which case the UI does not change and no timer starts.
        if (mListener.onStartRecording()) {
            setLeftButtonVisible(false);
            mVoiceNoteButton.setRecording(true);
            startRecorderTimer();
        }
    }

    public void stopRecord() {
        stopRecorderTimer();
        mVoiceNoteButton.setRecording(false);
        setLeftButtonVisible(true);
        mListener.onStopRecording();
    }

    /**
     * ACTION_MOVE and any other action leave the recording unchanged and return false.
     */
    private boolean processEvent(final int action) {
        boolean processed = true;

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                startRecord();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                stopRecord();
                break;
            default:
                processed = false;
        }
        return processed;
    }

    protected void setCancelCallButton() {
        setLeftButton(R.drawable.button_cancel,
            R.string.talkback_cancel_btn, new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    mListener.onCancelVoiceNote();
                }
            });
    }

    private void startRecorderTimer() {
        // Shows 0:00 straight away, because the first tick arrives only after one second.
        mVoiceNoteButton.setRecordingTimeText(0);
        final TimerTask task = new TimerTask() {
            private int mTimer = 0;
            // When a TimerTask is queued for execution and a cancel() method call is issued to that
            // TimerTask, the corresponding run method will be still executed.
            // Therefore we must manually check that the TimerTask was canceled or not.
            private volatile boolean mCanceled = false;

            @Override
            public void run() {
                // The Timer thread must not touch views, so each tick is posted to the UI thread;
                // ticks that arrive after the fragment detaches are dropped.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            // Counts up from 1 to 60, so 1:00 is shown at about 60 s; the next
                            // tick, at about 61 s, ends the recording with the same steps as
                            // stopRecord and cancels this task.
                            if (mTimer < 60) {
                                mTimer++;
                            } else {
                                stopRecorderTimer();
                                mVoiceNoteButton.setRecording(false);
                                setLeftButtonVisible(true);
                                mListener.onStopRecording();
                                cancel();
                            }
                            // Once cancelled, the time text is no longer written, so the idle text
                            // set by setRecording(false) stays in place.
                            if (!mCanceled) {
                                mVoiceNoteButton.setRecordingTimeText(mTimer);
                            }
                        }
                    });
                }
            }

            @Override
            public boolean cancel() {
                this.mCanceled = true;
                return super.cancel();
            }
        };

        // Cancels any earlier timer, so a second startRecord without a stop in between never
        // leaves two timers running.
        stopRecorderTimer();
        mRecorderTimer = new Timer();
        // First run after 1000 ms, then every 1000 ms.
        mRecorderTimer.schedule(task, 1000, 1000);
    }

    @Override
    public void onStart() {
        super.onStart();
        // PTT key events arrive only while the fragment is started; this is paired with the
        // unregister call in onStop.
        InputManager.getInstance().registerInputEventListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Ends any recording in progress when the bar stops; the listener receives onStopRecording
        // even if the bar was idle.
        stopRecord();
        InputManager.getInstance().unregisterInputEventListener(this);
    }

    @Override
    public boolean onKeyDown(final DeviceInputEvent event) {
        boolean consumed = false;
        // Only PTT1 is consumed, and every other device key returns false.
        if (event.getAction() == DeviceInputEvent.Action.ACTION_PTT1) {
            startRecord();
            consumed = true;
        }

        return consumed;
    }

    @Override
    public boolean onKeyUp(final DeviceInputEvent event) {
        boolean consumed = false;
        if (event.getAction() == DeviceInputEvent.Action.ACTION_PTT1) {
            stopRecord();
            consumed = true;
        }

        return consumed;
    }

    private void stopRecorderTimer() {
        if (mRecorderTimer != null) {
            // cancel stops future runs and purge removes cancelled tasks from the queue; the field
            // stays set, so a later call cancels the same Timer again.
            mRecorderTimer.cancel();
            mRecorderTimer.purge();
        }
    }
}
