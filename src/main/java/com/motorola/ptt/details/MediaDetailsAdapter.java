/*
 * Binds each MediaDetailsItem to a row showing the recipient's name, photo badge, delivery status
 * and time, and logs analytics when the badge or the row is clicked. Items arrive as a whole list
 * through setItems, and each row's stable id comes from its event status id, so ids must stay
 * unique within a list. The status icon and text are chosen at bind time, and a recipient that
 * cannot receive the media dims the row unless the item was already delivered.
 */
package com.motorola.ptt.details;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.motorola.ptt.R;
import com.motorola.ptt.analytics.AnalyticsWrapper;
import com.motorola.ptt.analytics.EventAction;
import com.motorola.ptt.analytics.EventSource;
import com.motorola.ptt.conversation.EventStatus;
import com.motorola.ptt.model.profile.Profile;
import com.motorola.ptt.profile.ProfileUtils;
import com.motorola.ptt.ui.PttContactBadge;

import java.util.ArrayList;
import java.util.List;

final class MediaDetailsAdapter extends RecyclerView.Adapter<MediaDetailsItemViewHolder> {

    /**
     * Starts as an empty list so getItemCount and clear work before setItems. After setItems it is
     * the caller's own list, not a copy, so clear empties that list too.
     */
    private List<MediaDetailsItem> mList = new ArrayList<>();

    MediaDetailsAdapter() {
        // Stable ids let RecyclerView match rows across notifyDataSetChanged; getItemId supplies
        // them.
        setHasStableIds(true);
    }

    @NonNull
    @Override
    public MediaDetailsItemViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
        final View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_media_member_status, parent, false);

        return new MediaDetailsItemViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull final MediaDetailsItemViewHolder holder, final int position) {
        final Context context = holder.itemView.getContext();
        final MediaDetailsItem item = mList.get(position);

        holder.mContactName.setText(item.getDisplayName());

        // The badge gets the lookup URI, which is null when no contact matched, plus the raw
        // address. The image is then loaded from a Profile built from that address and the display
        // name.
        holder.mPhoto.assignContact(item.getLookupUri(), item.getEventStatus().getAddress());
        ProfileUtils.loadImage(new Profile(item.getEventStatus().getAddress(), item.getDisplayName()), holder.mPhoto);

        final long timestamp = item.getEventStatus().getTimestamp();
        String timestampTxt = "";
        // A timestamp of zero or less leaves the text empty. Others become a relative date and
        // time string at day resolution, switching to an absolute date once older than a week.
        if (timestamp > 0) {
            timestampTxt = (String) DateUtils.getRelativeDateTimeString(
                    context,
                    timestamp,
                    DateUtils.DAY_IN_MILLIS,
                    DateUtils.WEEK_IN_MILLIS,
                    DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_ALL
            );
        }

        // These defaults apply to any status not handled below: no icon resource, a hidden icon
        // and label, and null text.
        int iconRes = 0;
        int statusVisibility = View.GONE;
        String statusTxt = null;
        
        final EventStatus.Status eventStatus = item.getEventStatus().getStatus();
        switch (eventStatus) {
            // Paused and Transferring are shown the same as Pending.
            case Paused:
            case Transferring:
            case Pending:
                iconRes = R.drawable.ic_schedule;
                statusVisibility = View.VISIBLE;
                statusTxt = context.getString(R.string.status_pending);
                break;
            case Sent:
                iconRes = R.drawable.ic_done;
                statusVisibility = View.VISIBLE;
                statusTxt = context.getString(R.string.status_sent);
                break;
            case Delivered:
                iconRes = R.drawable.ic_done_all;
                statusVisibility = View.VISIBLE;
                statusTxt = context.getString(R.string.status_delivered);
                break;
        }

        boolean isEnabled = true;
        // Not-capable overrides the status only for undelivered items. For example, a Sent item to
        // a non-capable target shows the not-capable text in place of its time, hides the icon and
        // label, and is disabled; a Delivered one keeps its normal view.
        if (!item.isMediaCapable() && eventStatus != EventStatus.Status.Delivered) {
            timestampTxt = context.getString(R.string.status_not_capable);

            // Force Not Capable view
            statusVisibility = View.GONE;
            isEnabled = false;
        }

        holder.mStatusIcon.setVisibility(statusVisibility);
        holder.mStatusIcon.setImageResource(iconRes);
        holder.mContactStatus.setVisibility(statusVisibility);
        holder.mContactStatus.setText(statusTxt);
        holder.mTimestamp.setText(timestampTxt);


        holder.setEnabled(isEnabled);

        // Listeners are set on every bind, so a recycled holder never keeps a previous row's
        // handler. They only log analytics.
        holder.mPhoto.setOnPostClickEvent(new PttContactBadge.OnPostClickListener() {
            @Override
            public void onPostClick() {
                AnalyticsWrapper.logClickOnViewDetails(
                        EventSource.ClickInsideViewDetailsSource.ContactBadge,
                        EventAction.MediaDetailsEventAction.SHORT);
            }
        });

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsWrapper.logClickOnViewDetails(
                        EventSource.ClickInsideViewDetailsSource.ContactBody,
                        EventAction.MediaDetailsEventAction.SHORT);
            }
        });

        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                AnalyticsWrapper.logClickOnViewDetails(
                        EventSource.ClickInsideViewDetailsSource.ContactBody,
                        EventAction.MediaDetailsEventAction.LONG);

                // Returning true consumes the long press, so no click follows it.
                return true;
            }
        });
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    @Override
    public long getItemId(int position) {
        // Uses the event status id rather than the position, so a row keeps its id when sorting
        // moves it.
        return mList.get(position).getEventStatus().getId();
    }

    void setItems(final List<MediaDetailsItem> data) {
        // Replaces the list reference and redraws every row; no diffing is done.
        mList = data;
        notifyDataSetChanged();
    }

    void clear() {
        mList.clear();
        notifyDataSetChanged();
    }
}
