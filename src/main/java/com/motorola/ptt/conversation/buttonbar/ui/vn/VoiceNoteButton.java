package com.motorola.ptt.conversation.buttonbar.ui.vn;

import android.content.Context;
import android.util.AttributeSet;

import com.motorola.ptt.R;
import com.motorola.ptt.conversation.buttonbar.ui.SemiCircleButton;
import com.motorola.ptt.util.HtmlUtils;

/**
 * A button used in the control bar to show various states on the same background.
 */
public class VoiceNoteButton extends SemiCircleButton {

    private boolean mIsRecording;

    public VoiceNoteButton(final Context context) {
        super(context);
        // Every constructor applies the idle state, so the button shows the push-to-record text
        // from creation.
        updateUiForVoiceNoteState();
    }

    public VoiceNoteButton(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        updateUiForVoiceNoteState();
    }

    public VoiceNoteButton(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        updateUiForVoiceNoteState();
    }

    /**
     * Updates the state of the UI to show the button as recording.
     *
     * @param isRecording Whether it's recording or not.
     */
    public void setRecording(final boolean isRecording) {
        mIsRecording = isRecording;
        updateUiForVoiceNoteState();
    }

    /**
     * Updates the UI according to the current state.
     */
    private void updateUiForVoiceNoteState() {
        final int color;
        // While recording, the text is left alone. setRecordingTimeText supplies it.
        if (mIsRecording) {
            color = R.color.ptt_button_stroke_talking;
        } else {
            color = R.color.ptt_button_stroke_idle;
            setText(getResources().getString(R.string.vn_pushtorecord));
        }

        setStrokeColor(color);

    }

    /**
     * Update the recording time text.
     *
     * @param totalSecondsRecording The total of seconds recording.
     */
    public void setRecordingTimeText(final int totalSecondsRecording) {
        // Minutes are not padded; seconds are always two digits. For example, 75 gives "1:15" and
        // 5 gives "0:05".
        final String minuteSeconds = String.format("%d:%02d",
            totalSecondsRecording / 60,
            totalSecondsRecording % 60);

        // The elapsed time appears in small white text above the talk-now prompt.
        final String html = String.format("<small> <font color='#FFFFFF'>%s</font><br/><br/></small>"
                +
                "<medium> <font color='#FFFFFF'>%s</font> </medium>",
            minuteSeconds,
            getResources().getString(R.string.vn_talknow));

        setText(HtmlUtils.fromHtml(html));
        setStrokeColor(R.color.ptt_button_stroke_talking);
    }
}
