/*
 * Base for conversation row views: a RelativeLayout typed by its list item, whose subclasses fill
 * themselves in bind and may save state through an overridable hook.
 */
package com.motorola.ptt.conversation.event.ui;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.motorola.ptt.conversation.ui.ConversationAdapterData;
import com.motorola.ptt.conversation.ui.ConversationListItem;
import com.motorola.ptt.recorder.RecordingInfo;
import com.motorola.ptt.util.contactLoad.Contact;

public abstract class EventView<T extends ConversationListItem> extends RelativeLayout {

    public EventView(Context context) {
        super(context);
    }

    public EventView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EventView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Receives the adapter data, the row's item, a contact and recording info; the subclasses here
     * treat both the contact and the recording info as possibly null.
     */
    public abstract void bind(ConversationAdapterData adapterData, T item,
            Contact contact, RecordingInfo recordingInfo);

    /**
     * Hook for subclasses to save their state; does nothing by default.
     */
    public void onSaveInstanceState(Bundle instanceState) {
    }

}
