/*
 * Loads the share targets off the main thread. Recent conversations are keyed by address and, when
 * READ_CONTACTS is granted, named and pictured from device contacts. Contacts and crowds are added
 * as others when the self capabilities allow them. Every start forces a new load and every stop
 * cancels it. Cancellation checks between the recent-conversation steps skip the remaining work,
 * and the result becomes a ShareListData with recents first.
 */
package com.motorola.ptt.conversation.attachment.ui;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.motorola.ptt.capabilities.CapabilityManager;
import com.motorola.ptt.conversation.ConversationDAO;
import com.motorola.ptt.conversation.RecentConversation;
import com.motorola.ptt.entry.Entry;
import com.motorola.ptt.entry.GenericEntryLoader;
import com.motorola.ptt.entry.NamedListItem;
import com.motorola.ptt.util.contactLoad.Contact;
import com.motorola.ptt.util.contactLoad.ContactLoadUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

final class ShareListLoader extends GenericEntryLoader<ShareListData> {

    ShareListLoader(Context context) {
        super(context);
    }

    @Override
    protected void registerObservers() {
    }

    @Override
    protected void unregisterObservers() {
    }

    @Override
    protected void onStartLoading() {
        // The observer hooks are empty, so a load runs only when the loader is started.
        forceLoad();
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public ShareListData loadInBackground() {

        final ArrayList<Entry> others = new ArrayList<>();

        final Context context = getContext();
        final boolean hasPermission = (ContextCompat.checkSelfPermission(context,
                Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED);
        final CapabilityManager capabilityManager = CapabilityManager.getInstance(context);
        final boolean isSelfImageCapable = capabilityManager.isSelfImageCapable();
        final boolean isSelfFileCapable = capabilityManager.isSelfFileCapable();
        final boolean isSelfCrowdImageCapable = capabilityManager.isSelfCrowdImageCapable();
        final boolean isSelfCrowdFileCapable = capabilityManager.isSelfCrowdFileCapable();

        // The LinkedHashMap keeps the DAO order. A repeated address replaces the earlier entry's
        // value but keeps the first position, so each address appears once.
        LinkedHashMap<String, Entry> resultRecentConversations = new LinkedHashMap<>();

        if (!isLoadInBackgroundCanceled()) {
            List<RecentConversation> recentConversations = new ConversationDAO().getRecentConversationList(context);
            for (RecentConversation item : recentConversations) {
                String ufmi = item.getAddress();
                // The crowd alias is the initial name. It may be null, in which case it is filled
                // from contacts below.
                resultRecentConversations.put(ufmi, new Entry(item.getCrowdAlias(), ufmi, null));
            }
        }

        if (!isLoadInBackgroundCanceled() && hasPermission) {
            //We need to get the contact name if the ufmi has not been saved yet
            final List<Contact> includeContactList = ContactLoadUtils
                    .loadContacts(context, resultRecentConversations.keySet());

            // The loop checks for cancellation on each pass, so a cancelled load stops matching
            // contacts early.
            for (int index = 0; index < includeContactList.size()
                    && !isLoadInBackgroundCanceled(); index++) {
                final Contact contact = includeContactList.get(index);
                if (contact != null) {
                    // Contacts whose ufmi matches no loaded address are skipped. A match
                    // overwrites the crowd alias with the contact's display name and photo.
                    final Entry entry = resultRecentConversations.get(contact.getUfmi());
                    if (entry != null) {
                        entry.setName(contact.getDisplayName());
                        entry.setPhoto(contact.getPhotoUri());
                    }
                }
            }

            // Entries still without a name get a separate lookup by their own address.
            for (NamedListItem item : resultRecentConversations.values()) {
                Entry entry = (Entry) item;
                if (entry.getName() == null) {
                    final Contact contact = ContactLoadUtils
                            .loadContact(context, entry.getAddress());
                    if (contact != null) {
                        entry.setName(contact.getDisplayName());
                        entry.setPhoto(contact.getPhotoUri());
                    }
                }
            }
        }

        ArrayList<Entry> resultList = new ArrayList<>
                (resultRecentConversations.values());

        // Contacts join the others only with the permission and with image or file capability.
        // Crowds need crowd image or file capability instead.
        if (hasPermission && (isSelfImageCapable || isSelfFileCapable)) {
            others.addAll(loadContacts());
        }

        if (isSelfCrowdImageCapable || isSelfCrowdFileCapable) {
            List<Entry> crowds = loadCrowds();
            if (!crowds.isEmpty()) {
                // Sorting happens only when contacts and crowds are both present, merging them by
                // Entry's natural order. A list from a single source keeps its loaded order.
                boolean needsReordering = !others.isEmpty();
                others.addAll(crowds);
                if(needsReordering) {
                    Collections.sort(others);
                }
            }
        }

        // The ShareListData constructor builds the unfiltered list here, on the loader thread.
        return new ShareListData(context, resultList, others);
    }
}
