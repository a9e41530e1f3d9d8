/*
 * Shows a full-duplex call as a call bubble with a phone icon, set once at creation after the base
 * setup. bind picks the bubble text from the newest event's missed flag.
 */
package com.motorola.ptt.conversation.event.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.motorola.ptt.R;
import com.motorola.ptt.conversation.ui.ConversationAdapterData;
import com.motorola.ptt.conversation.ui.ConversationListItem;
import com.motorola.ptt.recorder.RecordingInfo;
import com.motorola.ptt.util.contactLoad.Contact;

public final class FullDuplexBubbleView extends CallBubbleView {

    public FullDuplexBubbleView(Context context, boolean testing) {
        super(context, testing);
    }

    public FullDuplexBubbleView(Context context) {
        super(context);
    }

    public FullDuplexBubbleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FullDuplexBubbleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onCreate(boolean testing) {
        super.onCreate(testing);
        setBubbleIcon(R.drawable.ic_phone_icon);
    }

    @Override
    public void bind(ConversationAdapterData adapterData, ConversationListItem item,
            Contact contact, RecordingInfo recordingInfo) {
        // The base bind runs first; only the text is chosen here.
        super.bind(adapterData, item, contact, recordingInfo);

        // A missed event gets the missed full-duplex string and any other event gets the plain
        // one; no format arguments are passed.
        setText(item.getNewestConversationEvent().isMissed()
                ?
                R.string.conversation_missed_full_duplex
                :
                R.string.conversation_full_duplex);

    }
}
