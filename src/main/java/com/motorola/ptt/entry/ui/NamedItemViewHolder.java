/*
 * Base holder that binds one kind of NamedListItem to a row view, with each subclass supplying
 * bind for its item type.
 */
package com.motorola.ptt.entry.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.motorola.ptt.entry.NamedListItem;

/**
 * Base view holder for named list items
 */

public abstract class NamedItemViewHolder<T extends NamedListItem> extends RecyclerView.ViewHolder {

    public NamedItemViewHolder(@NonNull View itemView, @NonNull ViewGroup parent) {
        super(itemView);

        // Rows placed in a ListView get a transparent background.
        if (parent instanceof ListView) {
            itemView.setBackgroundResource(android.R.color.transparent);
        }
    }

    public abstract void bind(T obj);
}
