/*
 * Labels a talkgroup control event as a join or a leave, based on the subtype of the newest event
 * in the list item.
 */
package com.motorola.ptt.conversation.event.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.motorola.ptt.R;
import com.motorola.ptt.conversation.ConversationEvent;
import com.motorola.ptt.conversation.ui.ConversationAdapterData;
import com.motorola.ptt.conversation.ui.ConversationListItem;
import com.motorola.ptt.recorder.RecordingInfo;
import com.motorola.ptt.util.contactLoad.Contact;

public class TalkgroupControlView extends ControlView {
    public TalkgroupControlView(Context context) {
        super(context);
    }

    public TalkgroupControlView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public TalkgroupControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void bind(ConversationAdapterData data, ConversationListItem listItem,
            Contact crowd, RecordingInfo recordingInfo) {
        super.bind(data, listItem, crowd, recordingInfo);

        int subtype = listItem.getNewestConversationEvent().getSubtype();
        // Only the TalkgroupJoined value reads as joined; every other subtype, including unknown
        // ones, shows the left text.
        if (subtype == ConversationEvent.EventControlSubtype.TalkgroupJoined.getValue()) {
            setText(R.string.conversation_tg_joined);
        } else {
            setText(R.string.conversation_tg_left);
        }
    }
}
