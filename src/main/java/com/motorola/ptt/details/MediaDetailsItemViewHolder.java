/*
 * Looks up a media detail row's photo badge, name, status icon, status label and timestamp once
 * per inflated view so that binding can reuse them, and enables or disables them all together.
 */
package com.motorola.ptt.details;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.motorola.ptt.R;
import com.motorola.ptt.ui.PttContactBadge;
import com.motorola.ptt.util.ViewUtils;

final class MediaDetailsItemViewHolder extends RecyclerView.ViewHolder {
    final PttContactBadge mPhoto;
    final TextView mContactName;
    final TextView mTimestamp;
    final ImageView mStatusIcon;
    final TextView mContactStatus;

    public MediaDetailsItemViewHolder(View itemView) {
        super(itemView);

        mStatusIcon = itemView.findViewById(R.id.status_icon);
        mPhoto = itemView.findViewById(R.id.photo);
        mContactName = itemView.findViewById(R.id.title);
        mContactStatus = itemView.findViewById(R.id.status_text);
        mTimestamp = itemView.findViewById(R.id.timestamp);

        mPhoto.setDontPressWithParent(true);
    }

    /**
     * The adapter calls this on every bind with its capability result, so a disabled state left by
     * a recycled row is reset.
     */
    public void setEnabled(final boolean enabled) {
        mStatusIcon.setEnabled(enabled);
        mContactName.setEnabled(enabled);
        mContactStatus.setEnabled(enabled);
        mTimestamp.setEnabled(enabled);
        ViewUtils.setViewEnabled(enabled, mPhoto);
    }
}
