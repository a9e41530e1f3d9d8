/*
 * Abstract two-button bar that inflates a layout containing a text view. It fills that view from a
 * string resource id passed under the "text" argument.
 */
package com.motorola.ptt.conversation.buttonbar.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.motorola.ptt.R;

public abstract class TextControlBar<T extends ControlBarListener> extends TwoButtonsControlBar<T> {

    protected static final String ARGUMENT_TEXT = "text";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createView(inflater, container, R.layout.control_bar_with_text);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView textView = view.findViewById(R.id.control_bar_text);

        if (getArguments() != null) {
            // An id of 0, or a missing key, leaves the layout's own text in place; any other value
            // must be a valid string resource id.
            int textId = getArguments().getInt(ARGUMENT_TEXT, 0);

            if (textId != 0) {
                textView.setText(textId);
            }
        }
    }

}
