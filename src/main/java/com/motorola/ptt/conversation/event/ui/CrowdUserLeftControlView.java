/*
 * Shows the control row for a member leaving a crowd, choosing between self text and a named
 * message from the newest event's originator address.
 */
package com.motorola.ptt.conversation.event.ui;

import android.content.Context;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.R;
import com.motorola.ptt.conversation.ui.ConversationAdapterData;
import com.motorola.ptt.conversation.ui.ConversationListItem;
import com.motorola.ptt.recorder.RecordingInfo;
import com.motorola.ptt.util.contactLoad.Contact;

public class CrowdUserLeftControlView extends ControlView {

    public CrowdUserLeftControlView(Context context) {
        super(context);
    }

    @Override
    public void bind(ConversationAdapterData adapterData, ConversationListItem item,
            Contact contact, RecordingInfo recordingInfo) {
        // Sets the timestamp from the newest event before the message is chosen.
        super.bind(adapterData, item, contact, recordingInfo);

        final String clientId = MainApp.getInstance().getIpDispatch().getDispatchId();
        final String originator = item.getNewestConversationEvent().getOriginatorAddress();

        // The self-removed text is used when the originator is this client. Otherwise the
        // originator's contact name or address is shown.
        if (clientId.equals(originator)) {
            setText(R.string.conversation_crowd_removed_self);
        } else {
            final String name;
            if (contact != null) {
                name = contact.getDisplayName();
            } else {
                name = originator;
            }

            // Shares conversation_crowd_removed with the non-owner case of the removed-user row,
            // so editing that string changes both rows.
            setText(R.string.conversation_crowd_removed, name);
        }
    }

}
