/*
 * A list row that shows a date heading: each of the three constructors inflates the time-section
 * layout into this view, and bind writes the formatted date of the list item's newest event.
 */
package com.motorola.ptt.conversation.event.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.motorola.ptt.R;
import com.motorola.ptt.conversation.ui.ConversationAdapterData;
import com.motorola.ptt.conversation.ui.ConversationListItem;
import com.motorola.ptt.recorder.RecordingInfo;
import com.motorola.ptt.util.DateUtils;
import com.motorola.ptt.util.contactLoad.Contact;

public final class TimeSectionView extends EventView {
    private TextView mSectionText;

    public TimeSectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        onCreateView(context);
    }

    public TimeSectionView(Context context) {
        super(context);
        onCreateView(context);
    }

    public TimeSectionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        onCreateView(context);
    }

    private void onCreateView(Context context) {
        // The two-argument inflate attaches the layout to this view, so findViewById on the next
        // line can find time_text.
        LayoutInflater.from(context).inflate(R.layout.conversation_time_section, this);
        this.mSectionText = (TextView) findViewById(R.id.time_text);
    }

    public void bind(ConversationAdapterData data, ConversationListItem listItem, Contact contact, RecordingInfo info) {
        // Only the newest event's timestamp is read; the data, contact and recording arguments go
        // unused.
        this.mSectionText.setText(DateUtils.getFormattedDate(getContext(), listItem.getNewestConversationEvent().getTimestamp()));
    }
}
