/*
 * Shows the crowd-created control row. When this client's dispatch ID equals the crowd owner's
 * address it uses the owner wording with no arguments. Otherwise it names the owner by the passed
 * contact's display name, or by the owner address if the contact is null.
 */
package com.motorola.ptt.conversation.event.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.R;
import com.motorola.ptt.conversation.ui.ConversationAdapterData;
import com.motorola.ptt.conversation.ui.ConversationListItem;
import com.motorola.ptt.recorder.RecordingInfo;
import com.motorola.ptt.util.contactLoad.Contact;

public final class CrowdCallJoinedControlView extends ControlView {

    public CrowdCallJoinedControlView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CrowdCallJoinedControlView(Context context) {
        super(context);
    }

    public CrowdCallJoinedControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void bind(ConversationAdapterData adapterData, ConversationListItem item,
            Contact contact, RecordingInfo recordingInfo) {
        // The base bind sets the timestamp, and this method only chooses the message.
        super.bind(adapterData, item, contact, recordingInfo);

        final String clientId = MainApp.getInstance().getIpDispatch().getDispatchId();
        final String owner = adapterData.getCrowd().getOwnerAddress();

        if (clientId.equals(owner)) {
            setText(R.string.conversation_crowd_created_owner);
        } else {
            final String name;
            // The contact argument is the only name source here; a null contact falls back to the
            // address so the format argument is never left unset.
            if (contact != null) {
                name = contact.getDisplayName();
            } else {
                name = owner;
            }

            setText(R.string.conversation_crowd_created, name);
        }
    }
}
