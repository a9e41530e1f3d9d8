/*
 * Keeps two lists: mEntriesFilter, the full list from the last setData, and the base class's
 * mEntries, the list on screen. filter rebuilds the shown list from the full one, so every query
 * starts from all items and an empty query restores them.
 */
package com.motorola.ptt.entry;

import com.motorola.ptt.util.AddressType;
import com.motorola.ptt.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Recycler view adapter for items listed in entry picker.
 */
public class EntryPickerAdapter extends NamedItemAdapter<Entry> {

    private List<Entry> mEntriesFilter = new ArrayList<Entry>();
    private AddressType mAddressType;

    public EntryPickerAdapter(EntrySelectedListener listener) {
        super(listener, false);
    }

    public void setData(List<Entry> contacts, AddressType addressType) {
        mAddressType = addressType;

        // The full copy is refilled before the base adapter takes the list; a null list leaves it
        // empty.
        mEntriesFilter.clear();

        if (contacts != null) {
            mEntriesFilter.addAll(contacts);
        }

        super.setData(contacts);
    }

    @Override
    public void clear() {
        if (mEntries != null) {
            mEntriesFilter.clear();
        }

        super.clear();
    }

    public void filter(String filterText) {
        if (mEntries == null)
            return;

        mEntries.clear();

        if (filterText.isEmpty()) {
            mEntries.addAll(mEntriesFilter);
        } else {
            // The query is lowercased, trimmed and normalized once. Each name gets the same
            // lowercasing and normalization, while addresses are matched against the query as they
            // are. Crowd lists match names only.
            String nsplit = StringUtils.getNormalizedString(filterText.toLowerCase().trim());

            switch(mAddressType) {
                case Private:
                case TalkGroup:
                    for (Entry item : mEntriesFilter) {
                        if (StringUtils.getNormalizedString(item.getName().toLowerCase()).contains(nsplit)
                                || item.getAddress().contains(nsplit)) {
                            mEntries.add(item);
                        }
                    }

                    break;
                case Crowd:
                    for (Entry item : mEntriesFilter) {
                        if (StringUtils.getNormalizedString(item.getName().toLowerCase()).contains(nsplit)) {
                            mEntries.add(item);
                        }
                    }
                    break;
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Tests the filtered list that is on screen.
     */
    boolean entryIsEmpty() {
        return mEntries.isEmpty();
    }
}
