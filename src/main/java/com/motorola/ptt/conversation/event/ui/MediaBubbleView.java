/*
 * Adds the remote media of a conversation event to the status bubble. bind stores the newest
 * event's RemoteMedia for subclasses to use. isValid turns the status already set by
 * StatusBubbleView.bind into a yes or no on whether the media can be shown.
 */
package com.motorola.ptt.conversation.event.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.motorola.ptt.conversation.ConversationEvent;
import com.motorola.ptt.conversation.RemoteMedia;
import com.motorola.ptt.conversation.ui.ConversationAdapterData;
import com.motorola.ptt.conversation.ui.ConversationListItem;
import com.motorola.ptt.recorder.RecordingInfo;
import com.motorola.ptt.util.contactLoad.Contact;

public abstract class MediaBubbleView<T extends ConversationListItem> extends StatusBubbleView<T> {
    protected RemoteMedia mMedia;

    public MediaBubbleView(Context context, boolean isOutgoing) {
        super(context, isOutgoing);
    }

    public MediaBubbleView(Context context) {
        super(context);
    }

    public MediaBubbleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void bind(ConversationAdapterData data, T listItem, Contact crowd,
            RecordingInfo recordingInfo) {
        super.bind(data, listItem, crowd, recordingInfo);

        ConversationEvent ev = listItem.getNewestConversationEvent();
        // Runs after super.bind, so subclasses calling this bind have both mStatus and mMedia set
        // before their own work.
        mMedia = ev.getRemoteMedia();
    }

    protected boolean isValid() {
        boolean isValid = true;
        // Only MediaNotAvailable and Failed make the media invalid; any other status counts as
        // valid.
        switch(mStatus) {
            case MediaNotAvailable:
            case Failed:
                isValid = false;
                break;
        }
        return isValid;
    }
}
