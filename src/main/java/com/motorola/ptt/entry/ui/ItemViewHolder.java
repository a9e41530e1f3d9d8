/*
 * Binds an Entry to a row's title, subtitle, new-contact badge and photo. The photo's clickable
 * flag, set once in the constructor, decides in bind whether the badge is linked to the contact.
 * The rest of bind depends on whether the entry has a display name and whether its address is a
 * crowd address.
 */
package com.motorola.ptt.entry.ui;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.motorola.ptt.R;
import com.motorola.ptt.entry.ContactEntry;
import com.motorola.ptt.entry.Entry;
import com.motorola.ptt.model.profile.Profile;
import com.motorola.ptt.profile.ProfileUtils;
import com.motorola.ptt.ui.PttContactBadge;
import com.motorola.ptt.util.PttUtils;

/**
 * A list item showing an entry's name, address and photo
 */
public final class ItemViewHolder extends NamedItemViewHolder<Entry> {

    private final TextView mTitle;
    private final TextView mSubtitle;
    private final TextView mNewBadge;
    private final PttContactBadge mPhoto;

    public ItemViewHolder(@NonNull View itemView, @NonNull ViewGroup parent, boolean clickable) {
        super(itemView, parent);

        mTitle = itemView.findViewById(R.id.title);
        mSubtitle = itemView.findViewById(R.id.subtitle);
        mNewBadge = itemView.findViewById(R.id.new_contact_badge);
        mPhoto = itemView.findViewById(R.id.photo);
        // bind reads this flag back through isClickable rather than keeping a separate field.
        mPhoto.setClickable(clickable);
    }

    @Override
    public void bind(Entry item) {
        String address = item.getAddress();
        boolean isCrowd = PttUtils.isValidCrowdAddress(address);

        if (mPhoto.isClickable()) {
            mPhoto.assignContact(item.getLookupUri(), item.getAddress());
        }

        int defaultImageId = isCrowd ? R.drawable.ic_menu_group_call
                : R.drawable.ic_contact_picture_holo_light;

        // Only a ContactEntry carries the new flag, so bind leaves the badge alone for other
        // entries.
        if (item instanceof ContactEntry) {
            ContactEntry entry = (ContactEntry) item;
            mNewBadge.setVisibility(entry.isNew() ? View.VISIBLE : View.GONE);
        }

        String displayName = item.getName();
        // An unnamed entry shows its address as the title and loads a profile image from the
        // address alone.
        if (TextUtils.isEmpty(displayName)) {
            mTitle.setText(address);
            mSubtitle.setVisibility(View.GONE);
            Profile profile = new Profile(address);
            ProfileUtils.loadImage(profile, mPhoto);
        } else {
            mTitle.setText(displayName);
            // A named crowd entry shows no subtitle and uses the group-call drawable in place of a
            // profile image. A named non-crowd entry shows its address as the subtitle and loads
            // its profile image with the name.
            if (!isCrowd) {
                mSubtitle.setText(address);
                mSubtitle.setVisibility(View.VISIBLE);
                Profile profile = new Profile(address, displayName);
                ProfileUtils.loadImage(profile, mPhoto);
            } else {
                mSubtitle.setVisibility(View.GONE);
                mPhoto.setImageResource(defaultImageId);
            }
        }
    }
}
