/*
 * Shows a crowd call as a PTT bubble. Creation adds the recorded-PTT icon after the base setup.
 * bind chooses missed or normal crowd call text from the newest event and then a recording notice.
 * The crowd's auto voice note flag wins when it equals 1; otherwise the recording info decides
 * between the both, me and others notices.
 */
package com.motorola.ptt.conversation.event.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.motorola.ptt.R;
import com.motorola.ptt.conversation.ui.ConversationAdapterData;
import com.motorola.ptt.conversation.ui.ConversationListItem;
import com.motorola.ptt.recorder.RecordingInfo;
import com.motorola.ptt.util.contactLoad.Contact;

public final class CrowdBubbleView extends PttBubbleView {

    public CrowdBubbleView(Context context, boolean testing) {
        super(context, testing);
    }

    public CrowdBubbleView(Context context) {
        super(context);
    }

    public CrowdBubbleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CrowdBubbleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onCreate(boolean testing) {
        super.onCreate(testing);
        inflateRecordedPttIcon(testing);
    }

    @Override
    public void bind(ConversationAdapterData adapterData, ConversationListItem item,
            Contact contact, RecordingInfo recordingInfo) {
        super.bind(adapterData, item, contact, recordingInfo);
        // The bound item is stored in the inherited field only after the base bind has run.
        mListItem = item;

        setText(item.getNewestConversationEvent().isMissed()
                ?
                R.string.conversation_missed_crowd_call
                :
                R.string.conversation_crowd_call);

        if (mCrowd.getAutoVoiceNoteEnabled() == 1) {
            setRecordMessage(R.string.record_ptt_group);
        } else if (null != recordingInfo) {
            // Checked before the single flags so that both being true picks the combined text;
            // with recording info but neither flag set, this bind sets no notice.
            if (recordingInfo.getMe() && recordingInfo.getOthers()) {
                setRecordMessage(R.string.group_call_being_recorded_both);
            } else if (recordingInfo.getMe()) {
                setRecordMessage(R.string.group_call_being_recorded_me);
            } else if (recordingInfo.getOthers()) {
                setRecordMessage(R.string.group_call_being_recorded_other);
            }
        }
    }
}
