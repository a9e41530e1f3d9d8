/*
 * Adapter for the recent-conversations list that reuses the shared named-item view holders, makes
 * every non-section row long-clickable, and can report the address of the first conversation row.
 */
package com.motorola.ptt.recents.ui;

import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.motorola.ptt.entry.Entry;
import com.motorola.ptt.entry.EntrySelectedListener;
import com.motorola.ptt.entry.NamedItemAdapter;
import com.motorola.ptt.entry.NamedListItem;
import com.motorola.ptt.entry.ui.NamedItemViewHolder;

final class ConversationListAdapter extends NamedItemAdapter<NamedListItem> {

    ConversationListAdapter(@NonNull final EntrySelectedListener entrySelectedListener) {
        super(entrySelectedListener);
    }

    @Override
    public NamedItemViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        final NamedItemViewHolder holder = super.onCreateViewHolder(parent, viewType);
        if (viewType != NamedListItem.LIST_SECTION) {
            holder.itemView.setLongClickable(true);
        }
        return holder;
    }

    /*package*/ String findFirstConversation() {
        // Scans in adapter order, skipping section headers and null items, and returns null when
        // the list holds no conversation. Every non-section item is cast to Entry, so any other
        // item type placed here would fail the cast.
        String address = null;
        for (int i = 0; i < getItemCount(); ++i) {
            final NamedListItem item = getItem(i);
            if (item != null && item.getItemType() != NamedListItem.LIST_SECTION) {
                final Entry entry = (Entry) item;
                address = entry.getAddress();
                break;
            }
        }
        return address;
    }
}
