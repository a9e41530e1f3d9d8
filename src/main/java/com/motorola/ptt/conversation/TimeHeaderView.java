/*
 * Replaces its text in updateTime with the timestamp's date, as formatted by
 * DateUtils.getFormattedDate for the view's context. The three constructors only pass their
 * arguments to the superclass, so the view can be built in code or inflated from XML, with or
 * without a default style.
 */
package com.motorola.ptt.conversation;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.motorola.ptt.util.DateUtils;

/**
 * Floating header over the conversation timeline showing the day of the events being scrolled.
 */
public class TimeHeaderView extends AppCompatTextView {

    public TimeHeaderView(Context context) {
        super(context);
    }

    public TimeHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TimeHeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void updateTime(long timestamp) {
        setText(DateUtils.getFormattedDate(getContext(), timestamp));
    }
}
