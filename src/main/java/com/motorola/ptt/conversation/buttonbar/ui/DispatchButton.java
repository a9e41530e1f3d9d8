/*
 * Semicircular push-to-talk button whose label and stroke follow the call. The call state picks a
 * status text and a stroke color, and the audio quality recolors the same stroke. Whichever of the
 * two runs last decides the stroke color until the next update.
 */
package com.motorola.ptt.conversation.buttonbar.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.motorola.ptt.R;
import com.motorola.ptt.frameworks.audio.AudioQuality;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCall;
import com.motorola.ptt.util.HtmlUtils;

public class DispatchButton extends SemiCircleButton {

    public DispatchButton(Context context) {
        super(context);
    }

    public DispatchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DispatchButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void dispatchCallStateChanged(DispatchCall.State state) {
        int idResource;
        int colorResource;
        switch (state) {
            case TALKING:
                idResource = R.string.ptt_status_talking;
                colorResource = R.color.ptt_button_stroke_talking;
                break;
            case LISTENING:
                idResource = R.string.ptt_status_listening;
                colorResource = R.color.ptt_button_stroke_listening;
                break;
            case CONNECTING:
                idResource = R.string.ptt_status_connecting;
                // Connecting keeps the idle stroke; only the label changes.
                colorResource = R.color.ptt_button_stroke_idle;
                break;
            // Every other state, including idle and the inhibited states, shows the push-to-talk
            // label with the idle stroke.
            default:
                idResource = R.string.ptt_push_to_talk_btn;
                colorResource = R.color.ptt_button_stroke_idle;
                break;
        }


        // The status text is wrapped in white font markup and parsed by HtmlUtils.fromHtml into
        // styled text for the label.
        String text = "<medium> <font color='#FFFFFF'>"
                + getResources().getText(idResource)
                + "</font> </medium>";
        setText(HtmlUtils.fromHtml(text));
        setStrokeColor(colorResource);
    }

    public void audioCallQualityChanged(AudioQuality audioQuality) {
        int colorResource;
        switch (audioQuality) {
            case FAIR:
                colorResource = R.color.audio_quality_fair;
                break;
            case POOR:
                colorResource = R.color.audio_quality_poor;
                break;
            default:
                // GOOD and any quality not listed use the good color.
                colorResource = R.color.audio_quality_good;
                break;
        }

        setStrokeColor(colorResource);
    }
}
