/*
 * Builds the shared chat-bubble frame for conversation events. Construction inflates a left or
 * right layout by direction and wires touch, focus and key handling, then inflates the subclass
 * content layout inside the bubble and lets the subclass look up its views. bind stores the
 * conversation, crowd and item, then sets the repeat count, time, sender title, avatar and
 * background shape from direction and group position. Pressed, focused and bound states all
 * recolor the same background drawable with a color filter. Deletion runs through a context menu
 * item, a confirm dialog and a background task, then calls the onBubbleDeleted hook.
 */
package com.motorola.ptt.conversation.event.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.OperationApplicationException;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.RemoteException;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.motorola.ptt.R;
import com.motorola.ptt.conversation.Conversation;
import com.motorola.ptt.conversation.ConversationEventDAO;
import com.motorola.ptt.conversation.ui.ConversationAdapterData;
import com.motorola.ptt.conversation.ui.ConversationListItem;
import com.motorola.ptt.crowd.Crowd;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.model.profile.Profile;
import com.motorola.ptt.profile.ProfileUtils;
import com.motorola.ptt.recorder.RecordingInfo;
import com.motorola.ptt.ui.PttContactBadge;
import com.motorola.ptt.util.contactLoad.Contact;

import java.util.List;

public abstract class BubbleView<T extends ConversationListItem> extends EventView<T> implements View.OnTouchListener,
        View.OnCreateContextMenuListener {
    private static final String TAG = BubbleView.class.getSimpleName();
    /**
     * Menu order for the delete item; an item a subclass adds with a lower order, such as
     * CallBubbleView's 0, is listed above it.
     */
    private static final int DELETE_ORDER_CODE = 10;

    protected LinearLayout mBubble;
    protected TextView mTime;
    protected TextView mTitle;
    protected TextView mInfoText;
    protected boolean mIsOutgoing;
    /**
     * Set by bind when this item is the final entry of the adapter's list; CallBubbleView reads it
     * to decide whether to pass a closing event to the details screen.
     */
    protected boolean mIsLastBubble = false;
    /**
     * Looked up only for incoming bubbles, so it stays null on outgoing ones; every use first
     * checks direction or null.
     */
    private PttContactBadge mContactBadge;
    /**
     * The item from the latest bind. Menu listeners copy it when the menu is built, so a rebind of
     * a reused view does not change which item they act on.
     */
    protected T mListItem;
    protected Conversation mConversation;
    protected Crowd mCrowd;

    public BubbleView(final Context context) {
        super(context);
        onCreate(false);
    }

    public BubbleView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        onCreate(false);
    }

    public BubbleView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        onCreate(false);
    }

    public BubbleView(final Context context, final boolean isOutgoing) {
        super(context);
        onCreate(isOutgoing);
    }

    /**
     * Runs from every constructor, before subclass field initializers execute. Fields a subclass
     * assigns here or in onContentCreated must therefore have no initializer, or it would reset
     * them. The three XML-style constructors always build the incoming layout.
     */
    protected void onCreate(final boolean isOutgoing) {
        setFocusable(true);
        mIsOutgoing = isOutgoing;
        int layout;

        if (mIsOutgoing) {
            layout = R.layout.view_bubble_right;
        } else {
            layout = R.layout.view_bubble_left;
        }

        LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        // The layout is inflated into this view itself, so the ids looked up next belong to the
        // chosen direction's layout.
        layoutInflater.inflate(layout, this);

        mInfoText = (TextView) findViewById(R.id.bubble_info);
        mBubble = (LinearLayout) findViewById(R.id.bubble);
        mBubble.setOnTouchListener(this);
        mBubble.setOnCreateContextMenuListener(this);

        if (!isOutgoing) {
            mContactBadge = (PttContactBadge) findViewById(R.id.contact_avatar);
            mContactBadge.setImageResource(R.drawable.ic_contact_picture_holo_light);
            mContactBadge.setDontPressWithParent(true);
        }

        // Keyboard focus reuses the pressed color, so a focused bubble looks pressed.
        setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                refreshBackground(hasFocus);
            }
        });

        setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the first down event of a key press is handled. Repeats and key-up events
                // are passed on, so holding a key does not fire the action again and again.
                if (event.getAction() != KeyEvent.ACTION_DOWN || event.getRepeatCount() != 0) {
                    return false;
                }

                switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                    case KeyEvent.KEYCODE_ENTER:
                        onEnterPressed();
                        return true;
                    case KeyEvent.KEYCODE_MENU:
                        // The menu key opens the same context menu a long press would, giving
                        // key-driven devices the delete and subclass actions.
                        mBubble.showContextMenu();
                        return true;
                }

                return false;
            }
        });

        // Content goes inside mBubble after the frame is wired. onContentCreated must follow this
        // inflate, because it looks up views that the content layout adds.
        layoutInflater.inflate(getContentLayout(), mBubble, true);
        onContentCreated();
    }

    protected int getBubbleColor() {
        return mIsOutgoing ? R.color.theme_color : R.color.bubble_incoming;
    }

    protected int getPressedBubbleColor() {
        return mIsOutgoing ? R.color.theme_color_pressed : R.color.bubble_incoming_pressed;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Any action other than ACTION_DOWN, including move, up and cancel, restores the normal
        // color. Returning false lets click and long-press handling still receive the event.
        refreshBackground(event.getAction() == MotionEvent.ACTION_DOWN);
        return false;
    }

    /**
     * Tints whatever background drawable is current. bind replaces the drawable, so it applies the
     * normal color again itself.
     */
    private void refreshBackground(boolean isPressed) {
        final int bubbleColor = getBubbleColor();
        final int pressedBubbleColor = getPressedBubbleColor();
        int filterColor = isPressed ? pressedBubbleColor : bubbleColor;
        mBubble.getBackground().setColorFilter(ContextCompat.getColor(getContext(), filterColor), PorterDuff.Mode.SRC_ATOP);
    }

    protected abstract void onEnterPressed();

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        menu.setHeaderTitle(R.string.conversation_context_menu_header);
        menu.add(0, 0, DELETE_ORDER_CODE, R.string.conversation_remove_from_list)
            .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

                // Copied when the menu is built, so the deleted item is the one the menu opened
                // on, even if the view is rebound before the tap.
                private final ConversationListItem mListItem = BubbleView.this.mListItem;

                @Override
                public boolean onMenuItemClick(final MenuItem item) {
                    askToDeleteEvent(mListItem);
                    return true;
                }
            });
    }

    @Override
    public void bind(final ConversationAdapterData conversationAdapterData,
                     final T listItem, final Contact contact, final RecordingInfo visualData) {
        mConversation = conversationAdapterData.getConversation();
        mCrowd = conversationAdapterData.getCrowd();
        mListItem = listItem;
        List<?> listOfItems = conversationAdapterData.getConversationListItems();
        // Compares by reference against the last entry. The list is assumed to hold at least this
        // item, since get on an empty list throws.
        mIsLastBubble = listOfItems.get(listOfItems.size() - 1) == listItem;

        final int eventCount = listItem.getEventCount();
        final boolean isGroupHead = listItem.isGroupHead();
        // A group of N events shows N - 1 in the info line; for example, 4 grouped calls show 3. A
        // single event hides the line.
        if (eventCount > 1) {
            mInfoText.setText(getContext().getString(R.string.number_of_calls, Integer.valueOf(eventCount - 1)));
            mInfoText.setVisibility(View.VISIBLE);
        } else {
            mInfoText.setVisibility(View.GONE);
        }
        final long timestamp = mListItem.getNewestConversationEvent().getTimestamp();
        // Only the time of day of the newest event is shown.
        String date = DateUtils.formatDateTime(getContext(), timestamp, DateUtils.FORMAT_SHOW_TIME);
        mTime.setText(date);
        int timeColor = mIsOutgoing ? R.color.bubble_outgoing_time : R.color.bubble_incoming_time;
        mTime.setTextColor(ContextCompat.getColor(getContext(), timeColor));

        Uri contactUri = null;
        String displayName = null;

        if (contact != null) {
            // Outgoing bubbles drop the lookup URI because they show no avatar, but they still
            // read the display name.
            contactUri = mIsOutgoing ? null : contact.getLookupUri();
            displayName = contact.getDisplayName();
        }

        String address = null;
        if (mTitle != null) {
            // The sender title appears only at the head of an incoming group inside a crowd. It
            // uses the contact name when known and the originator address otherwise. Every other
            // case hides it, since views are reused.
            if (!mIsOutgoing && isGroupHead) {
                address = mListItem.getNewestConversationEvent().getOriginatorAddress();
                if (mCrowd != null) {
                    mTitle.setText(displayName != null ? displayName : address);
                    mTitle.setVisibility(View.VISIBLE);
                } else {
                    mTitle.setVisibility(View.GONE);
                }
            } else {
                mTitle.setVisibility(View.GONE);
            }
        }

        if (isGroupHead) {
            if (!mIsOutgoing) {
                // Without a lookup URI the badge is tied to the address read above, which stays
                // null when the layout has no title view.
                if (contactUri != null) {
                    mContactBadge.assignContactUri(contactUri);
                } else {
                    mContactBadge.assignContactFromPhone(address, true);
                }
                String ufmi = mListItem.getNewestConversationEvent().getOriginatorAddress();

                // Falls back to the contact's own ufmi when the event has no originator. With
                // neither, no profile image is requested.
                if (ufmi == null) {
                    if (contact != null) {
                        ufmi = contact.getUfmi();
                    }
                }
                if (ufmi != null) {
                    ProfileUtils.loadImage(new Profile(ufmi, displayName), mContactBadge);
                }
                mContactBadge.setVisibility(View.VISIBLE);
                mBubble.setBackgroundResource(R.drawable.bubble_incoming);
            } else {
                mBubble.setBackgroundResource(R.drawable.bubble_outgoing);
            }
        } else {
            // INVISIBLE keeps the avatar's space in the layout, unlike GONE.
            if (mContactBadge != null) {
                mContactBadge.setVisibility(View.INVISIBLE);
            }
            mBubble.setBackgroundResource(R.drawable.bubble_neutral);
        }

        // setBackgroundResource supplies a fresh, untinted drawable, so the normal color is
        // applied again here.
        mBubble.getBackground().setColorFilter(ContextCompat.getColor(getContext(), getBubbleColor()), PorterDuff.Mode.SRC_ATOP);
    }

    protected abstract int getContentLayout();

    /**
     * Base lookups for the time and title views. A layout may lack the title view, which is why
     * bind checks mTitle for null.
     */
    protected void onContentCreated() {
        mTime = (TextView) findViewById(R.id.bubble_time);
        mTitle = (TextView) findViewById(R.id.bubble_title);

    }

    /**
     * Asks for confirmation first. On delete, the item's events are removed on a background thread
     * and the outcome is handled on the main thread. The cancel button only closes the dialog.
     */
    private void askToDeleteEvent(ConversationListItem listItem) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(R.string.conversation_single_item_delete_confirm);
        builder.setPositiveButton(R.string.delete_entry, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                new AsyncTask<Void, Void, Boolean>() {

                    // Captured when the task is created, so the DAO call and toast use this
                    // context even if the view is rebound meanwhile.
                    private final Context mContext = BubbleView.this.getContext();

                    @Override
                    protected Boolean doInBackground(final Void... params) {
                        // Only these two exceptions are caught and turned into a failure flag; any
                        // other exception from the DAO escapes doInBackground.
                        boolean isFailed;
                        try {
                            final ConversationEventDAO dao = new ConversationEventDAO();
                            dao.deleteEvents(mContext.getApplicationContext(), listItem.getEvents());
                            isFailed = false;
                        } catch (RemoteException | OperationApplicationException e) {
                            OLog.e(TAG, "Error deleting bubble.", e);
                            isFailed = true;
                        }
                        return isFailed;
                    }

                    @Override
                    protected void onPostExecute(final Boolean isFailed) {
                        super.onPostExecute(isFailed);
                        if (isFailed) {
                            Toast.makeText(mContext, R.string.item_delete_failed, Toast.LENGTH_SHORT).show();
                        }
                        // Runs after failure as well as success, so the hook cannot assume the
                        // events are gone.
                        BubbleView.this.onBubbleDeleted();
                    }
                }.execute();
            }
        });
        builder.setNegativeButton(R.string.cancel_label, null);
        builder.show();
    }

    /**
     * No-op hook for subclasses, invoked on the main thread after each delete attempt.
     */
    protected void onBubbleDeleted() {
    }
}
