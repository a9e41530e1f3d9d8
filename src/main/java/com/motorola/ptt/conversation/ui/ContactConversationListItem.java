/*
 * Conversation list item that also carries a contact VCard, which stays null until setVCardContact
 * is called; the constructor is package-private, so only code in this package can create these
 * items.
 */
package com.motorola.ptt.conversation.ui;

import com.motorola.ptt.conversation.ConversationEvent;

import ezvcard.VCard;

import java.util.List;

public final class ContactConversationListItem extends ConversationListItem {

    private VCard mVCardContact;
    ContactConversationListItem(AdapterEventType eventType,
            List<ConversationEvent> eventList,
            boolean showAll) {
        super(eventType, eventList, showAll);
    }

    public VCard getVCardContact() {
        return mVCardContact;
    }

    public void setVCardContact(VCard vCardContact) {
        this.mVCardContact = vCardContact;
    }
}
