/*
 * Binds an AddToCrowdEntry to a row with a title, a subtitle and a non-clickable group badge.
 * Addable rows are enabled with the subtitle hidden. Other rows are disabled and show one reason,
 * chosen in order: not owner, already added, otherwise full.
 */
package com.motorola.ptt.crowd.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.motorola.ptt.R;
import com.motorola.ptt.entry.ui.NamedItemViewHolder;
import com.motorola.ptt.ui.PttContactBadge;
import com.motorola.ptt.util.ViewUtils;

public class AddToCrowdViewHolder extends NamedItemViewHolder<AddToCrowdEntry> {
    private final TextView mTitle;
    private final TextView mSubtitle;
    private final PttContactBadge mPhoto;

    public AddToCrowdViewHolder(View itemView, ViewGroup parent) {
        super(itemView, parent);

        mTitle = (TextView) itemView.findViewById(R.id.title);
        mSubtitle = (TextView) itemView.findViewById(R.id.subtitle);
        mPhoto = (PttContactBadge) itemView.findViewById(R.id.photo);
        mPhoto.setClickable(false);
    }

    @Override
    public void bind(AddToCrowdEntry entry) {
        mTitle.setText(entry.getName());
        mPhoto.setImageResource(R.drawable.ic_menu_group_call);

        // The reasons are checked in the same order as canAdd's terms. The final branch is reached
        // only by an owned crowd that doesn't hold the contact, so its limit must be reached.
        if (entry.canAdd()) {
            setEnabled(true);
            mSubtitle.setVisibility(View.GONE);
        } else {
            if (!entry.isOwner()) {
                mSubtitle.setText(R.string.add_to_crowd_not_owner);
            } else if (entry.isAlreadyMember()) {
                mSubtitle.setText(R.string.add_to_crowd_already_added);
            } else {
                mSubtitle.setText(R.string.add_to_crowd_full);
            }

            setEnabled(false);
            mSubtitle.setVisibility(View.VISIBLE);
        }
    }

    /**
     * View.setEnabled doesn't cascade to children, so the row, both texts and the badge are each
     * set so they all render in the same state.
     */
    private void setEnabled(boolean enabled) {
        itemView.setEnabled(enabled);
        mTitle.setEnabled(enabled);
        mSubtitle.setEnabled(enabled);
        ViewUtils.setViewEnabled(enabled, mPhoto);
    }
}
