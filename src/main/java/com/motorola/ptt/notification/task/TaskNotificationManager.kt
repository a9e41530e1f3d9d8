/*
 * Turns a created or updated task into a grouped notification that opens the schedule tab on the
 * task's start date. createNotification needs both the task feature flag and the "service_enabled"
 * preference. It builds a tap intent and a description from the task's date, time, timezone and
 * title, registers the channel, then passes a summary and a child to doNotify. The child id and
 * the request code both come from the hash of start date plus start time; the summary uses fixed
 * id 0.
 */
package com.motorola.ptt.notification.task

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
import com.motorola.ptt.firebase.CreateTask
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.notification.BaseNotificationManager

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

object TaskNotificationManager : BaseNotificationManager() {

    private const val CHANNEL_ID = "channel_task_id"
    private const val GROUP_KEY_TASK = "com.motorola.ptt.notification.task"
    /**
     * Summary id 0; the only id that clearNotification clears here.
     */
    const val TASK_NOTIFICATION_TYPE_ID = 0

    enum class TaskNotificationType(val id: Int) {
        Summary(TASK_NOTIFICATION_TYPE_ID),
    }

    private const val TAG = "TaskNotificationManager"

    fun createNotification(createdTask: CreateTask, operation: String) {
        OLog.d(TAG, "Created task : $createdTask")
        val app = MainApp.getInstance()
        val areNotificationsEnabled = PreferenceManager.getDefaultSharedPreferences(app)
            .getBoolean("service_enabled", false)

        if (MainApp.isTaskFeatureOn() && areNotificationsEnabled) {

            // Any operation other than exactly "update" gets the new-task wording.
            val title = if (operation == "update") {
                app.getString(R.string.notification_update_task)
            } else {
                app.getString(R.string.notification_task_content)
            }

            val launchIntent = Intent(Intent.ACTION_MAIN).apply {
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                addCategory(Intent.CATEGORY_LAUNCHER)
                setClass(app, MainActivity::class.java)
                // Schedule tab extras
                putExtra("extra_show_task", true)
                putExtra("extra_is_workday", false)
                // The schedule extras ask for the task view, mark it as not a workday and pass the
                // start date.
                putExtra("extra_schedule_date", createdTask.startDate)
            }
            // The request code is the hash of start date and start time joined with no separator;
            // with FLAG_UPDATE_CURRENT a later task at the same date and time reuses this
            // PendingIntent and replaces its extras.
            val launchPendingIntent = PendingIntent.getActivity(
                app, "${createdTask.startDate}${createdTask.startTime}".hashCode(),
                launchIntent, PendingIntent.FLAG_UPDATE_CURRENT
            )
            // The start date and time, joined by a space, must match this pattern for parsing to
            // succeed.
            val df = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
            // Parses in the task's own zone when one is given, else in the device zone. The output
            // format below uses the device zone, so a 09:00 task in a zone one hour ahead of the
            // device reads 08:00.
            createdTask.timezone?.let { timeZoneID ->
                df.timeZone = TimeZone.getTimeZone(timeZoneID)
            }
            // listOfNotNull drops a null entry, so a null title leaves just the time part;
            // otherwise the parts are joined by " - ", giving "dd/MM - HH:mm - title".
            val stringDescription = listOfNotNull(
                df.parse("${createdTask.startDate} ${createdTask.startTime}")?.let {
                    SimpleDateFormat("dd/MM - HH:mm", Locale.getDefault()).format(it)
                } ?: "${createdTask.startDate} - ${createdTask.startTime}",
                createdTask.title
            ).joinToString(" - ")

            val notificationBuilder =
                NotificationCompat.Builder(
                    app,
                    CHANNEL_ID
                )

            notificationBuilder
            .setSmallIcon(R.drawable.ic_notif_task)
                .setContentTitle(title)
                .setShowWhen(false)
                .setOngoing(false)
                .setAutoCancel(true)
                .setContentIntent(launchPendingIntent)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setColor(ContextCompat.getColor(app, R.color.theme_color))
                .setContentText(stringDescription)
                .setGroup(GROUP_KEY_TASK)

            val taskNotification = notificationBuilder.build()
            OLog.d(TAG, "Notification being created:\ttitle: '$title'\tdescription: '$stringDescription'")

            // Registered before either doNotify so the channel exists on API 26+ when the
            // notifications are posted.
            createChannels(app)

            val taskNotificationGroupSummary =
                NotificationCompat.Builder(
                    app,
                    CHANNEL_ID
                )
                    .setSmallIcon(R.drawable.ic_notif_task)
                    .setContentTitle(title)
                    .setContentText(stringDescription)
                    .setGroup(GROUP_KEY_TASK)
                    .setStyle(NotificationCompat.BigTextStyle().bigText(stringDescription))
                    .setContentIntent(launchPendingIntent)
                    .setGroupSummary(true)
                    .setColor(ContextCompat.getColor(app, R.color.theme_color))
                    .setAutoCancel(true)
                    .build()

            doNotify(TaskNotificationType.Summary.id, taskNotificationGroupSummary)
            // Uses the same hash as the request code, so a task at an already notified date and
            // time reuses that notification id.
            doNotify("${createdTask.startDate}${createdTask.startTime}".hashCode(), taskNotification)
        } else {
            OLog.d(
                TAG,
                "Receiving Task notification, but the feature is not enabled, so it won't be showed"
            )
        }
    }

    fun clearNotification() {
        for (currentType in TaskNotificationType.values()) {
            clearNotification(currentType.id)
        }
    }

    override fun createChannels(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channels = ArrayList<NotificationChannel>()
            channels.add(
                createChannel(
                    context = context,
                    channelId = CHANNEL_ID,
                    nameResource = R.string.notif_channel_task,
                    importance = NotificationManager.IMPORTANCE_LOW
                )
            )

            getNotificationManager().createNotificationChannels(channels)
        }
    }
}
