/*
 * Shows a call-type event as a bubble with an icon and one line of text. It opens the event
 * details screen from a click, from the enter or center key, or from a context menu entry placed
 * above the inherited delete item. Subclasses fill in the icon and text through setText and
 * setBubbleIcon once the content is built.
 */
package com.motorola.ptt.conversation.event.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.motorola.ptt.R;
import com.motorola.ptt.conversation.Conversation;
import com.motorola.ptt.conversation.ConversationEvent;
import com.motorola.ptt.conversation.ui.ConversationListItem;
import com.motorola.ptt.details.EventDetailsActivity;

import java.util.List;

public class CallBubbleView extends BubbleView<ConversationListItem> implements View.OnClickListener {
    /**
     * Both fields are assigned in onContentCreated during the superclass constructor, so neither
     * has an initializer that would clear it afterward.
     */
    private TextView mTextView;
    private ImageView mBubbleIcon;

    public CallBubbleView(Context context) {
        super(context);
    }

    public CallBubbleView(Context context,
            AttributeSet attrs) {
        super(context, attrs);
    }

    public CallBubbleView(Context context,
            AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CallBubbleView(Context context, boolean isOutgoing) {
        super(context, isOutgoing);
    }

    /**
     * Valid only after construction, since mTextView is looked up in onContentCreated.
     */
    protected void setText(final int resId) {
        mTextView.setText(resId);
    }

    protected void setBubbleIcon(final int resId) {
        mBubbleIcon.setImageResource(resId);
    }

    @Override
    public void onClick(View view) {
        showEventDetails(mConversation, mListItem);
    }

    @Override
    protected void onEnterPressed() {
        showEventDetails(mConversation, mListItem);
    }

    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View view, final ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        // Order 0 sorts this entry ahead of the delete item's order 10. The listener copies the
        // conversation and item, so a rebind before the tap does not redirect it.
        menu.add(0, 0, 0, R.string.conversation_view_details)
                .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

                    private final Conversation mConversation = CallBubbleView.this.mConversation;
                    private final ConversationListItem mListItem = CallBubbleView.this.mListItem;

                    @Override
                    public boolean onMenuItemClick(final MenuItem item) {
                        showEventDetails(mConversation, mListItem);
                        return true;
                    }
                });
    }

    @Override
    protected int getContentLayout() {
        return R.layout.view_bubble_content_call;
    }

    @Override
    protected void onContentCreated() {
        super.onContentCreated();
        // Tapping anywhere on the bubble goes to onClick.
        mBubble.setOnClickListener(this);
        mTextView = (TextView) findViewById(R.id.bubble_text);
        mBubbleIcon = (ImageView) findViewById(R.id.bubble_icon);

        // Outgoing bubbles get white text, and the icon is tinted white with SRC_IN, which keeps
        // the icon's shape but replaces its color.
        if (mIsOutgoing) {
            final int iconColor = ContextCompat.getColor(getContext(), android.R.color.white);
            mTextView.setTextColor(iconColor);
            mBubbleIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sends the conversation address plus the item's last event as the initial one. The first
     * event is added as the closing one only when this is not the final bubble. For example, with
     * three events the initial event is index 2 and the closing event is index 0. The events list
     * must not be empty.
     */
    private void showEventDetails(Conversation conversation, ConversationListItem listItem) {
        List<ConversationEvent> events = listItem.getEvents();
        Intent vDetailsIntent = new Intent(getContext(), EventDetailsActivity.class);
        vDetailsIntent.putExtra("address", conversation.getAddress());
        vDetailsIntent.putExtra("extra_initial_conversation_event", events.get(events.size() - 1));
        if (!mIsLastBubble) {
            vDetailsIntent.putExtra("extra_last_conversation_event", events.get(0));
        }
        getContext().startActivity(vDetailsIntent);
    }
}
