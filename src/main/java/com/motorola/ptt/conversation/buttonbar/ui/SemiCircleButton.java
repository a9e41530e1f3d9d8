/*
 * Draws a focusable push-to-talk style button whose background is an oval with a top-to-bottom
 * gradient and a stroke. The background is rebuilt whenever focus changes or a new stroke color is
 * set. Each layout pass pads the content down by the difference between two control bar height
 * dimensions and up from the bottom by half the measured height.
 */
package com.motorola.ptt.conversation.buttonbar.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;

import com.motorola.ptt.R;

public class SemiCircleButton extends AppCompatButton {

    /**
     * Holds a color resource id, not a color value; it is resolved with ContextCompat.getColor
     * when the drawable is built, and setStrokeColor expects an id too.
     */
    private int mStrokeColor = R.color.ptt_button_stroke_idle;

    public SemiCircleButton(final Context context) {
        super(context);
        create();
    }

    public SemiCircleButton(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        create();
    }

    public SemiCircleButton(final Context context,
                            final AttributeSet attrs,
                            int defStyle) {
        super(context, attrs, defStyle);
        create();
    }

    /**
     * All three constructors end here. The background is built only when refreshDrawable runs, on
     * the first focus change or stroke color change.
     */
    private void create() {
        setFocusable(true);
        setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                refreshDrawable();
            }
        });
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        Resources res = getResources();
        int hiddenHeight = (int) (res.getDimension(R.dimen.controlbar_with_ptt_button_height)
                - res.getDimension(R.dimen.controlbar_height));
        // Recomputed on every layout pass; for example, a measured height of 200 gives a bottom
        // padding of 100.
        setPadding(0, hiddenHeight, 0, (int) (Float.valueOf(getMeasuredHeight()) / 2));
    }

    private GradientDrawable getBackgroundDrawable() {
        // Set gradient background
        int colors[];
        // The top color is the same in both cases; focus only swaps the lower gradient color for
        // the highlight color.
        if (isFocused()) {
            colors = new int[]{
                    ContextCompat.getColor(getContext(), R.color.ptt_button_color),
                    ContextCompat.getColor(getContext(), R.color.ptt_button_color_highlight)
            };
        } else {
            colors = new int[]{
                    ContextCompat.getColor(getContext(), R.color.ptt_button_color),
                    ContextCompat.getColor(getContext(), R.color.ptt_button_color_gradient)
            };
        }

        int strokeWidth = (int) getResources()
                .getDimension(R.dimen.controlbar_ptt_button_stroke_width);

        GradientDrawable drawable =
                new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setStroke(strokeWidth, ContextCompat.getColor(getContext(), mStrokeColor));

        drawable.setAlpha(0xff);

        return drawable;
    }

    public void refreshDrawable() {
        setBackgroundDrawable(getBackgroundDrawable());
    }

    protected void setStrokeColor(final int strokeColor) {
        mStrokeColor = strokeColor;
        refreshDrawable();
    }
}
