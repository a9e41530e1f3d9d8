/*
 * Builds the control row for a crowd alias change. This client's dispatch ID is compared with the
 * crowd owner's address: the owner sees owner-worded text with the new alias, and anyone else sees
 * text naming the owner by contact display name, or by raw address when no contact is passed. The
 * alias itself comes from the newest event's control message data.
 */
package com.motorola.ptt.conversation.event.ui;

import android.content.Context;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.R;
import com.motorola.ptt.conversation.ui.ConversationAdapterData;
import com.motorola.ptt.conversation.ui.ConversationListItem;
import com.motorola.ptt.recorder.RecordingInfo;
import com.motorola.ptt.util.contactLoad.Contact;

public class CrowdAliasChangedControlView extends ControlView {

    public CrowdAliasChangedControlView(Context context) {
        super(context);
    }

    @Override
    public void bind(ConversationAdapterData adapterData, ConversationListItem item,
            Contact contact, RecordingInfo recordingInfo) {
        // Sets the timestamp first; only the message is chosen below.
        super.bind(adapterData, item, contact, recordingInfo);

        final String clientId = MainApp.getInstance().getIpDispatch().getDispatchId();
        final String owner = adapterData.getCrowd().getOwnerAddress();
        final String newAlias = item.getNewestConversationEvent().getControlMessageData();

        if (clientId.equals(owner)) {
            setText(R.string.conversation_crowd_owner_changed_alias, newAlias);
        } else {
            final String name;
            if (contact != null) {
                name = contact.getDisplayName();
            } else {
                name = owner;
            }

            setText(R.string.conversation_crowd_changed_alias, name, newAlias);
        }
    }

}
