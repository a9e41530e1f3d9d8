/*
 * Posts app-internal notifications as a bundled group. Each call posts a group summary under the
 * fixed ID 9 and an individual entry under the InternalNotification's hashCode, both in one group
 * on one low-importance channel. Nothing is posted unless the "service_enabled" preference is
 * true. Both entries share one PendingIntent that opens MainActivity with a boolean extra. Both
 * also show the sender's profile picture, looked up from the notification's ufmi.
 * clearNotification cancels the IDs listed in InternalNotificationType.
 */
package com.motorola.ptt.notification.internal

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationCompat.VISIBILITY_PUBLIC
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager

import com.motorola.ptt.MainActivity
import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.model.profile.Profile
import com.motorola.ptt.notification.BaseNotificationManager
import com.motorola.ptt.notification.internal.model.InternalNotification
import com.motorola.ptt.profile.ProfileUtils

object InternalNotificationManager : BaseNotificationManager() {

    const val NOTIFICATION_SUMMARY_ID= 9
    const val NOTIFICATION_INDIVIDUAL_ID: Int= 10
    private const val TAG = "InternalNotificationManager"
    private const val CHANNEL_NOTIFICATION_ID = "channel_notification_id"
    private const val GROUP_KEY_NOTIFICATION = "com.motorola.ptt.notification.internal"

    enum class InternalNotificationType(val id: Int){
        Summary(NOTIFICATION_SUMMARY_ID),
        Individual(NOTIFICATION_INDIVIDUAL_ID)
    }

    override fun createChannels(context: Context) {

        if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.O) {

            var channels: MutableList<NotificationChannel> = mutableListOf()

            channels.add(
                createChannel(
                    context,
                    CHANNEL_NOTIFICATION_ID,
                    R.string.notif_channel_notification,
                    NotificationManager.IMPORTANCE_LOW
                )
            )

            getNotificationManager().createNotificationChannels(channels)
        }
    }

    fun clearNotification() {
        for (type in InternalNotificationType.values()) {
            clearNotification(type.id)
        }
    }
    fun createNotification(notification: InternalNotification) {

        val app = MainApp.getInstance();
        val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(app)
        // This defaults to false, so without a saved preference the incoming notification is only
        // logged and dropped.
        val isServiceEnabled = sharedPrefs.getBoolean("service_enabled", false)

        if(!isServiceEnabled) {
            OLog.d(TAG, "Receiving Internal Notification, but service is not enabled, so it won't be showed")
            return
        }

        // Fall back to the generic text when the notification carries no description
        val notificationContenText =
            if(!notification.description.isNullOrEmpty()) notification.description
            else app.getString(R.string.notification_notification_content)

        val intent = Intent("android.intent.action.MAIN")
        intent.flags =
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
        intent.addCategory("android.intent.category.LAUNCHER")
        intent.setClass(app, MainActivity::class.java)
        // The boolean extra travels with the launch. CLEAR_TOP with SINGLE_TOP reuses a
        // MainActivity already on top of the task rather than recreating it.
        intent.putExtra("extra_show_notification", true)

        // Request code 9 with FLAG_UPDATE_CURRENT makes every call return the same PendingIntent
        // with its extras refreshed. Every posted entry, old and new, therefore opens the same
        // current intent.
        val pendingIntent = PendingIntent.getActivity(
                                                            app,
                                                            InternalNotificationType.Summary.id,
                                                            intent,
                                                            PendingIntent.FLAG_UPDATE_CURRENT)


        // The bitmap is fetched once and reused as the large icon for both the summary and the
        // individual entry.
        val userPhotoBitmap = getLargeIconForDrawable(app,  ProfileUtils.getProfileBitmap(app, Profile(notification.ufmi)))

        val individualNotificationBuilder = NotificationCompat.Builder(app, CHANNEL_NOTIFICATION_ID)
        individualNotificationBuilder.setSmallIcon(R.drawable.ic_notif_online)
        individualNotificationBuilder.setLargeIcon(userPhotoBitmap)
        individualNotificationBuilder.setContentTitle(notificationContenText)
        individualNotificationBuilder.setOngoing(false)
        individualNotificationBuilder.setAutoCancel(true)
        individualNotificationBuilder.setContentIntent(pendingIntent)
        individualNotificationBuilder.setVisibility(VISIBILITY_PUBLIC)
        individualNotificationBuilder.color = ContextCompat.getColor(app, R.color.theme_color);
        individualNotificationBuilder.setGroup(GROUP_KEY_NOTIFICATION)

        // The channel is created before either notify call; on API levels below 26 this does
        // nothing.
        createChannels(app)

        val summaryNotificationBuilder = NotificationCompat.Builder(app, CHANNEL_NOTIFICATION_ID)
        summaryNotificationBuilder.setSmallIcon(R.drawable.ic_notif_online)
        summaryNotificationBuilder.setLargeIcon(userPhotoBitmap)
        summaryNotificationBuilder.setContentTitle(notificationContenText)
        summaryNotificationBuilder.setGroup(GROUP_KEY_NOTIFICATION)
        summaryNotificationBuilder.setContentIntent(pendingIntent)
        // This entry becomes the group header. Its title is overwritten on each call, so the
        // collapsed group shows the text of the latest notification.
        summaryNotificationBuilder.setGroupSummary(true)
        summaryNotificationBuilder.color = ContextCompat.getColor(app, R.color.theme_color);
        summaryNotificationBuilder.setAutoCancel(true)

        // The summary goes first under fixed ID 9, replacing any earlier summary. The individual
        // entry's ID is its hashCode, so notifications with equal hashCode replace each other
        // while differing ones stack inside the group.
        doNotify(InternalNotificationType.Summary.id, summaryNotificationBuilder.build())
        doNotify(notification.hashCode(), individualNotificationBuilder.build())
    }
}
