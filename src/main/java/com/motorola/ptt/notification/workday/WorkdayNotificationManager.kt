/*
 * Announces new or updated workdays with a grouped notification that opens the schedule tab on the
 * first listed date. createNotification needs the workday feature flag and the "service_enabled"
 * preference, and it reformats every date for the description. It then registers the channel and
 * passes doNotify a summary under fixed id 2 and a child keyed by the first date's hash.
 * clearNotification clears only id 2.
 */
package com.motorola.ptt.notification.workday

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager

import com.motorola.ptt.MainActivity
import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.notification.BaseNotificationManager

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Locale

object WorkdayNotificationManager : BaseNotificationManager() {

    private const val CHANNEL_WORKDAY_ID = "channel_workday_id"
    private const val GROUP_KEY_WORKDAY = "com.motorola.ptt.notification.workday"
    /**
     * Summary id 2, distinct from the survey (11, 12) and task (0) ids.
     */
    const val WORKDAY_NOTIFICATION_TYPE_ID = 2

    enum class WorkdayNotificationType(val id: Int) {
        Summary(WORKDAY_NOTIFICATION_TYPE_ID),
    }

    /**
     * Only on API 26 and later; registers the one low-importance workday channel.
     */
    override fun createChannels(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channels = ArrayList<NotificationChannel>()
            channels.add(
                createChannel(
                    context = context,
                    channelId = CHANNEL_WORKDAY_ID,
                    nameResource = R.string.notif_channel_workday,
                    importance = NotificationManager.IMPORTANCE_LOW
                )
            )

            getNotificationManager().createNotificationChannels(
                channels
            )
        }
    }

    private const val TAG = "WorkdayNotificationManager"

    fun clearNotification() {
        for (currentType in WorkdayNotificationType.values()) {
            clearNotification(currentType.id)
        }
    }

    /**
     * When the notification is enabled, dates must not be empty, since first() throws
     * NoSuchElementException on an empty list, and each entry must be a yyyy-MM-dd string.
     */
    fun createNotification(dates: List<String>, operation: String) {
        val app = MainApp.getInstance()
        val areNotificationsEnabled = PreferenceManager.getDefaultSharedPreferences(app)
            .getBoolean("service_enabled", false)
        if (MainApp.isWorkDayFeatureOn() && areNotificationsEnabled) {

            // Only the exact string "update" picks the update title.
            val title = if (operation == "update") {
                app.getString(R.string.notification_update_workday)
            } else {
                app.getString(R.string.notification_workday_content)
            }

            val launchIntent = Intent(Intent.ACTION_MAIN).apply {
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                addCategory(Intent.CATEGORY_LAUNCHER)
                setClass(app, MainActivity::class.java)
                // Schedule tab extras
                putExtra("extra_show_workday", true)
                putExtra("extra_is_workday", true)
                // The first date alone decides where the tap lands, whatever other dates the list
                // holds.
                putExtra("extra_schedule_date", dates.first())
            }
            // The request code is the first date's hash; with FLAG_UPDATE_CURRENT a later call
            // starting on the same date reuses this PendingIntent and gets its new extras.
            val launchPendingIntent = PendingIntent.getActivity(
                app, dates.first().hashCode(),
                launchIntent, PendingIntent.FLAG_UPDATE_CURRENT
            )
            val df = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            // Each yyyy-MM-dd string is parsed and printed in the device's short date style, and
            // the results are joined by ", "; a string that doesn't match makes parse throw
            // ParseException.
            val stringDescription = dates.map {
                DateFormat.getDateInstance(DateFormat.SHORT).format(df.parse(it))
            }.joinToString(", ")

            val notificationBuilder = NotificationCompat.Builder(
                    app,
                CHANNEL_WORKDAY_ID
            )

            notificationBuilder
                .setSmallIcon(R.drawable.ic_notif_workday)
                .setContentTitle(title)
                .setShowWhen(false)
                .setOngoing(false)
                .setAutoCancel(true)
                .setContentIntent(launchPendingIntent)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setColor(ContextCompat.getColor(app, R.color.theme_color))
                .setContentText(stringDescription)
                .setGroup(GROUP_KEY_WORKDAY)

            val workdayNotification = notificationBuilder.build()

            // Called before posting so the channel exists on API 26+.
            createChannels(app)

            // The summary uses BigTextStyle so that a long list of dates can expand to show in
            // full.
            val workdayNotificationGroupSummary =
                NotificationCompat.Builder(
                    app,
                    CHANNEL_WORKDAY_ID
                )
                    .setSmallIcon(R.drawable.ic_notif_workday)
                    .setContentTitle(title)
                    .setContentText(stringDescription)
                    .setGroup(GROUP_KEY_WORKDAY)
                    .setStyle(NotificationCompat.BigTextStyle().bigText(stringDescription))
                    .setContentIntent(launchPendingIntent)
                    .setGroupSummary(true)
                    .setColor(ContextCompat.getColor(app, R.color.theme_color))
                    .setAutoCancel(true)
                    .build()

            // The summary is posted first, under fixed id 2.
            doNotify(
                WorkdayNotificationType.Summary.id,
                workdayNotificationGroupSummary
            )
            // The child id is the first date's hash, so two calls starting on the same date share
            // one id even if their later dates differ.
            doNotify(
                dates.first().hashCode(),
                workdayNotification
            )
        } else {
            OLog.d(
                TAG,
                "Receiving Workday notification, but the feature is not enabled, so it won't be showed"
            )
        }
    }
}
