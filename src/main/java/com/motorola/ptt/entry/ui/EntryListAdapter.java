/*
 * Feeds a ListView with a mix of entries, section headers and recent entries, keeping an
 * unfiltered copy alongside the visible list. setItems replaces both lists and reapplies the last
 * filter phrase. filter rebuilds the visible list from the copy, drops sections left without rows
 * and counts the remaining sections. getView chooses a row layout and view holder from each item's
 * type, reusing the holder stored in the row's tag. clear, setItems and removeItem change the
 * lists while holding mLock.
 */
package com.motorola.ptt.entry.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import androidx.annotation.NonNull;

import com.motorola.ptt.R;
import com.motorola.ptt.entry.Entry;
import com.motorola.ptt.entry.NamedListItem;
import com.motorola.ptt.entry.RecentEntry;
import com.motorola.ptt.entry.Section;
import com.motorola.ptt.util.AddressType;
import com.motorola.ptt.util.PttUtils;
import com.motorola.ptt.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Base adapter for lists of entries and sections.
 * Item types: 0 = entry, 1 = section, 2 = recent entry.
 */
public class EntryListAdapter extends BaseAdapter {
    private final Object mLock = new Object();
    /**
     * The visible list; every position passed to this adapter indexes this list.
     */
    private List<NamedListItem> mItems;
    /**
     * The unfiltered copy that each filter call starts from.
     */
    private List<NamedListItem> mCompleteListItems;
    @NonNull
    protected final Context mContext;
    private final LayoutInflater mLayoutInflater;
    private final boolean mCanEditContacts;
    /**
     * The last filter phrase; setItems reapplies it when it is not empty.
     */
    private String mFilter;
    /**
     * The number of section headers left after the last filter; only filter updates it.
     */
    private int mSectionCount;

    public EntryListAdapter(@NonNull Context context) {
        this(context, true);
    }

    public EntryListAdapter(@NonNull Context context, boolean canEditContacts) {
        // The application context is kept so the adapter does not hold on to an activity, while
        // the inflater uses the passed context and so its theme.
        mContext = context.getApplicationContext();
        mLayoutInflater = LayoutInflater.from(context);
        mItems = new ArrayList<>();
        mCompleteListItems = new ArrayList<>();
        mCanEditContacts = canEditContacts;
    }

    public void clear() {
        synchronized (mLock) {
            mItems.clear();
            mCompleteListItems.clear();
        }
        notifyDataSetChanged();
    }

    public void setItems(@NonNull List<? extends NamedListItem> items) {
        synchronized (mLock) {
            // Both lists are fresh copies, so later changes to the caller's list do not reach the
            // adapter.
            mItems = new ArrayList<>(items.size());
            mItems.addAll(items);

            mCompleteListItems = new ArrayList<>(items.size());
            mCompleteListItems.addAll(mItems);

            if (!TextUtils.isEmpty(mFilter)) {
                // filter runs inside the lock and notifies on its own, so observers are notified
                // twice here.
                filter(mFilter);
            }
        }
        notifyDataSetChanged();
    }

    public void removeItem(int position) {
        synchronized (mLock) {
            // The row is removed only from the visible list, so a later filter call rebuilds from
            // the complete copy and brings it back.
            mItems.remove(position);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // View types are the item types 0 to 2, which fits the count of 3 below.
        return getItem(position).getItemType();
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public long getItemId(int position) {
        // The id is the item type, so all rows of the same type share an id.
        return mItems.get(position).getItemType();
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // Section headers cannot be clicked or selected; entries and recent entries can.
        return getItemViewType(position) != NamedListItem.LIST_SECTION;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    protected int getSearchItemsCount() {
        // Visible rows minus the remaining headers; for example, 10 rows with 3 sections gives 7.
        return getCount() - mSectionCount;
    }

    @NonNull
    @Override
    public NamedListItem getItem(int position) {
        return mItems.get(position);
    }

    @SuppressLint("InflateParams")
    @SuppressWarnings("ConstantConditions")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        switch (getItemViewType(position)) {
            case NamedListItem.LIST_SECTION:
                view = getSectionView(position, convertView, parent);
                break;
            case NamedListItem.LIST_RECENT:
                view = getRecentView(position, convertView, parent);
                break;
            case NamedListItem.LIST_ITEM:
                view = getLastCallerView(position, convertView, parent);
                break;
            default:
                // An unknown type returns convertView as it is, which may be null.
                view = convertView;
        }
        return view;
    }

    @NonNull
    private View getRecentView(int position, View convertView, ViewGroup parent) {
        View rowView;
        RecentViewHolder holder;
        if (convertView == null) {
            rowView = mLayoutInflater.inflate(R.layout.entry_list_item, parent, false);
            holder = new RecentViewHolder(rowView, parent, mCanEditContacts);
            rowView.setTag(holder);
            // Recent rows are made non-clickable once, when they are first inflated; recycled rows
            // keep that setting.
            rowView.setClickable(false);
        } else {
            rowView = convertView;
            holder = (RecentViewHolder) rowView.getTag();
        }
        RecentEntry entry = (RecentEntry) getItem(position);
        if (entry != null) {
            holder.bind(entry);
        }
        return rowView;
    }

    @NonNull
    private View getLastCallerView(int position, View convertView, ViewGroup parent) {
        View rowView;
        ItemViewHolder holder;
        if (convertView == null) {
            rowView = mLayoutInflater.inflate(R.layout.entry_list_item, parent, false);
            holder = new ItemViewHolder(rowView, parent, mCanEditContacts);
            rowView.setTag(holder);
        } else {
            rowView = convertView;
            holder = (ItemViewHolder) rowView.getTag();
        }
        holder.bind((Entry) getItem(position));
        return rowView;
    }

    @NonNull
    private View getSectionView(int position, View convertView, ViewGroup parent) {
        View rowView;
        SectionViewHolder holder;
        if (convertView == null) {
            rowView = mLayoutInflater.inflate(R.layout.section_list_item, parent, false);
            holder = new SectionViewHolder(rowView, parent);
            rowView.setTag(holder);
        } else {
            rowView = convertView;
            holder = (SectionViewHolder) rowView.getTag();
        }
        holder.bind((Section) getItem(position));
        return rowView;
    }

    public void filter(String filterPhrase) {
        mFilter = filterPhrase;
        // The visible list is rebuilt in place. With a non-empty phrase, sections are always kept
        // at first, LIST_ITEM entries are kept only on a match, and recent entries are dropped.
        mItems.clear();
        if (filterPhrase.isEmpty()) {
            mItems.addAll(mCompleteListItems);
        } else {
            // The phrase is lowercased, trimmed and normalized. Names go through the same
            // lowercasing and normalizing, but addresses are compared as they are against the
            // prepared phrase.
            String filter = filterPhrase.toLowerCase()
                    .trim();
            filter = StringUtils.getNormalizedString(filter);

            for (NamedListItem item : mCompleteListItems) {
                switch (item.getItemType()) {
                    case NamedListItem.LIST_SECTION:
                        mItems.add(item);
                        break;
                    case NamedListItem.LIST_ITEM:
                        Entry entry = (Entry) item;
                        String address = entry.getAddress();
                        String dispName = entry.getName();
                        dispName = dispName.toLowerCase();
                        dispName = StringUtils.getNormalizedString(dispName);
                        AddressType type = PttUtils.getAddressType(entry.getAddress());
                        // Crowds are matched by name only
                        if (type == AddressType.Crowd) {
                            if (dispName.contains(filter)) {
                                mItems.add(item);
                            }
                        } else {
                            if (dispName.contains(filter) || address.contains(filter)) {
                                mItems.add(item);
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        // Drop sections that have no items left after filtering
        mSectionCount = 0;
        for (int index = 0; index < getCount(); index++) {
            if (getItemViewType(index) == NamedListItem.LIST_SECTION) {
                mSectionCount++;
                int nextIndex = index + 1;
                if (nextIndex == getCount() || getItemViewType(nextIndex) == NamedListItem.LIST_SECTION) {
                    mItems.remove(index);
                    mSectionCount--;
                    index--;
                }
            }
        }
        notifyDataSetChanged();
    }

    public int getItemCount() {
        return mItems == null ? 0 : mItems.size();
    }

    @NonNull
    public List<NamedListItem> getRangeItem(int start, int end) {
        int size = mItems.size();
        if (start > size) {
            return Collections.emptyList();
        }
        if (end > size) {
            return mItems.subList(start, size);
        }

        return mItems.subList(start, end);
    }
}
