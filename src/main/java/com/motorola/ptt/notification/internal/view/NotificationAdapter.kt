/*
 * Shows internal notifications in a RecyclerView. setItems replaces the backing list and triggers
 * a full rebind, and each row is inflated from item_notification and filled by
 * NotificationViewHolder.bind. Binding styles the row by read status, picks the status chip text,
 * chip colour and type icon from the notification type, writes a relative age and loads the
 * sender's profile photo. Rows of type INTERNAL_HEADER show only a header text and take no
 * long-press. Other rows open a NotificationBottomSheet on long-press when both a view model and a
 * fragment manager were passed in.
 */
package com.motorola.ptt.notification.internal.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import com.motorola.ptt.R
import com.motorola.ptt.analytics.AnalyticsWrapper
import com.motorola.ptt.custom.SimpleChipView
import com.motorola.ptt.model.profile.Profile
import com.motorola.ptt.notification.internal.model.InternalNotification
import com.motorola.ptt.notification.internal.model.NotificationStatus
import com.motorola.ptt.notification.internal.model.NotificationType
import com.motorola.ptt.notification.internal.viewmodel.NotificationViewModel
import com.motorola.ptt.profile.ProfileUtils
import com.motorola.ptt.util.DateUtils
import de.hdodenhof.circleimageview.CircleImageView

/**
 * The fragment manager and view model are both optional. Without the view model a long-press only
 * logs analytics, and without the fragment manager the sheet is built but never shown.
 */
class NotificationAdapter(
    val context: Context,
    val fragmentManager: FragmentManager? = null,
    val notificationViewModel: NotificationViewModel? = null
) : RecyclerView.Adapter<NotificationAdapter.NotificationViewHolder>() {
    /**
     * The adapter owns this list. setItems copies into it rather than keeping the caller's list,
     * and the position lookups in onBindViewHolder and in the long-press listener read from it.
     */
    var notifications: ArrayList<InternalNotification> = ArrayList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NotificationViewHolder {
        val view = LayoutInflater.from(context)
            .inflate(R.layout.item_notification, parent, false)
        return NotificationViewHolder(view)
    }

    override fun onBindViewHolder(holder: NotificationViewHolder, position: Int) {
        holder.bind(
            notifications[position], context
        )
        // The long-press listener is set or cleared on every bind because holders are recycled;
        // without the else branch, a holder reused for a header would keep the listener from an
        // earlier notification row.
        if (notifications[position].type != NotificationType.INTERNAL_HEADER) {
            // The listener reads notifications[position] using the position it received at bind
            // time. It always returns true, so the long-press counts as handled even when no sheet
            // is shown.
            holder.itemView.setOnLongClickListener {
                AnalyticsWrapper.logInternalNotificationAction(AnalyticsWrapper.InternalNotificationAction.LONG_CLICK)
                notificationViewModel?.let {
                    NotificationBottomSheet(
                        notifications[position],
                        notificationViewModel
                    ).show(
                        fragmentManager ?: return@setOnLongClickListener true,
                        ""
                    )
                }
                return@setOnLongClickListener true
            }
        } else {
            holder.itemView.setOnLongClickListener(null)
        }
    }

    override fun getItemCount(): Int {
        return notifications.size
    }

    /**
     * Replaces the whole list and redraws every row, which is why the lint warning about
     * notifyDataSetChanged is suppressed.
     */
    @SuppressLint("NotifyDataSetChanged")
    fun setItems(notificationList: List<InternalNotification>) {
        notifications.clear()
        notifications.addAll(notificationList)
        notifyDataSetChanged()
    }

    /**
     * Looks up the row's views once per inflated layout. The nullable views are only touched
     * through safe calls, so a layout without them still binds.
     */
    class NotificationViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val profileImage: CircleImageView? = itemView.findViewById(R.id.image_view_profile_photo)
        private val typeImage: ImageView? = itemView.findViewById(R.id.image_view_type)
        private val description: TextView? =
            itemView.findViewById(com.motorola.mototalk.R.id.text_view_description)
        private val time: TextView? = itemView.findViewById(com.motorola.mototalk.R.id.text_view_time)
        private val chipStatus: SimpleChipView = itemView.findViewById(com.motorola.mototalk.R.id.chip_status)
        private val group: Group = itemView.findViewById(R.id.group_notification_item)
        private val header: TextView = itemView.findViewById(R.id.text_view_header)

        @SuppressLint("SetTextI18n")
        fun bind(notification: InternalNotification, context: Context) {
            // Resets to the normal-row layout first, since a recycled holder may last have shown a
            // header.
            group.visibility = View.VISIBLE
            header.visibility = View.GONE
            // VISUALIZED rows get normal-weight description text on a white background.
            // NOT_VISUALIZED and any other status keep the current typeface but make it bold and
            // use the same non-white background.
            when (notification.status) {
                NotificationStatus.VISUALIZED -> {
                    description?.setTypeface(null, Typeface.NORMAL)
                    itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.WHITE))
                }
                NotificationStatus.NOT_VISUALIZED -> {
                    description?.setTypeface(description.typeface, Typeface.BOLD)
                    itemView.setBackgroundColor(ContextCompat.getColor(context,R.color.theme_color) + ContextCompat.getColor(context,R.color.alpha_12))
                }
                else -> {
                    description?.setTypeface(description.typeface, Typeface.BOLD)
                    itemView.setBackgroundColor(ContextCompat.getColor(context,R.color.theme_color) + ContextCompat.getColor(context,R.color.alpha_12))
                }
            }
            // Each type sets a chip text, a chip colour and an icon, and several types share the
            // same triple; for example, both GPS types show the no-GPS text in the error colour.
            // Types not listed here fall back to a generic error label and icon.
            when (notification.type) {
                NotificationType.WORKDAY_START_DELAYED -> {
                    chipStatus.setTextResource(R.string.task_late_status)
                    chipStatus.setBackgroundShapeColorResource(R.color.warning)
                    typeImage?.setImageResource(R.drawable.ic_drawer_workday)
                }
                NotificationType.WORKDAY_STOP_DELAYED -> {
                    chipStatus.setTextResource(R.string.task_late_status)
                    chipStatus.setBackgroundShapeColorResource(R.color.warning)
                    typeImage?.setImageResource(R.drawable.ic_drawer_workday)
                }
                NotificationType.TASK_PENDING -> {
                    chipStatus.setTextResource(R.string.status_pending)
                    chipStatus.setBackgroundShapeColorResource(R.color.error)
                    typeImage?.setImageResource(R.drawable.ic_icon_task)
                }
                NotificationType.TASK_DONE_INCOMPLETED -> {
                    chipStatus.setTextResource(R.string.status_pending)
                    chipStatus.setBackgroundShapeColorResource(R.color.error)
                    typeImage?.setImageResource(R.drawable.ic_icon_task)
                }
                NotificationType.TASK_STARTED_OUT_OF_RANGE -> {
                    chipStatus.setTextResource(R.string.notification_out_geofence)
                    chipStatus.setBackgroundShapeColorResource(R.color.error)
                    typeImage?.setImageResource(R.drawable.ic_icon_task)
                }
                NotificationType.TASK_STOP_DELAYED -> {
                    chipStatus.setTextResource(R.string.task_late_status)
                    chipStatus.setBackgroundShapeColorResource(R.color.warning)
                    typeImage?.setImageResource(R.drawable.ic_icon_task)
                }
                NotificationType.TASK_START_DELAYED -> {
                    chipStatus.setTextResource(R.string.task_late_status)
                    chipStatus.setBackgroundShapeColorResource(R.color.warning)
                    typeImage?.setImageResource(R.drawable.ic_icon_task)
                }
                NotificationType.WORKDAY_OBSERVATION -> {
                    chipStatus.setTextResource(R.string.notification_observation)
                    chipStatus.setBackgroundShapeColorResource(R.color.warning)
                    typeImage?.setImageResource(R.drawable.ic_drawer_workday)
                }
                NotificationType.WORKDAY_SKIP -> {
                    chipStatus.setTextResource(R.string.notification_workday_skip)
                    chipStatus.setBackgroundShapeColorResource(R.color.warning)
                    typeImage?.setImageResource(R.drawable.ic_drawer_workday)
                }
                NotificationType.WORKDAY_DELAY -> {
                    chipStatus.setTextResource(R.string.notification_observation)
                    chipStatus.setBackgroundShapeColorResource(R.color.warning)
                    typeImage?.setImageResource(R.drawable.ic_drawer_workday)
                }
                NotificationType.WORKDAY_END_EARLY -> {
                    chipStatus.setTextResource(R.string.notification_observation)
                    chipStatus.setBackgroundShapeColorResource(R.color.warning)
                    typeImage?.setImageResource(R.drawable.ic_drawer_workday)
                }
                NotificationType.OUT_OF_RANGE -> {
                    chipStatus.setTextResource(R.string.notification_out_geofence)
                    chipStatus.setBackgroundShapeColorResource(R.color.error)
                    typeImage?.setImageResource(R.drawable.ic_icon_task)
                }
                NotificationType.BLOCKED_GPS -> {
                    chipStatus.setTextResource(R.string.notification_no_gps)
                    chipStatus.setBackgroundShapeColorResource(R.color.error)
                    typeImage?.setImageResource(R.drawable.ic_icon_task)
                }
                NotificationType.TURN_OFF_GPS -> {
                    chipStatus.setTextResource(R.string.notification_no_gps)
                    chipStatus.setBackgroundShapeColorResource(R.color.error)
                    typeImage?.setImageResource(R.drawable.ic_icon_task)
                }
                NotificationType.TURN_OFF_CONNECTION -> {
                    chipStatus.setTextResource(R.string.notification_no_internet)
                    chipStatus.setBackgroundShapeColorResource(R.color.error)
                    typeImage?.setImageResource(R.drawable.ic_icon_task)
                }
                // Headers use the notification description as the header text and hide the item
                // group. The chip and icon are not touched in this branch.
                NotificationType.INTERNAL_HEADER -> {
                    header.text = notification.description
                    header.visibility = View.VISIBLE
                    group.visibility = View.GONE
                }
                else -> {
                    chipStatus.setTextResource(R.string.error_label)
                    chipStatus.setBackgroundShapeColorResource(R.color.error)
                    typeImage?.setImageResource(R.drawable.ic_circle_generic_error)
                }

            }
            description?.text = notification.description
            // If the timestamp is null, the time view is not updated and keeps whatever text this
            // holder showed from an earlier bind.
            notification.timestamp?.let { safeTimestamp ->
                val timestamp = safeTimestamp.toLong()
                val deltaTime = System.currentTimeMillis() - timestamp
                val isOldNotification = DateUtils.isYesterdayOrBefore(timestamp)

                // Splits the elapsed milliseconds into whole days, leftover hours and leftover
                // minutes, with abs keeping future timestamps positive. For 26.5 hours ago
                // (95,400,000 ms) this gives days 1, hours 2 and minutes 30.
                val days = Math.abs(deltaTime / (1000 * 60 * 60 * 24))
                val hours = Math.abs(deltaTime % (1000 * 60 * 60 * 24) / (1000 * 60 * 60))
                val minutes = Math.abs(deltaTime % (1000 * 60 * 60) / (1000 * 60))
                // Notifications from yesterday or earlier show days, or the leftover hours when
                // less than a full day has passed; for example, 20 hours ago but yesterday shows
                // 20 hours. Same-day ones show only the largest non-zero unit among hours, then
                // minutes, then the now label, so 90 minutes ago shows 1 hour.
                time?.text = if (isOldNotification) {
                    if (days == 0L) {
                        // The count is passed twice: once to pick the plural form and once as the
                        // format argument.
                        context.resources.getQuantityString(
                            R.plurals.notification_time_hours,
                            hours.toInt(),
                            hours.toInt()
                        )
                    } else {
                        context.resources.getQuantityString(
                            R.plurals.notification_time_days,
                            days.toInt(),
                            days.toInt()
                        )
                    }
                } else {
                    if (hours > 0) {
                        context.resources.getQuantityString(
                            R.plurals.notification_time_hours,
                            hours.toInt(),
                            hours.toInt()
                        )
                    } else if (minutes > 0) {
                        context.resources.getQuantityString(
                            R.plurals.notification_time_minutes,
                            minutes.toInt(),
                            minutes.toInt()
                        )
                    } else {
                        context.getString(R.string.now_label)
                    }
                }
            }
            // When the layout has no profile image view, the photo is loaded into a new ImageView
            // that is never attached to the row.
            ProfileUtils.loadImage(
                Profile(notification.ufmi, notification.name),
                profileImage ?: ImageView(context)
            )
        }
    }
}
