/*
 * Adds a delivery-status icon and a details menu item to conversation bubbles. bind reads the
 * global status of the newest event into mStatus, which subclasses read after calling super.bind,
 * and then calls setStatus to update the icon. The icon appears only on outgoing bubbles, and in
 * group conversations the Sent and Delivered marks are hidden. For outgoing group bubbles the
 * context menu also opens a details screen for the event.
 */
package com.motorola.ptt.conversation.event.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.motorola.ptt.R;
import com.motorola.ptt.conversation.ConversationEvent;
import com.motorola.ptt.conversation.EventStatus;
import com.motorola.ptt.conversation.ui.ConversationAdapterData;
import com.motorola.ptt.conversation.ui.ConversationListItem;
import com.motorola.ptt.details.MediaDetailsActivity;
import com.motorola.ptt.recorder.RecordingInfo;
import com.motorola.ptt.util.contactLoad.Contact;

public abstract class StatusBubbleView<T extends ConversationListItem>
        extends BubbleView<T> {
    /**
     * Global status of the bound event, set on every bind; a null value hides the icon.
     */
    protected EventStatus.Status mStatus;
    private ImageView mStatusImage;

    public StatusBubbleView(Context context, boolean isOutgoing) {
        super(context, isOutgoing);
    }

    public StatusBubbleView(Context context) {
        super(context);
    }

    public StatusBubbleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public StatusBubbleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    protected void onContentCreated() {
        super.onContentCreated();

        mStatusImage = (ImageView) findViewById(R.id.bubble_status);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Only outgoing events in group conversations have details
        if (mCrowd != null && mIsOutgoing) {
            MenuItem detailsItem  = menu.add(0,
                    0, 0, R.string.conversation_view_details);
            detailsItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // The details screen receives the conversation address and the newest event;
                    // FLAG_ACTIVITY_NEW_TASK allows the launch from a context that is not an
                    // Activity.
                    final Intent intent = new Intent(getContext(), MediaDetailsActivity.class);

                    intent.putExtra("address", mConversation.getAddress());
                    intent.putExtra("extra_conversation_event",
                            mListItem.getNewestConversationEvent());
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    getContext().startActivity(intent);
                    return true;
                }
            });
        }
    }

    @Override
    public void bind(ConversationAdapterData data, T listItem, Contact crowd,
            RecordingInfo recordingInfo) {
        super.bind(data, listItem, crowd, recordingInfo);
        ConversationEvent ev = listItem.getNewestConversationEvent();
        mStatus = ev.getGlobalStatus();

        // A non-null crowd marks a group conversation, which changes which marks are shown.
        boolean isCrowd = (mCrowd != null);
        setStatus(mStatus, isCrowd);
    }

    protected void setStatus(EventStatus.Status status, boolean crowdView) {
        if (status != null && mIsOutgoing) {
            mStatusImage.setVisibility(View.VISIBLE);

            // Multiplying by white leaves the drawable's own colours unchanged.
            mStatusImage.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(
                    getContext(), R.color.WHITE),
                    PorterDuff.Mode.MULTIPLY));

            // Delivered shows a double check and Sent a single check, and both are hidden in group
            // view; any other status shows the pending clock.
            switch(status) {
                case Delivered:
                    if (crowdView) {
                        mStatusImage.setVisibility(View.GONE);
                    } else {
                        mStatusImage.setImageResource(R.drawable.ic_done_all);
                        mStatusImage.setContentDescription(
                                getResources().getString(R.string.status_delivered));
                    }
                    break;
                case Sent:
                    if (crowdView) {
                        mStatusImage.setVisibility(View.GONE);
                    } else {
                        mStatusImage.setImageResource(R.drawable.ic_done);
                        mStatusImage.setContentDescription(
                                getResources().getString(R.string.status_sent));
                    }
                    break;
                case Cancelled:
                    // Cancelled hides the icon, then falls through so its image and description
                    // are still set to pending.
                    mStatusImage.setVisibility(View.GONE);
                    // falls through
                default:
                    mStatusImage.setImageResource(R.drawable.ic_schedule);
                    mStatusImage.setContentDescription(
                            getResources().getString(R.string.status_pending));
                    break;
            }
        } else {
            // Incoming bubbles and a null status both hide the icon.
            mStatusImage.setVisibility(View.GONE);
        }
    }
}
