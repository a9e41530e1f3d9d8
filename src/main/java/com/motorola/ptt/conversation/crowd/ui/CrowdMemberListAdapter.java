/*
 * Shows the participants of a crowd call as a scrolling list, one row per participant, in the
 * order set by CrowdMemberComparator. setMembers replaces the whole backing list and refreshes
 * every row. getItemViewType puts Pending and Joined members in a plain row and all other statuses
 * in a status row, and onCreateViewHolder inflates a layout for that type. onBindViewHolder then
 * fills the name, owner label, avatar and either a bold/normal name or a status line, depending on
 * whether the inflated layout has a status view.
 */
package com.motorola.ptt.conversation.crowd.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.motorola.ptt.R;
import com.motorola.ptt.callmanager.crowd.CrowdCallParticipant;
import com.motorola.ptt.callmanager.crowd.ParticipantStatus;
import com.motorola.ptt.crowd.CrowdMemberComparator;
import com.motorola.ptt.model.profile.Profile;
import com.motorola.ptt.profile.ProfileUtils;
import com.motorola.ptt.ui.PttContactBadge;
import com.motorola.ptt.util.contactLoad.Contact;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CrowdMemberListAdapter extends RecyclerView.Adapter<CrowdMemberListAdapter.CrowdMemberViewHolder> {

    /**
     * View type for Pending and Joined members, inflated from crowd_member_item_view.
     */
    private static final int VIEW_TYPE_DEFAULT = 0;
    /**
     * View type for every other status, inflated from crowd_member_status_item_view.
     */
    private static final int VIEW_TYPE_STATUS = 1;
    /**
     * Backing list owned by the adapter; it is replaced only through setMembers, so callers' later
     * changes to their own list do not reach it.
     */
    private final List<CrowdCallParticipant> mList = new ArrayList<>();

    CrowdMemberListAdapter() {
        // Stable IDs come from getItemId, so each participant id must be unique within the list
        // for RecyclerView to match rows correctly across refreshes.
        setHasStableIds(true);
    }

    public void setMembers(List<CrowdCallParticipant> members) {
        // Collections.sort reorders the caller's list in place before it is copied, so the caller
        // sees the same sorted order afterwards.
        Collections.sort(members, new CrowdMemberComparator());
        mList.clear();
        mList.addAll(members);
        // A full refresh rather than per-item notifications; with stable IDs RecyclerView can
        // still match rows by participant id.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public CrowdMemberViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The viewType here is the value returned by getItemViewType for this position.
        int layoutId = viewType == VIEW_TYPE_STATUS ?
                R.layout.crowd_member_status_item_view :
                R.layout.crowd_member_item_view;
        View v = LayoutInflater.from(parent.getContext())
                .inflate(layoutId, parent, false);
        return new CrowdMemberViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull CrowdMemberViewHolder holder, int position) {
        CrowdCallParticipant member = mList.get(position);

        holder.mContactNameText.setText(member.getDisplayName());

        // Visibility is set on every bind because recycled holders may still show the owner label
        // from an earlier member.
        holder.mOwnerText.setVisibility(
                member.isOwner() ? View.VISIBLE : View.GONE);

        // A profile built from the member's address and display name, used only to load the avatar
        // image.
        Profile profile = new Profile(member.getAddress(), member.getDisplayName());

        Context ctx = holder.itemView.getContext();
        // Loads the avatar first; the no-contact branch below may then overwrite it with the
        // default picture.
        ProfileUtils.loadImage(profile, holder.mContactBadge);

        // With a lookup URI the badge opens that contact; without one, or with no contact at all,
        // it resolves by phone address.
        Contact contact = member.getContact();
        if (contact != null) {
            if (contact.getLookupUri() != null) {
                holder.mContactBadge.assignContactUri(contact.getLookupUri());
            } else {
                holder.mContactBadge.assignContactFromPhone(member.getAddress(), true);
            }
        } else {
            //Add default photo if the contact is not present in device contact book
            holder.mContactBadge.assignContactFromPhone(member.getAddress(), true);
            // Members missing from the contact book always end with the default picture, replacing
            // what loadImage put there.
            holder.mContactBadge.setImageResource(R.drawable.ic_contact_picture_holo_light);
        }

        // Plain-row layouts have no contact_status view, so a null here identifies a holder
        // created for VIEW_TYPE_DEFAULT; its name is bold only for Joined members and normal for
        // Pending ones.
        if(holder.mStatusText == null) {
            holder.mContactNameText.setTypeface(
                    null,
                    member.getStatus() == ParticipantStatus.Joined ? Typeface.BOLD : Typeface.NORMAL);
        } else {
            // Only Left and NotCapable have status text; any other status in a status row sets the
            // text to null, clearing it.
            String status = null;
            switch (member.getStatus()) {
                case Left: status = ctx.getString(R.string.status_dropped); break;
                case NotCapable: status = ctx.getString(R.string.status_not_capable); break;
            }
            holder.mStatusText.setText(status);
            // Status rows always dim the avatar; since only status-type holders reach this branch,
            // a recycled plain row never keeps the dimming.
            holder.mContactBadge.setAlpha(80);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // For example, a Left member gets VIEW_TYPE_STATUS and a Joined member VIEW_TYPE_DEFAULT.
        ParticipantStatus status = mList.get(position).getStatus();

        if(status == ParticipantStatus.Pending || status == ParticipantStatus.Joined)
            return VIEW_TYPE_DEFAULT;

        return VIEW_TYPE_STATUS;
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    @Override
    public long getItemId(int position) {
        // The participant's id becomes the stable RecyclerView id required by setHasStableIds in
        // the constructor.
        return mList.get(position).getId();
    }

    /**
     * Caches the row's views once per inflation; mStatusText is null for plain-row layouts, which
     * onBindViewHolder relies on.
     */
    class CrowdMemberViewHolder extends RecyclerView.ViewHolder {
        final PttContactBadge mContactBadge;
        final TextView mContactNameText;
        final TextView mStatusText;
        final TextView mOwnerText;

        CrowdMemberViewHolder(View v) {
            super(v);
            mContactBadge = v.findViewById(R.id.contact_avatar);
            mContactNameText = v.findViewById(R.id.contact_name);
            mStatusText = v.findViewById(R.id.contact_status);
            mOwnerText = v.findViewById(R.id.contact_owner);
        }
    }

}
