/*
 * Shows a tap-to-open tip when a headset is plugged in, but only while the stored
 * "service_enabled" preference is true. createNotification reads two flags from the default shared
 * preferences and chooses the content text by whether the headset is already configured. It
 * attaches a one-shot PendingIntent that opens OneTouchSettingsActivity. It then registers the
 * low-importance channel right before posting under ID 3 through the inherited doNotify.
 * clearNotification cancels every ID in HeadsetNotificationType, which currently holds just
 * Plugged.
 */
package com.motorola.ptt.notification.headset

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

import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.notification.BaseNotificationManager
import com.motorola.ptt.settings.ui.OneTouchSettingsActivity

object HeadsetNotificationManager : BaseNotificationManager() {

    const val HEADSET_NOTIFICATION_TYPE_ID = 3

    private const val TAG = "HeadsetNotificationManager"
    private const val CHANNEL_ID = "channel_headset_id"

    override fun createChannels(context: Context) {

        if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.O) {

            var channels: MutableList<NotificationChannel> = mutableListOf()

            channels.add(createChannel(context,
                CHANNEL_ID,
                R.string.notif_channel_headset,
                NotificationManager.IMPORTANCE_LOW))

            getNotificationManager().createNotificationChannels(channels)
        }
    }

    fun createNotification() {

        val app = MainApp.getInstance()
        val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(app)
        // Both flags default to false, so with no saved preferences nothing is posted and the
        // headset counts as unconfigured.
        val isServiceEnabled = sharedPrefs.getBoolean("service_enabled", false)
        val isHeadsetConfigured = sharedPrefs.getBoolean("preference_headset_configured", false)

        if(!isServiceEnabled) {
            OLog.d(TAG, "Headphone plugged but service is off!")
            return
        }

        val notifTitle = app.getString(R.string.service_tips_headset_plugged)
        // A configured headset gets the shortcut tip; otherwise the text prompts the user to
        // configure one.
        val notifContentTxt = if(isHeadsetConfigured) app.getString(R.string.service_tips_headset_set_shortcut)
                              else  app.getString(R.string.service_tips_headset_configure)

        val intent = Intent("android.intent.action.MAIN")
        // CLEAR_TOP with SINGLE_TOP reuses a settings activity already on top of the task instead
        // of stacking a new copy.
        intent.flags =
            Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
        intent.addCategory("android.intent.category.LAUNCHER")
        intent.setClass(app, OneTouchSettingsActivity::class.java)

        // FLAG_ONE_SHOT lets this PendingIntent fire only once. Auto-cancel below removes the
        // notification on that same tap.
        val pendingIntent = PendingIntent.getActivity(
            app,
            0,
            intent,
            PendingIntent.FLAG_ONE_SHOT)
        val builder = NotificationCompat.Builder(app, CHANNEL_ID)


        builder.setSmallIcon(R.drawable.ic_notif_online)
        builder.setContentTitle(notifTitle)
        builder.setShowWhen(false)
        builder.setOngoing(false)
        builder.setAutoCancel(true)
        builder.setContentIntent(pendingIntent)
        builder.setVisibility(VISIBILITY_PUBLIC)
        builder.color = ContextCompat.getColor(app, R.color.theme_color);
        builder.setContentText(notifContentTxt)

        createChannels(app)

        doNotify(HeadsetNotificationType.Plugged.id, builder.build())
    }

    fun clearNotification() {
        for (type in HeadsetNotificationType.values()) {
            clearNotification(type.id)
        }
    }

    /**
     * These ids are what doNotify and clearNotification receive. A new entry added here is also
     * cancelled by the loop in clearNotification.
     */
    enum class HeadsetNotificationType(val id: Int) {
        Plugged(HEADSET_NOTIFICATION_TYPE_ID)
    }

}
