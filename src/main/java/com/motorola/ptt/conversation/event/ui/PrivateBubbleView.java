/*
 * Shows a one-to-one PTT call event, labelled as a missed or a regular call, and describes who is
 * recording it. onCreate adds the recorded-call icon and keeps the icon row. bind switches that
 * row's layout-change animation on only while a recording is in progress. The recording message
 * depends on whether this user, the other side or both are recording.
 */
package com.motorola.ptt.conversation.event.ui;

import android.animation.LayoutTransition;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.motorola.ptt.R;
import com.motorola.ptt.conversation.ui.ConversationAdapterData;
import com.motorola.ptt.conversation.ui.ConversationListItem;
import com.motorola.ptt.recorder.RecordingInfo;
import com.motorola.ptt.util.contactLoad.Contact;

public final class PrivateBubbleView extends PttBubbleView {
    protected LinearLayout mIconsLayout;

    public PrivateBubbleView(Context context, boolean isOutgoing) {
        super(context, isOutgoing);
    }

    public PrivateBubbleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public PrivateBubbleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PrivateBubbleView(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(boolean isOutgoing) {
        super.onCreate(isOutgoing);

        mIconsLayout = (LinearLayout) findViewById(R.id.call_layout);

        inflateRecordedPttIcon(isOutgoing);
    }

    public void bind(ConversationAdapterData data, ConversationListItem listItem, Contact crowd,
            RecordingInfo recordingInfo) {
        super.bind(data, listItem, crowd, recordingInfo);

        if (recordingInfo != null && recordingInfo.isRecording()) {
            // getLayoutTransition must be non-null here, so call_layout needs a LayoutTransition;
            // CHANGING animations run only while recording.
            mIconsLayout.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
        } else {
            mIconsLayout.getLayoutTransition().disableTransitionType(LayoutTransition.CHANGING);
        }

        int id = listItem.getNewestConversationEvent().isMissed() ?
                R.string.conversation_incoming_missed_ptt :
                R.string.conversation_ptt_call;
        setText(id);
        if (recordingInfo != null) {
            // When both flags are set, the combined message is chosen; with neither, or with no
            // RecordingInfo, no record message is set.
            if (recordingInfo.getMe() && recordingInfo.getOthers()) {
                setRecordMessage(R.string.private_call_being_recorded_both);
            } else if (recordingInfo.getMe()) {
                setRecordMessage(R.string.private_call_being_recorded_me);
            } else if (recordingInfo.getOthers()) {
                setRecordMessage(R.string.private_call_being_recorded_other);
            }
        }
    }
}
