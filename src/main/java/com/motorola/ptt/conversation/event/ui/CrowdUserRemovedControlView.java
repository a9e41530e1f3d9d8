/*
 * Shows a member-removed control row. An originator matching this client's dispatch ID gets
 * removed-you text. Otherwise the originator is named by contact or address, with owner wording
 * when the crowd owner is this client and general wording otherwise.
 */
package com.motorola.ptt.conversation.event.ui;

import android.content.Context;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.R;
import com.motorola.ptt.conversation.ui.ConversationAdapterData;
import com.motorola.ptt.conversation.ui.ConversationListItem;
import com.motorola.ptt.recorder.RecordingInfo;
import com.motorola.ptt.util.contactLoad.Contact;

public class CrowdUserRemovedControlView extends ControlView {

    public CrowdUserRemovedControlView(Context context) {
        super(context);
    }

    @Override
    public void bind(ConversationAdapterData adapterData, ConversationListItem item,
            Contact contact, RecordingInfo recordingInfo) {
        super.bind(adapterData, item, contact, recordingInfo);

        final String clientId = MainApp.getInstance().getIpDispatch().getDispatchId();
        final String originator = item.getNewestConversationEvent().getOriginatorAddress();

        // equals is called on the event's originator address, so the event must carry one; the
        // owner is read only when this check fails.
        if (originator.equals(clientId)) {
            setText(R.string.conversation_crowd_removed_you);
        } else {
            final String owner = adapterData.getCrowd().getOwnerAddress();

            final String name;
            if (contact != null) {
                name = contact.getDisplayName();
            } else {
                name = originator;
            }

            if (owner.equals(clientId)) {
                setText(R.string.conversation_crowd_owner_removed, name);
            } else {
                setText(R.string.conversation_crowd_removed, name);
            }
        }
    }

}
