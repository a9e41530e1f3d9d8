/*
 * Picker adapter for the add-to-crowd list. It passes loaded entries to the base adapter tagged as
 * crowd addresses and inflates entry_list_item rows, which AddToCrowdViewHolder binds.
 */
package com.motorola.ptt.crowd.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.motorola.ptt.R;
import com.motorola.ptt.entry.Entry;
import com.motorola.ptt.entry.EntryPickerAdapter;
import com.motorola.ptt.entry.EntrySelectedListener;
import com.motorola.ptt.entry.ui.NamedItemViewHolder;
import com.motorola.ptt.util.AddressType;

import java.util.List;

class AddToCrowdAdapter extends EntryPickerAdapter {
    public AddToCrowdAdapter(EntrySelectedListener listener) {
        super(listener);
    }

    @Override
    public void setData(List<Entry> entries) {
        // Fixes the address type to Crowd, so callers pass only the list.
        super.setData(entries, AddressType.Crowd);
    }

    @Override
    public NamedItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.entry_list_item, parent, false);
        return new AddToCrowdViewHolder(itemView, parent);
    }
}
