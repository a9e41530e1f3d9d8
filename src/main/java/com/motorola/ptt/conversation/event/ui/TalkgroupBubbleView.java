/*
 * Shows a talkgroup PTT call event, labelled as a missed or a regular talkgroup call, with the
 * recorded-call icon added in onCreate. Unlike the private call bubble, bind sets a record message
 * only when this user is recording, so recording by others is not shown.
 */
package com.motorola.ptt.conversation.event.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.motorola.ptt.R;
import com.motorola.ptt.conversation.ui.ConversationAdapterData;
import com.motorola.ptt.conversation.ui.ConversationListItem;
import com.motorola.ptt.recorder.RecordingInfo;
import com.motorola.ptt.util.contactLoad.Contact;

public class TalkgroupBubbleView extends PttBubbleView {
    public TalkgroupBubbleView(Context context) {
        super(context);
    }

    public TalkgroupBubbleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public TalkgroupBubbleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TalkgroupBubbleView(Context context, boolean isOutgoing) {
        super(context, isOutgoing);
    }

    @Override
    protected void onCreate(boolean isOutgoing) {
        super.onCreate(isOutgoing);

        inflateRecordedPttIcon(isOutgoing);
    }

    public void bind(ConversationAdapterData data, ConversationListItem listItem, Contact crowd,
            RecordingInfo recordingInfo) {
        super.bind(data, listItem, crowd, recordingInfo);

        int id = listItem.getNewestConversationEvent().isMissed() ?
                R.string.conversation_incoming_missed_tg :
                R.string.conversation_talkgroup;
        setText(id);
        // With no RecordingInfo, or when only others are recording, no record message is set.
        if (recordingInfo != null && recordingInfo.getMe()) {
            setRecordMessage(R.string.talkgroup_call_being_recorded_me);
        }
    }
}
