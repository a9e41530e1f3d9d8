/*
 * Binds a Section to a list header row by putting the section's name into the row's header text
 * view.
 */
package com.motorola.ptt.entry.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.motorola.ptt.R;
import com.motorola.ptt.entry.Section;

/**
 * A list item used for the header
 */

public final class SectionViewHolder extends NamedItemViewHolder<Section> {

    private final TextView mTitle;

    public SectionViewHolder(@NonNull View itemView, @NonNull ViewGroup parent) {
        super(itemView, parent);
        mTitle = itemView.findViewById(R.id.header_text);
    }

    @Override
    public void bind(Section section) {
        mTitle.setText(section.getName());
    }
}
