/*
 * Renders a one-line control message followed by a timestamp inside a conversation row, with the
 * message shortened to fit the row width. Every constructor inflates the layout and caches the two
 * text views. bind writes the time from the newest event, and subclasses then call setText with a
 * string resource and format arguments. When the view has no width yet, setText parks the resource
 * and arguments in fields, and a changed layout posts a runnable that calls setText again.
 * ellipsizeString divides the room left for arguments among them in proportion to their measured
 * widths before formatting.
 */
package com.motorola.ptt.conversation.event.ui;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.motorola.ptt.R;
import com.motorola.ptt.conversation.ui.ConversationAdapterData;
import com.motorola.ptt.conversation.ui.ConversationListItem;
import com.motorola.ptt.recorder.RecordingInfo;
import com.motorola.ptt.util.DateUtils;
import com.motorola.ptt.util.contactLoad.Contact;

public abstract class ControlView extends EventView {

    private TextView mControlMessage;
    private TextView mControlTime;

    public ControlView(Context context) {
        super(context);
        onCreate();
    }

    public ControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        onCreate();
    }

    public ControlView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        onCreate();
    }

    @Override
    public void bind(ConversationAdapterData adapterData, ConversationListItem item,
            Contact contact, RecordingInfo recordingInfo) {
        // Subclasses call this through super.bind before their own setText, so the time is set
        // whatever message follows.
        setTime(item.getNewestConversationEvent().getTimestamp());
    }

    /**
     * Pending message resource, where 0 means nothing is waiting; onLayout and the runnable both
     * test it before retrying.
     */
    private int mResId;
    /**
     * Arguments kept with mResId; ellipsizeString later overwrites these same entries in place
     * with shortened strings.
     */
    private Object[] mFormatArgs;

    private void onCreate() {
        // Inflates into this view itself, so the layout must hold views under the two ids read
        // below.
        LayoutInflater.from(getContext()).inflate(R.layout.view_control, this);
        mControlMessage = (TextView)findViewById(R.id.control_message);
        mControlTime = (TextView)findViewById(R.id.control_time);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Retries only after a layout that changed bounds and only while text is pending; posting
        // defers the call until this layout pass ends, so it runs against the width just assigned.
        if (changed && (mResId != 0)) {
            post(mSetTextAction);
        }
    }

    protected void setText(int resId, Object... formatArgs) {
        // A width of 0 means the view has not been laid out, so there is nothing to ellipsize
        // against yet.
        int viewWidth = this.getWidth();
        if (viewWidth != 0) {
            mControlMessage.setText(ellipsizeString(resId, formatArgs));
            // Clearing the pending state stops a later layout from applying the same text again.
            mResId = 0;
            mFormatArgs = null;
        } else {
            // Not measured yet: keep the text until the next layout pass
            mResId = resId;
            mFormatArgs = formatArgs;
        }
    }

    private void setTime(Long timeStamp) {
        // The leading comma makes the time read as the tail of the control message.
        String display = ", " + DateUtils.formatDateTime(getContext(), timeStamp, 1);
        mControlTime.setText(display);
    }

    private final Runnable mSetTextAction = new Runnable() {
        @Override
        public void run() {
            // setText may already have run and cleared the pending resource by the time this
            // fires, in which case this does nothing.
            if (mResId > 0) {
                setText(mResId, mFormatArgs);
            }
        }
    };

    private String ellipsizeString(int resId, Object... formatArgs) {
        // Reserves four dash-line margins and two dash widths; for example a 600 px view with a 10
        // px margin and a 50 px dash leaves 600 - (40 + 100) = 460 px.
        int innerPadding = getResources().getDimensionPixelSize(R.dimen.conv_dash_line_margin) * 4;
        int dashSize = getResources().getDimensionPixelSize(R.dimen.conv_dash_width) * 2;

        int sizeAvailableByArgs = getWidth() - (innerPadding + dashSize);

        int numArgs = formatArgs.length;
        Context context = getContext();
        TextPaint textPaint = mControlMessage.getPaint();
        // Without a paint, or with no positive room, the message is formatted without any
        // shortening.
        if ((textPaint == null) || (sizeAvailableByArgs <= 0)) {
            return context.getString(resId, formatArgs);
        }

        Rect bounds = new Rect();
        String baseString = context.getString(resId);
        String outputString;

        if (numArgs == 0) {
            outputString = TextUtils.ellipsize(baseString, textPaint, sizeAvailableByArgs,
                    TextUtils.TruncateAt.END).toString();
        } else {
            // Calculate the string length without inputs
            String formattedInputs = baseString.replaceAll("(?i)%[scdoxfeabhn]|%[0-9]\\$[scdoxfeabhn]", "");
            // The regex strips simple specifiers such as %s and single-digit positional ones such
            // as %1$s, so usedSpace measures only the fixed text.
            int formattedInputsLength = formattedInputs.length();
            textPaint.getTextBounds(formattedInputs, 0, formattedInputsLength, bounds);
            int usedSpace = bounds.width();

            // Calculate the size of each formatterArgs
            float[] sizePerArg = new float[numArgs];
            int totalLenghtSized = 0;
            for (int i = 0; i < numArgs; i++) {
                String arg = formatArgs[i].toString();
                textPaint.getTextBounds(arg, 0, arg.length(), bounds);
                int width = bounds.width();
                totalLenghtSized += width;
                sizePerArg[i] = width;
            }

            int resWidth;
            // If the fixed text alone were 500 px against 460 px, two arguments would get 460 / 3
            // = 153 px before the time width is subtracted.
            if (usedSpace > sizeAvailableByArgs) {
                // available space is not enough; split it evenly between the base string and the args
                resWidth = sizeAvailableByArgs / (numArgs + 1);
            } else {
                // remaining space will be given to inputs
                resWidth = sizeAvailableByArgs - usedSpace;
            }
            resWidth = resWidth - mControlTime.getWidth();

            // Normalize size per arg using total known size and relative size
            if (totalLenghtSized != 0) {
                // Turns widths into shares of the total, so 100 px and 300 px become 0.25 and
                // 0.75; a zero total leaves every share at 0.
                for (int i = 0; i < numArgs; i++) {
                    sizePerArg[i] = sizePerArg[i] / totalLenghtSized;
                }
            } else {
                for (int i = 0; i < numArgs; i++) {
                    sizePerArg[i] = 0;
                }
            }

            for (int i = 0; i < numArgs; i++) {
                // Continuing with 460 px available, 200 px of fixed text and a 60 px time view:
                // resWidth is 260 - 60 = 200, giving limits of 50 and 150 px.
                int widthLimit = (int)(sizePerArg[i] * resWidth);
                // The shortened strings replace the entries of the caller's array, which the
                // formatting call below then uses.
                formatArgs[i] = TextUtils.ellipsize(formatArgs[i].toString(), textPaint, widthLimit, TextUtils.TruncateAt.END).toString();
            }
            outputString = context.getString(resId, formatArgs);
            // Only when the fixed text overflowed is the whole formatted result cut back to the
            // available width.
            if (usedSpace > sizeAvailableByArgs) {
                outputString = TextUtils.ellipsize(outputString, textPaint, sizeAvailableByArgs, TextUtils.TruncateAt.END).toString();
            }
        }

        return outputString;
    }

}
