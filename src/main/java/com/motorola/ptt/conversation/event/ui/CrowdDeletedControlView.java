/*
 * Shows the crowd-deleted control row. It uses the owner wording when this client's dispatch ID
 * matches the crowd owner's address. Otherwise it names the owner by contact display name or, for
 * a null contact, by address.
 */
package com.motorola.ptt.conversation.event.ui;

import android.content.Context;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.R;
import com.motorola.ptt.conversation.ui.ConversationAdapterData;
import com.motorola.ptt.conversation.ui.ConversationListItem;
import com.motorola.ptt.recorder.RecordingInfo;
import com.motorola.ptt.util.contactLoad.Contact;

public final class CrowdDeletedControlView extends ControlView {

    public CrowdDeletedControlView(Context context) {
        super(context);
    }

    @Override
    public void bind(ConversationAdapterData adapterData, ConversationListItem item,
            Contact contact, RecordingInfo recordingInfo) {
        super.bind(adapterData, item, contact, recordingInfo);

        final String clientId = MainApp.getInstance().getIpDispatch().getDispatchId();
        final String owner = adapterData.getCrowd().getOwnerAddress();

        if (clientId.equals(owner)) {
            setText(R.string.conversation_crowd_deleted_owner);
        } else {
            final String name;
            if (contact != null) {
                name = contact.getDisplayName();
            } else {
                name = owner;
            }

            // The name becomes the single format argument, which ControlView may shorten to fit
            // the row.
            setText(R.string.conversation_crowd_deleted, name);
        }
    }

}
