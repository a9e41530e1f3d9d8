/*
 * Binds a RecentEntry to a row that shows a name, the last event description, a date label and a
 * photo. The name is bold while the conversation has new events. The date label depends on whether
 * the timestamp falls today, yesterday or earlier.
 */
package com.motorola.ptt.entry.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.motorola.ptt.R;
import com.motorola.ptt.conversation.ConversationEventUtils;
import com.motorola.ptt.conversation.RecentConversation;
import com.motorola.ptt.entry.RecentEntry;
import com.motorola.ptt.model.profile.Profile;
import com.motorola.ptt.profile.ProfileUtils;
import com.motorola.ptt.ui.PttContactBadge;
import com.motorola.ptt.util.DateUtils;

/**
 * A view that contains the date and content ViewGroups
 */
public final class RecentViewHolder extends NamedItemViewHolder<RecentEntry> {

    private final TextView mName;
    private final TextView mAddress;
    private final TextView mDate;
    private final PttContactBadge mPhoto;
    private final View mItemView;

    public RecentViewHolder(@NonNull View itemView, @NonNull ViewGroup parent, boolean clickable) {
        super(itemView, parent);
        mItemView = itemView;
        mName = itemView.findViewById(R.id.title);
        mAddress = itemView.findViewById(R.id.subtitle);
        mDate = itemView.findViewById(R.id.date);
        mPhoto = itemView.findViewById(R.id.photo);
        mPhoto.setDontPressWithParent(true);
        mPhoto.setClickable(clickable);

        // Made visible once here, and bind never hides it.
        mDate.setVisibility(View.VISIBLE);
    }

    @Override
    public void bind(RecentEntry item) {
        Context context = mItemView.getContext();
        RecentConversation recentConversation = item.getRecentConversation();

        if (mPhoto.isClickable()) {
            mPhoto.assignContact(item.getLookupUri(), item.getAddress());
        }

        // The profile image is loaded only when the conversation has no crowd owner. Otherwise the
        // photo is cleared.
        if (recentConversation.getCrowdOwnerAddress() == null) {
            Profile profile = new Profile(item.getAddress(), item.getName());
            ProfileUtils.loadImage(profile, mPhoto);
        } else {
            mPhoto.setImageDrawable(null);
        }

        mName.setText(item.getDisplayName());
        mName.setTypeface(null, recentConversation.hasNewEvents() ? Typeface.BOLD : Typeface.NORMAL);
        long timestamp = recentConversation.getTimestamp();
        String time;
        // Today shows the time, the day before shows "yesterday", older dates a relative span in days
        if (DateUtils.isToday(timestamp)) {
            time = DateUtils.formatDateTime(context, timestamp, 1);
        } else if (DateUtils.isToday(timestamp + 86400000L)) {
            time = context.getResources().getString(R.string.yesterday);
        } else {
            time = (String) DateUtils.getRelativeTimeSpanString(timestamp, 86400000L, 86400000L, 32768);
        }
        mDate.setText(time);
        // The subtitle view shows the conversation's event description, not the address.
        mAddress.setText(ConversationEventUtils.getEventDescription(context, recentConversation, false));
    }
}
