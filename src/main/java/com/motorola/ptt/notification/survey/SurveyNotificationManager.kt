/*
 * Posts a low-importance, grouped notification about a survey version mismatch, and can clear it
 * again. createNotification checks the "service_enabled" preference and builds a child
 * notification and a group summary, both of which open MainActivity. It then registers the channel
 * and hands the summary, then the child, to doNotify. clearNotification walks the type enum and
 * clears each fixed id; the object keeps no mutable state.
 */
package com.motorola.ptt.notification.survey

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
import com.motorola.ptt.schedule.trade.survey.model.Survey

object SurveyNotificationManager : BaseNotificationManager() {

    /**
     * Shared by the child and the summary, so the one channel registered in createChannels covers
     * both.
     */
    private const val CHANNEL_SURVEY_ID = "channel_survey_id"
    private const val GROUP_KEY_NOTIFICATION = "com.motorola.ptt.notification.survey"

    private const val TAG = "SurveyNotificationManager"
    private const val SURVEY_NOTIFICATION_ID = 11

    /**
     * Public summary id; it differs from the task (0) and workday (2) summary ids.
     */
    const val SURVEY_SUMMARY_NOTIFICATION_ID = 12

    /**
     * Its ids, 12 for Summary and 11 for Survey, are the ones clearNotification clears.
     */
    enum class SurveyNotificationType(val id: Int) {
        Summary(SURVEY_SUMMARY_NOTIFICATION_ID),
        Survey(SURVEY_NOTIFICATION_ID),
    }

    /**
     * Below API 26 (Android O) channels don't exist, so nothing is registered; from 26 on, the
     * single low-importance survey channel is created.
     */
    override fun createChannels(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channels = ArrayList<NotificationChannel>()
            channels.add(
                createChannel(
                    context = context,
                    channelId = CHANNEL_SURVEY_ID,
                    nameResource = R.string.notif_channel_survey,
                    importance = NotificationManager.IMPORTANCE_LOW
                )
            )
            getNotificationManager().createNotificationChannels(
                channels
            )
        }
    }

    fun clearNotification() {
        for (currentType in SurveyNotificationType.values()) {
            clearNotification(currentType.id)
        }
    }

    /**
     * The survey only supplies its hashCode as the child's id, so two surveys with equal hash
     * codes share one notification slot.
     */
    fun createNotification(survey: Survey, formTitle: String?) {
        val app = MainApp.getInstance()
        // Defaults to false, so a missing key means nothing is shown.
        val areNotificationsEnabled = PreferenceManager.getDefaultSharedPreferences(app)
            .getBoolean("service_enabled", false)
        val mismatchSurveyVersionTitle: String = app.getString(R.string.error_survey_version_mismatch_notif)
        if (areNotificationsEnabled) {
            val launchIntent = Intent(Intent.ACTION_MAIN).apply {
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                addCategory(Intent.CATEGORY_LAUNCHER)
                setClass(app, MainActivity::class.java)
            }
            // Fixed request code 0 with FLAG_ONE_SHOT, so the tap intent can be sent only once.
            val launchPendingIntent = PendingIntent.getActivity(
                app, 0,
                launchIntent, PendingIntent.FLAG_ONE_SHOT
            )

            val surveyNotificationBuilder: NotificationCompat.Builder
            surveyNotificationBuilder =
                NotificationCompat.Builder(
                    app,
                    CHANNEL_SURVEY_ID
                )

            surveyNotificationBuilder
                .setSmallIcon(R.drawable.ic_icon_task)
                .setContentTitle(mismatchSurveyVersionTitle)
                .setGroup(GROUP_KEY_NOTIFICATION)
                .setOngoing(false)
                .setAutoCancel(true)
                .setContentIntent(launchPendingIntent)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setColor(ContextCompat.getColor(app, R.color.theme_color))

            // With a null formTitle the child has a title but no body text.
            if (formTitle != null) {
                surveyNotificationBuilder.setContentText(app.getString(R.string.survey_version_mismatch_notif, formTitle))
            }

            val surveyNotification = surveyNotificationBuilder.build()

            // Runs before doNotify so that on API 26+ the channel exists when both notifications
            // are posted.
            createChannels(app)

            val surveyNotificationGroupSummary =
                NotificationCompat.Builder(
                    app,
                    CHANNEL_SURVEY_ID
                )
                    .setSmallIcon(R.drawable.ic_icon_task)
                    .setContentTitle(mismatchSurveyVersionTitle)
                    .setGroup(GROUP_KEY_NOTIFICATION)
                    .setContentIntent(launchPendingIntent)
                    .setGroupSummary(true)
                    .setAutoCancel(true)
                    .setColor(ContextCompat.getColor(app, R.color.theme_color))
                    .build()

            // The summary goes first under id 12, then the child under the survey's hash code.
            doNotify(SurveyNotificationType.Summary.id, surveyNotificationGroupSummary)
            doNotify(survey.hashCode(), surveyNotification)
        } else {
            OLog.d(
                TAG,
                "Tried to send survey and failed, but service is not enabled, so it won't be showed"
            )
        }
    }
}
