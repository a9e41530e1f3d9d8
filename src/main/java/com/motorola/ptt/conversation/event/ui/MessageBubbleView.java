/*
 * Displays a text message bubble and pads the text so the time and status annex fits at the end of
 * the last line; it also offers a copy-to-clipboard item in its context menu. onContentCreated
 * finds the text and annex views and sets colours by direction. bind pads the text using the media
 * the base class stored. A long-click flag links the long-click listener, the context menu and
 * onTouch so that releasing a long press is not treated as a tap.
 */
package com.motorola.ptt.conversation.event.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.motorola.ptt.R;
import com.motorola.ptt.conversation.ui.ConversationAdapterData;
import com.motorola.ptt.conversation.ui.ConversationListItem;
import com.motorola.ptt.recorder.RecordingInfo;
import com.motorola.ptt.util.contactLoad.Contact;

public final class MessageBubbleView extends MediaBubbleView<ConversationListItem> {
    private TextView mMessageView;
    private LinearLayout mAnnex;

    /**
     * Set when the text is long-pressed; cleared by bind, by building the context menu and by the
     * next finger-up in onTouch.
     */
    private boolean mMessageLongClick;

    public MessageBubbleView(Context context, boolean isOutgoing) {
        super(context, isOutgoing);
    }

    public MessageBubbleView(Context context) {
        super(context);
    }

    public MessageBubbleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Enter has no action for text bubbles.
     */
    protected void onEnterPressed() {
        // Do nothing
    }

    private void refreshBubbleText() {
        final StringBuilder builder = new StringBuilder(mMedia.getText());
        // measure(0, 0) passes UNSPECIFIED specs, so the annex reports its natural width.
        mAnnex.measure(0, 0);
        float annexMeasuredWidth = mAnnex.getMeasuredWidth();
        Paint textPaint = mMessageView.getPaint();
        float spaceMeasuredWidth = textPaint.measureText("\u00a0");
        float measuredWidth = 0;

        // Pad the end of the message with non-break spaces
        builder.append(' ');
        // Appends non-breaking spaces until their total width reaches the annex width, so the
        // final line keeps room for the annex and the padding cannot wrap. Example: an annex of 60
        // px and a space of 10 px add six of them; the do-while always adds at least one.
        do {
            // Add non-break spaces
            builder.append('\u00a0');
            measuredWidth += spaceMeasuredWidth;
        } while ( measuredWidth < annexMeasuredWidth);
        mMessageView.setText(builder.toString());
    }

    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        mMessageLongClick = false;

        MenuItem copyItem = menu.add(0, 0, 0,
                R.string.conversation_copy);
        copyItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            // The text is captured when the menu is built, so the copy uses the message shown at
            // that moment.
            final String mMessage = mMedia.getText();

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Context context = getContext();
                String copiedStr = context.getString(R.string.message_copied);
                ClipboardManager clipboardManager =
                        (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                // The clip's label is the same "copied" string that the toast shows.
                ClipData clipData = ClipData.newPlainText(copiedStr, mMessage);
                if (clipboardManager != null) {
                    clipboardManager.setPrimaryClip(clipData);
                }
                Toast.makeText(context, copiedStr, Toast.LENGTH_SHORT).show();
                return true;
            }
        });
    }

    protected void onContentCreated() {
        super.onContentCreated();

        mMessageView = (TextView) findViewById(R.id.bubble_text);
        mAnnex = (LinearLayout) findViewById(R.id.bubble_annex);

        mMessageView.setOnTouchListener(this);
        mMessageView.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                mMessageLongClick = true;
                // Returning false leaves the long press unconsumed, so other long-click handling
                // still runs after the flag is set.
                return false;
            }
        });

        if (mIsOutgoing) {
            mMessageView.setTextColor(ContextCompat.getColor(getContext(), android.R.color.white));
            int linkTextColor = ContextCompat.getColor(getContext(),
                    R.color.bubble_message_outgoing_link);
            mMessageView.setLinkTextColor(linkTextColor);
        } else {
            int linkTextColor = ContextCompat.getColor(getContext(),
                    R.color.bubble_message_incoming_link);
            mMessageView.setLinkTextColor(linkTextColor);
        }
    }

    /**
     * Returns a colour resource id, not a resolved colour, chosen by direction;
     * getPressedBubbleColor follows the same rule for the pressed state.
     */
    protected int getBubbleColor() {
        int drawableResId;

        if (mIsOutgoing) {
            drawableResId = R.color.bubble_message_outgoing;
        } else {
            drawableResId = R.color.bubble_message_incoming;
        }

        return drawableResId;
    }

    protected int getPressedBubbleColor() {
        int drawableResId;

        if (mIsOutgoing) {
            drawableResId = R.color.bubble_message_outgoing_pressed;
        } else {
            drawableResId = R.color.bubble_message_incoming_pressed;
        }

        return drawableResId;
    }

    public void bind(ConversationAdapterData data, ConversationListItem listItem, Contact crowd,
            RecordingInfo recordingInfo) {
        super.bind(data, listItem, crowd, recordingInfo);

        // Pad the end of the message so the text leaves room for the annex
        refreshBubbleText();

        mMessageLongClick = false;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (mMessageLongClick) {
                mMessageLongClick = false;
                // Turning the release of a long press into ACTION_CANCEL stops the base touch
                // handling from treating it as a tap.
                event.setAction(MotionEvent.ACTION_CANCEL);
            }
        }
        return super.onTouch(view, event);
    }

    protected int getContentLayout() {
        return R.layout.view_bubble_content_message;
    }
}
