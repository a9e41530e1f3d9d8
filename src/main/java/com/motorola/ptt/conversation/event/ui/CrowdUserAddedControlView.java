/*
 * Shows a member-added control row in three cases keyed on the newest event's originator address.
 * When the originator is this client, the row shows fixed added-you text. Otherwise the owner
 * address is compared with this client to choose owner or general wording, and both name the
 * originator.
 */
package com.motorola.ptt.conversation.event.ui;

import android.content.Context;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.R;
import com.motorola.ptt.conversation.ui.ConversationAdapterData;
import com.motorola.ptt.conversation.ui.ConversationListItem;
import com.motorola.ptt.recorder.RecordingInfo;
import com.motorola.ptt.util.contactLoad.Contact;

public class CrowdUserAddedControlView extends ControlView {

    public CrowdUserAddedControlView(Context context) {
        super(context);
    }

    @Override
    public void bind(ConversationAdapterData adapterData, ConversationListItem item,
            Contact contact, RecordingInfo recordingInfo) {
        super.bind(adapterData, item, contact, recordingInfo);

        final String clientId = MainApp.getInstance().getIpDispatch().getDispatchId();
        final String originator = item.getNewestConversationEvent().getOriginatorAddress();

        // The originator is tested before the owner, so an owner who is also the originator sees
        // the added-you text.
        if (originator.equals(clientId)) {
            setText(R.string.conversation_crowd_added_you);
        } else {
            final String owner = adapterData.getCrowd().getOwnerAddress();

            final String name;
            if (contact != null) {
                name = contact.getDisplayName();
            } else {
                // Falls back to the originator address, not the owner's, when no contact is
                // passed.
                name = originator;
            }

            if (owner.equals(clientId)) {
                setText(R.string.conversation_crowd_owner_added, name);
            } else {
                setText(R.string.conversation_crowd_added, name);
            }
        }
    }

}
