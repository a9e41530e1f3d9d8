/*
 * Shows an alert event as a call-style bubble. Once the bubble is built it swaps in the alert
 * icon, and on each bind it picks the missed or plain alert text from the item's newest event;
 * layout, clicks and menus come from CallBubbleView.
 */
package com.motorola.ptt.conversation.event.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.motorola.ptt.R;
import com.motorola.ptt.conversation.ui.ConversationAdapterData;
import com.motorola.ptt.conversation.ui.ConversationListItem;
import com.motorola.ptt.recorder.RecordingInfo;
import com.motorola.ptt.util.contactLoad.Contact;

public class AlertBubbleView extends CallBubbleView {

    public AlertBubbleView(Context context) {
        super(context);
    }

    public AlertBubbleView(Context context,
            AttributeSet attrs) {
        super(context, attrs);
    }

    public AlertBubbleView(Context context,
            AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public AlertBubbleView(Context context, boolean isOutgoing) {
        super(context, isOutgoing);
    }

    @Override
    protected void onCreate(boolean isOutgoing) {
        super.onCreate(isOutgoing);
        // The icon view exists only at this point, because CallBubbleView assigns it in
        // onContentCreated, which super.onCreate runs.
        setBubbleIcon(R.drawable.ic_alert_icon);
    }

    @Override
    public void bind(ConversationAdapterData conversationAdapterData,
            ConversationListItem listItem, Contact contact, RecordingInfo visualData) {
        super.bind(conversationAdapterData, listItem, contact, visualData);
        // The text follows the newest event alone, so a grouped item whose latest alert was missed
        // reads as missed whatever the older events were.
        setText(
                listItem.getNewestConversationEvent().isMissed() ?
                        R.string.conversation_incoming_missed_alert :
                        R.string.conversation_alert
        );
    }
}
