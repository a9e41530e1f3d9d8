/*
 * Posts the location-sharing notifications on one low-importance channel, under two fixed ids.
 * updateNotification picks the ongoing notification's text from two flags: whether any live
 * location in a conversation is active, and whether tracking is on. createNotification posts a
 * separate dismissible request while a track request is pending. Both build through
 * notificationBuilder, which makes sure the channel exists before posting. Each id is cleared on
 * its own, or both together through clearNotification.
 */
package com.motorola.ptt.notification.livelocation

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.preference.PreferenceManager

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.conversation.ConversationEventDAO
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.notification.BaseNotificationManager
import com.motorola.ptt.tracklocation.TrackLocationDetailsActivity
import com.motorola.ptt.tracklocation.TrackLocationManager
import com.motorola.ptt.view.livelocation.SharingLocationListActivity

import java.util.ArrayList

object SharingLocationNotificationManager : BaseNotificationManager() {

    private val TAG = SharingLocationNotificationManager::class.java.simpleName

    /**
     * Id of the ongoing sharing notification, which updateNotification replaces in place each time
     * it posts.
     */
    private const val NOTIFICATION_ID = 2
    /**
     * Id of the dismissible pending-request notification, kept apart from NOTIFICATION_ID so each
     * can be shown and cleared without touching the other.
     */
    private const val NOTIFICATION_ID_REQUEST = 3

    private const val CHANNEL_LOCATION_ID = "channel_location_id"
    /**
     * Assigned only by updateNotification, and only when at least one kind of sharing is active;
     * reading it before that assignment throws.
     */
    private lateinit var notificationType: LocationNotificationType

    override fun createChannels(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channelList = ArrayList<NotificationChannel>()
            channelList.add(
                createChannel(
                    context,
                    CHANNEL_LOCATION_ID,
                    R.string.notif_channel_live_location,
                    NotificationManager.IMPORTANCE_LOW
                )
            )
            notificationManager.createNotificationChannels(channelList)
        }
    }

    /**
     * Maps the two flags to a type: live only gives LiveLocation, tracking only gives
     * TrackLocation, and both give LiveLocationAndTrackLocation. If neither is active, builder
     * stays null, nothing is posted, and any notification already shown stays until a clear call
     * removes it.
     */
    fun updateNotification() {
        val context = MainApp.getInstance()
        val hasLiveLocations = ConversationEventDAO().haveActiveLiveLocations(context)
        val hasTrackLocations = TrackLocationManager.isTracking()
        val partnerCompanyName =  TrackLocationManager.getCompanyName(context)
        var builder: NotificationCompat.Builder ?= null
        if (hasLiveLocations && !hasTrackLocations) {
            notificationType = LocationNotificationType.LiveLocation
            builder = notificationBuilder(
                context,
                context.getString(R.string.notification_live_location_title),
                context.getString(R.string.notification_live_location_content),
                SharingLocationListActivity::class.java,
                false,
                notificationType
            )
        } else if (!hasLiveLocations && hasTrackLocations) {
            notificationType = LocationNotificationType.TrackLocation
            builder = notificationBuilder(
                context,
                context.getString(R.string.notification_track_location_title),
                context.getString(R.string.notification_track_location_content, partnerCompanyName),
                SharingLocationListActivity::class.java,
                false,
                notificationType
            )
        } else if (hasLiveLocations && hasTrackLocations) {
            notificationType = LocationNotificationType.LiveLocationAndTrackLocation
            builder = notificationBuilder(
                context,
                context.getString(R.string.sharing_location_title),
                context.getString(R.string.notification_sharing_location_content),
                SharingLocationListActivity::class.java,
                false,
                notificationType
            )
        }
        // The channel is created just before each post, so notify never targets a channel that
        // does not exist on API 26 and above.
        builder?.run {
            createChannels(context)
            doNotify(NOTIFICATION_ID, build())
        }
    }

    /**
     * The company name comes from shared preferences and falls back to the generic name string.
     * Nothing is posted unless TrackLocationManager reports a pending request.
     */
    fun createNotification() {
        val context = MainApp.getInstance()
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        val companyName = sharedPreferences.getString(
            "preference_company_name",
            context.getString(R.string.generic_company_name)
        )
        if (TrackLocationManager.isPending()) {
            val builder = notificationBuilder(
                context,
                context.getString(R.string.title_track_location_details),
                context.getString(R.string.description_track_location_dialog, companyName),
                TrackLocationDetailsActivity::class.java,
                true,
                LocationNotificationType.TrackLocation
            )
            createChannels(context)
            doNotify(NOTIFICATION_ID_REQUEST, builder.build())
        }
    }

    /**
     * dismissible sets three things together: the icon, whether the notification is ongoing, and
     * whether a tap cancels it. With false you get the sharing icon on a notification that cannot
     * be swiped away; with true, the online icon on one that a tap dismisses.
     */
    private fun <T: AppCompatActivity> notificationBuilder(
        context: Context,
        title: String,
        description: String,
        clazz: Class<T>,
        dismissible: Boolean,
        type: LocationNotificationType
    ): NotificationCompat.Builder {
        val notificationIntent = Intent(Intent.ACTION_MAIN).apply {
            flags = (Intent.FLAG_ACTIVITY_CLEAR_TOP
                    or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            addCategory(Intent.CATEGORY_LAUNCHER)
            setClass(context, clazz)
            // Passes the enum's name to the opened activity, so it can tell which notification was
            // tapped.
            putExtra("extra_tap_location_notification", type.name)
        }
        // Both notifications use request code 0. For the same target activity, FLAG_UPDATE_CURRENT
        // reuses the existing PendingIntent and swaps its extras, so the most recent type wins.
        val pendingIntent =
            PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT)

        return NotificationCompat.Builder(context, CHANNEL_LOCATION_ID).apply {
            setSmallIcon(if(!dismissible) R.drawable.ic_notif_sharing_location else R.drawable.ic_notif_online)
            setContentTitle(title)
            setShowWhen(false)
            setOngoing(!dismissible)
            setAutoCancel(dismissible)
            setContentIntent(pendingIntent)
            setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            setColor(
                ContextCompat.getColor(
                    context,
                    R.color.theme_color
                )
            )
            setContentText(description)
        }
    }

    fun clearFixedNotification() {
        clearNotification(NOTIFICATION_ID)
        OLog.d(TAG, "Notification Live Location is cleared")
    }

    fun clearDismissibleNotification() {
        clearNotification(NOTIFICATION_ID_REQUEST)
        OLog.d(TAG, "Notification request is cleared")
    }

    /**
     * Clears the ongoing notification and the request notification, in that order.
     */
    fun clearNotification() {
        clearFixedNotification()
        clearDismissibleNotification()
        OLog.d(TAG, "All locations notifications cleared!")
    }

    /**
     * The constant names are what travels in the tap extra, so renaming one changes the value the
     * receiving activity reads.
     */
    enum class LocationNotificationType {
        LiveLocation,
        TrackLocation,
        LiveLocationAndTrackLocation;
    }
}
