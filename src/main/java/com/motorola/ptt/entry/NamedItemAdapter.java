/*
 * Feeds a RecyclerView from a list of NamedListItem rows, choosing the layout and holder from each
 * row's item type and sending clicks and focus changes of non-section rows to an
 * EntrySelectedListener. The list is handed over by setData and then changed in place. A removal
 * notified on the adapter is carried out by the adapter's own observer, which keeps the removed
 * row so undoRemovedItem can put it back. A focus request queued with setFocusedPosition is
 * applied the next time that row is bound.
 */
package com.motorola.ptt.entry;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.motorola.ptt.R;
import com.motorola.ptt.entry.ui.ItemViewHolder;
import com.motorola.ptt.entry.ui.NamedItemViewHolder;
import com.motorola.ptt.entry.ui.RecentViewHolder;
import com.motorola.ptt.entry.ui.SectionViewHolder;

import java.util.List;

import static com.motorola.ptt.entry.NamedListItem.*;

public class NamedItemAdapter<T extends NamedListItem> extends RecyclerView.Adapter<NamedItemViewHolder> {
    protected final EntrySelectedListener mEntrySelectedListener;
    private final boolean mContactsClickable;
    protected List<T> mEntries;
    /**
     * -1 means no focus request is pending.
     */
    private int mFocusedPosition = -1;
    private int mRemovedItemPosition = -1;
    private T mRemovedItem;

    public NamedItemAdapter(EntrySelectedListener entrySelectedListener, boolean contactsClickable) {
        mEntrySelectedListener = entrySelectedListener;
        mContactsClickable = contactsClickable;

        // Keep the removed item and its position so undoRemovedItem() can restore it
        registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                // This observer, not the caller, takes the row out of mEntries, so callers notify
                // a removal without removing the row themselves. Only the row at positionStart is
                // removed, whatever itemCount is, and each removal replaces the previous undo
                // record.
                mRemovedItemPosition = positionStart;
                mRemovedItem = mEntries.remove(positionStart);

                notifyDataSetChanged();
            }
        });
    }

    public NamedItemAdapter(EntrySelectedListener entrySelectedListener) {
        this(entrySelectedListener, true);
    }

    @Override
    public int getItemViewType(int position) {
        // The item type is also the view type, so every row gets the holder for LIST_ITEM,
        // LIST_SECTION or LIST_RECENT.
        return mEntries.get(position).getItemType();
    }

    @Override
    public NamedItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        NamedItemViewHolder viewHolder = null;
        View view;
        switch (viewType) {
            case LIST_ITEM: {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.entry_list_item, parent, false);
                view.setFocusable(true);
                viewHolder = new ItemViewHolder(view, parent, mContactsClickable);
                break;
            }
            case LIST_SECTION: {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.section_list_item, parent, false);
                // Headers are not focusable, so key navigation moves between entry rows only.
                view.setFocusable(false);
                viewHolder = new SectionViewHolder(view, parent);
                break;
            }
            case LIST_RECENT: {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.entry_list_item, parent, false);
                view.setFocusable(true);
                viewHolder = new RecentViewHolder(view, parent, mContactsClickable);
                break;
            }
            default: {
                viewHolder = null;
                break;
            }
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(NamedItemViewHolder holder, int position) {
        final NamedListItem item = mEntries.get(position);
        holder.bind(item);

        // The request is applied once and then cleared, so binding that position again later
        // doesn't take focus again.
        if (mFocusedPosition == position) {
            holder.itemView.requestFocus();
            mFocusedPosition = -1;
        }

        // The listeners below cast the row to Entry, so headers must return before they are set.
        if (item.getItemType() == LIST_SECTION) {
            return;
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mEntrySelectedListener.onEntryClicked((Entry) item);
            }
        });

        holder.itemView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Gaining focus reports this entry and losing it reports null.
                mEntrySelectedListener.onEntrySelected(hasFocus ? (Entry) item : null);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mEntries == null ? 0 : mEntries.size();
    }

    public int getItemPositionForAddress(String address) {
        // Linear scan that skips headers and returns -1 when no entry has this address.
        for (int x = 0; x < mEntries.size(); x++) {
            final NamedListItem entry = (mEntries.get(x));
            if (entry.getItemType() != LIST_SECTION && ((Entry) entry).getAddress().equals(address)) {
                return x;
            }
        }

        return -1;
    }

    public void setFocusedPosition(int position) {
        mFocusedPosition = position;
    }

    public void clear() {
        if (mEntries != null) {
            // mEntries is the caller's own list object, so this also empties the list that was
            // passed to setData.
            mEntries.clear();
            clearUndo();

            notifyDataSetChanged();
        }
    }

    public void setData(List<T> entries) {
        // The list is kept by reference, so removal, undo and clear all change the caller's list.
        mEntries = entries;
        clearUndo();

        notifyDataSetChanged();
    }

    public boolean isEmpty() {
        // A list that was never set (null) does not count as empty; only a loaded list with no
        // rows does.
        return mEntries != null && mEntries.isEmpty();
    }

    public NamedListItem getItem(int position) {
        return mEntries != null && position < mEntries.size() ? mEntries.get(position) : null;
    }

    public void undoRemovedItem() {
        if (mRemovedItem != null && mRemovedItemPosition != -1) {
            // The row goes back at its old index. notifyItemInserted does not reach
            // onItemRangeRemoved, so the insert causes no new removal.
            mEntries.add(mRemovedItemPosition, mRemovedItem);

            notifyItemInserted(mRemovedItemPosition);
            clearUndo();
        }
    }

    public void clearUndo() {
        mRemovedItemPosition = -1;
        mRemovedItem = null;
    }

    public List<T> getRangeItem(int fromPosition, int toPosition) {
        // Once toPosition reaches the end, the whole list is returned rather than the rows from
        // fromPosition. With 10 rows, (0, 5) gives rows 0 to 4, while (5, 10) gives all 10.
        // Otherwise the result is a subList view backed by mEntries.
        if (toPosition >= mEntries.size()) {
            return mEntries;
        }

        return mEntries.subList(fromPosition, toPosition);
    }
}
