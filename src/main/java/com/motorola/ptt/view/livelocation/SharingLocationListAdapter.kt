/*
 * Binds a mutable list of live location entries to RecyclerView rows, each showing an avatar, a
 * display name and how long the location stays live. onCreateViewHolder inflates a row whose views
 * ViewHolder looks up once, and onBindViewHolder fills them from the entry at the given position.
 * Binding also wires two click actions: tapping the row opens ConversationActivity for the entry's
 * address, while the stop button hands the entry to the supplied listener. The adapter changes the
 * list only through removeEntry and removeAllEntries, and both redraw every row afterwards.
 */
package com.motorola.ptt.view.livelocation

import android.content.Context
import android.content.Intent
import android.text.format.DateUtils.FORMAT_SHOW_TIME
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.signature.ObjectKey
import com.motorola.ptt.R
import com.motorola.ptt.analytics.AnalyticsWrapper
import com.motorola.ptt.conversation.ui.ConversationActivity
import com.motorola.ptt.entry.LiveLocationEntry
import com.motorola.ptt.profile.ProfileUtils
import com.motorola.ptt.util.ContactUtils
import com.motorola.ptt.util.DateUtils

/**
 * entryList is held by reference, so removals made here also change the caller's list.
 */
class SharingLocationListAdapter(
    private val context: Context,
    private val entryList: MutableList<LiveLocationEntry>,
    private val liveLocationEntrySelectedListener: LiveLocationEntrySelectedListener
) :
    RecyclerView.Adapter<SharingLocationListAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(this.context).inflate(
            R.layout.item_live_location_active_list,
            parent,
            false
        )
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return this.entryList.size
    }

    /**
     * Each bind installs fresh click listeners that capture this position's entry, so a recycled
     * row never acts on the entry it showed before.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val currentEntry = entryList[position]

        holder.entryLayout.setOnClickListener {
            AnalyticsWrapper.logLiveLocationsListShowConversationAction()
            val i = Intent(context, ConversationActivity::class.java).apply {
                putExtra("address", currentEntry.address)
                // NEW_TASK lets startActivity run from a non-activity Context; CLEAR_TOP reuses an
                // existing ConversationActivity and finishes the activities above it instead of
                // stacking another copy.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }

            context.startActivity(i)
        }

        val profile = currentEntry.profile

        if (profile != null) {
            // The full image is preferred, then the thumbnail path; if neither exists, or the
            // chosen path is null, a bitmap from ProfileUtils is used instead, so Glide may
            // receive either a path or a bitmap.
            val imagePath: Any? = when {
                profile.imageExists(context) -> {
                    profile.getImagePath(context)
                }
                profile.thumbnailExists(context) -> {
                    profile.getThumbnailImagePath(context)
                }
                else -> {
                    null
                }
            } ?: ProfileUtils.getProfileBitmap(context, profile)

            // The signature changes on every bind, so Glide skips its cached copy and reloads the
            // image each time; if loading fails, the generic contact picture is shown.
            val requestOptions = RequestOptions()
                .signature(ObjectKey(System.currentTimeMillis()))
                .error(R.drawable.ic_contact_picture_holo_light)
                .centerCrop()
            Glide.with(context)
                .load(imagePath)
                .apply(requestOptions)
                .into(holder.targetAvatar)

            val contactName = ContactUtils.getContactName(context, profile.ufmi)
            // A null or whitespace-only contact name falls back to showing the raw ufmi.
            val isValidName = contactName != null && contactName.isNotBlank()

            if (isValidName) {
                holder.targetName.text = contactName
            } else {
                holder.targetName.text = profile.ufmi
            }
        } else {
            // Without a profile, an entry with a null name shows its address and the contact
            // picture, while a named entry shows the group call icon.
            if (currentEntry.name == null) {
                holder.targetAvatar.setImageResource(R.drawable.ic_contact_picture_holo_light)
                holder.targetName.text = currentEntry.address
            } else {
                holder.targetAvatar.setImageResource(R.drawable.ic_menu_group_call)
                holder.targetName.text = currentEntry.name
            }
        }

        // A null or blank session number means sharing has ended.
        holder.targetLiveUntil.text = if (currentEntry.liveLocation.sessionNumber.isNullOrBlank()) {
            context.resources.getString(R.string.live_location_ended)
        } else {
            val untilStringBuilder = StringBuilder(context.resources.getString(R.string.live_location_live_until_bubble))
            // The duration is in minutes: an entry stamped at 1,000,000 ms with a duration of 30
            // ends at 1,000,000 + 30 × 60,000 = 2,800,000 ms.
            val liveUntil = currentEntry.eventTimestamp + currentEntry.liveLocation.duration * 60000L
            untilStringBuilder.append(' ')
            // An end time that falls tomorrow shows the fixed tomorrow string instead of a
            // formatted time of day.
            val untilString = if (DateUtils.isTomorrow(liveUntil)) {
                context.resources.getString(R.string.live_location_live_until_bubble_tomorrow)
            } else {
                DateUtils.formatDateTime(
                    context,
                    liveUntil,
                    FORMAT_SHOW_TIME
                )
            }
            untilStringBuilder.append(untilString)
            untilStringBuilder.toString()
        }

        holder.stopLiveButton.setOnClickListener {
            liveLocationEntrySelectedListener.onLiveLocationEntryClick(currentEntry)
        }
    }

    /**
     * Removes the first element equal to the given entry; if the entry is absent, the list is
     * unchanged but every row is still rebound.
     */
    fun removeEntry(liveLocationEntry: LiveLocationEntry) {
        entryList.remove(liveLocationEntry)
        this.notifyDataSetChanged()
    }

    fun removeAllEntries() {
        entryList.clear()
        this.notifyDataSetChanged()
    }

    /**
     * Looks up the row's views once at creation, so each bind reuses them.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val entryLayout: ConstraintLayout = itemView.findViewById(R.id.layout_entry_parent)
        val targetAvatar: ImageView = itemView.findViewById(R.id.imageView_avatar_target)
        val targetName: TextView = itemView.findViewById(R.id.textView_name_target)
        val targetLiveUntil: TextView = itemView.findViewById(R.id.textView_live_until)
        val stopLiveButton: View = itemView.findViewById(R.id.btn_end_live_location)
    }
}
