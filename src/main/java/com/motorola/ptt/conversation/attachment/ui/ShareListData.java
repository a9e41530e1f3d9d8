/*
 * Holds the recent and other share entries and flattens them into one list of section headers
 * followed by entries. createList rebuilds that list from scratch each time. With a phrase, it
 * keeps only entries whose normalized name or raw address contains the phrase. The constructor
 * builds the unfiltered list once, and the found count covers entries only, never headers.
 */
package com.motorola.ptt.conversation.attachment.ui;

import android.content.Context;

import com.motorola.ptt.R;
import com.motorola.ptt.entry.Entry;
import com.motorola.ptt.entry.NamedListItem;
import com.motorola.ptt.entry.Section;
import com.motorola.ptt.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

final class ShareListData {

    private final List<Entry> mRecents;
    private final List<Entry> mOthers;
    private ArrayList<NamedListItem> mFilteredList;
    private int mFoundItemsCount = 0;

    ShareListData(Context context, List<Entry> conversations, List<Entry> others) {
        mRecents = conversations;
        mOthers = others;
        mFilteredList = new ArrayList<>();
        createList(context, null);
    }

    void createList(Context context, String phrase) {
        // This one flag controls the headers of both sections: when no recent entry is shown,
        // neither the recents header nor the others header is added, so the others appear as a
        // bare list.
        boolean shouldAddRecents = !mRecents.isEmpty();

        mFilteredList = new ArrayList<>();
        mFoundItemsCount = 0;

        if (phrase != null) {
            List<Entry> filteredList = filterList(mRecents, phrase);
            // With a phrase, the flag follows the filtered recents. For example, recents {Ann,
            // Bob} filtered by "ann" keeps one entry, so both headers are added.
            shouldAddRecents = !filteredList.isEmpty();
            mountList(context, shouldAddRecents, filteredList, R.string.share_recents);
        } else {
            mountList(context, shouldAddRecents, mRecents, R.string.share_recents);
        }

        if (!mOthers.isEmpty()) {
            if (phrase != null) {
                List<Entry> othersFilteredList = filterList(mOthers, phrase);
                if (!othersFilteredList.isEmpty()) {
                    mountList(context, shouldAddRecents, othersFilteredList, R.string.share_others);
                }
            } else {
                mountList(context, shouldAddRecents, mOthers, R.string.share_others);
            }
        }
    }

    private void mountList(Context context, boolean shouldAddRecents, List<Entry> list, int listTitle) {
        if (shouldAddRecents) {
            mFilteredList.add(new Section(context.getString(listTitle)));
        }
        // Only entries are counted, not the Section header, so getFoundItemsCount reports matches
        // alone.
        mFoundItemsCount += list.size();
        mFilteredList.addAll(list);
    }

    private List<Entry> filterList(List<Entry> entries, String phrase) {
        final List<Entry> filteredEntries = new ArrayList<>();
        for (Entry entry : entries) {
            // A null name is treated as an empty string, so such an entry can still match by
            // address. The phrase is expected to be lowercased and normalized already, while the
            // address is compared as it is.
            String name = entry.getName() == null ? "" : entry.getName().toLowerCase();
            final String normalizedName = StringUtils.getNormalizedString(name);
            if (normalizedName.contains(phrase) || entry.getAddress().contains(phrase)) {
                filteredEntries.add(entry);
            }
        }
        return filteredEntries;
    }

    ArrayList<NamedListItem> getFilteredList() {
        return mFilteredList;
    }

    int getFoundItemsCount() {
        return mFoundItemsCount;
    }

    boolean isEmpty() {
        return mFilteredList == null || mFilteredList.isEmpty();
    }
}
