/*
 * Posts and removes a single persistent geofence warning on the app's own low-importance channel.
 * createNotification builds the notification from string resources, registers the channel on every
 * call and posts it under ID 4 through the inherited doNotify. clearNotification cancels each ID
 * listed in GeofenceNotificationType. Because the notification is ongoing and not auto-cancelled,
 * it stays in the shade until clearNotification is called.
 */
package com.motorola.ptt.notification.geofence

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationCompat.VISIBILITY_PUBLIC
import androidx.core.content.ContextCompat

import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.notification.BaseNotificationManager

object GeofenceNotificationManager: BaseNotificationManager() {

    /**
     * Summary uses this value, which differs from the fixed IDs of the headset and internal
     * managers, so posting here does not replace their entries.
     */
    const val GEOFENCE_NOTIFICATION_TYPE_ID = 4

    private const val TAG = "GeofenceNotificationManager"
    private const val CHANNEL_ID = "channel_geofence_id"
    private const val GROUP_KEY_GEOFENCE = "com.motorola.ptt.notification.geofence"

    enum class GeofenceNotificationType(val id: Int){
        Summary(GEOFENCE_NOTIFICATION_TYPE_ID)
    }
    override fun createChannels(context: Context) {

        // Notification channels exist only from API 26 (O). Below that, the block is skipped and
        // NotificationCompat ignores the builder's channel ID.
        if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.O) {

            var channels: MutableList<NotificationChannel> = mutableListOf()

            channels.add(createChannel(context, CHANNEL_ID, R.string.notif_channel_geofence, NotificationManager.IMPORTANCE_LOW))

            getNotificationManager().createNotificationChannels(channels)

        }
    }
    fun createNotification() {

        val app = MainApp.getInstance()
        val notificationContentTitle = app.getString(R.string.notification_area_warnig_geofence)
        val notificationContentText = app.getString(R.string.notification_left_area__geofence)

        val builder = NotificationCompat.Builder(app, CHANNEL_ID)

        builder.setSmallIcon(R.drawable.ic_notif_sharing_location)
        builder.setContentTitle(notificationContentTitle)
        builder.setContentText(notificationContentText)
        builder.setShowWhen(false)
        // Ongoing with no auto-cancel means tapping or swiping does not remove it, so each show
        // must be paired with clearNotification.
        builder.setOngoing(true)
        builder.setAutoCancel(false)
        builder.setVisibility(VISIBILITY_PUBLIC)
        builder.color = ContextCompat.getColor(app, R.color.theme_color);
        builder.setContentText(notificationContentText)
        builder.setGroup(GROUP_KEY_GEOFENCE)

        // Registering the channel just before posting means it exists even if nothing created it
        // earlier. Re-creating a channel with the same ID does not duplicate it.
        createChannels(app)

        doNotify(GeofenceNotificationType.Summary.id, builder.build())
    }

    fun clearNotification() {
        for (type in GeofenceNotificationType.values()) {
            clearNotification(type.id)
        }
    }
}
