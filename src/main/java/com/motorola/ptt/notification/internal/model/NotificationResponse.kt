/*
 * Converts a server notification payload into InternalNotification objects, each carrying a
 * localized description text. toInternalNotification walks the notifications list. For each entry
 * it parses the UTC timestamp with getTimestamp and the yyyy-MM-dd event date with
 * getFormattedEventDate, then hands the resulting pair to getDescription. getDescription picks a
 * string resource by notification type and by whether the event day is yesterday or earlier,
 * tomorrow or later, or neither; it fills in the name, the formatted date and, for delay and
 * early-end types, a time shifted by the offset through getEstimatedTime. String lookup and date
 * formatting go through MainApp.getInstance(), so the application instance must exist before
 * conversion.
 */
package com.motorola.ptt.notification.internal.model

import android.text.format.DateUtils.FORMAT_SHOW_DATE
import android.text.format.DateUtils.FORMAT_SHOW_YEAR
import android.text.format.DateUtils.MINUTE_IN_MILLIS
import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.util.DateUtils
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Both fields are nullable vars; a null notifications list converts like an empty one, and
 * notificationsCount is not read by the conversion.
 */
internal data class NotificationResponse(
    var notificationsCount: Int? = null,
    var notifications: List<NotificationsResponse>? = null
) {

    /**
     * Returns one InternalNotification per entry, in the same order as the response list, so an
     * empty or null list yields an empty result.
     */
    fun toInternalNotification(): List<InternalNotification> {
        val notifications = mutableListOf<InternalNotification>()

        this.notifications.orEmpty().forEach { notification ->
            val timestamp = getTimestamp(notification.notificationDate)

            // id stays null here and the server id is kept as remoteId. Type and status are rebuilt
            // from their raw strings.
            val internalNotification = InternalNotification(
                id = null,
                remoteId = notification.id,
                type = NotificationType(notification.type),
                timestamp = timestamp,
                description = getDescription(
                    name = notification.name,
                    eventDate = getFormattedEventDate(notification.eventDate),
                    type = NotificationType(notification.type),
                    offset = notification.offset,
                    startTime = notification.workdayStartTime,
                    timezone = notification.timezone,
                    endTime = notification.workdayEndTime,
                ),
                ufmi = notification.ufmi,
                name = notification.name,
                status = NotificationStatus(notification.status)
            )

            notifications.add(internalNotification)
        }

        return notifications
    }

    /**
     * eventDate.first is the epoch millis used for the past and future checks, and
     * eventDate.second is the display text. Past wordings add that date and today wordings leave
     * it out. Only WORKDAY_SKIP, WORKDAY_DELAY, WORKDAY_END_EARLY and TASK_PENDING have a separate
     * future wording; for every other listed type a future date falls into the today wording.
     * Unlisted types get error_undefined.
     */
    fun getDescription(
        name: String,
        eventDate: Pair<Long, String>,
        type: NotificationType,
        offset: Int?,
        startTime: String?,
        timezone: String?,
        endTime: String?,
    ): String {
        // run makes the application instance the receiver, so each getString below resolves
        // against its resources.
        return MainApp.getInstance().run {
            when (type) {
                NotificationType.WORKDAY_START_DELAYED -> {
                    // The past check runs first, and the today wording is whatever remains, so a
                    // date from tomorrow or later also lands in the today branch for this type.
                    val isPastDate = isDateInPast(eventDate.first)
                    if (isPastDate) {
                        getString(
                            R.string.notification_past_workday_start_delayed,
                            name,
                            eventDate.second
                        )
                    } else {
                        getString(
                            R.string.notification_today_workday_start_delayed,
                            name
                        )
                    }
                }

                NotificationType.WORKDAY_STOP_DELAYED -> {
                    val isPastDate = isDateInPast(eventDate.first)
                    if (isPastDate) {
                        getString(
                            R.string.notification_past_workday_stop_delayed,
                            name,
                            eventDate.second
                        )
                    } else {
                        getString(
                            R.string.notification_today_workday_stop_delayed,
                            name
                        )
                    }
                }

                NotificationType.WORKDAY_OBSERVATION -> {
                    val isPastDate = isDateInPast(eventDate.first)
                    if (isPastDate) {
                        getString(
                            R.string.notification_past_workday_observation,
                            name,
                            eventDate.second
                        )
                    } else {
                        getString(
                            R.string.notification_today_workday_observation,
                            name
                        )
                    }
                }

                NotificationType.WORKDAY_SKIP -> {
                    val isPastDate = isDateInPast(eventDate.first)
                    // For example, an event from yesterday takes the past string with its date,
                    // one two days ahead takes the future string with its date, and one from today
                    // takes the today string with only the name.
                    val isFutureDate = isDateInFuture(eventDate.first)
                    if (isPastDate) {
                        getString(
                            R.string.notification_past_workday_skip,
                            name,
                            eventDate.second
                        )
                    } else if (isFutureDate) {
                        getString(
                            R.string.notification_future_workday_skip,
                            name,
                            eventDate.second
                        )
                    } else {
                        getString(
                            R.string.notification_today_workday_skip,
                            name
                        )
                    }
                }

                NotificationType.WORKDAY_DELAY -> {
                    // A missing offset counts as 0 minutes and a missing timezone as UTC. A
                    // missing start time becomes an empty string, which fails to parse, so
                    // getEstimatedTime returns it unchanged and the text gets an empty time.
                    val time = getEstimatedTime(
                        isDelay = true,
                        minutes = offset ?: 0,
                        time = startTime ?: "",
                        timezone = timezone ?: "UTC"
                    )
                    val isPastDate = isDateInPast(eventDate.first)
                    val isFutureDate = isDateInFuture(eventDate.first)
                    if (isPastDate) {
                        getString(
                            R.string.notification_past_workday_delay,
                            name,
                            time,
                            eventDate.second
                        )
                    } else if (isFutureDate) {
                        getString(
                            R.string.notification_future_workday_delay,
                            name,
                            time,
                            eventDate.second
                        )
                    } else {
                        getString(
                            R.string.notification_today_workday_delay,
                            name,
                            time
                        )
                    }
                }

                NotificationType.WORKDAY_END_EARLY -> {
                    // The offset is subtracted from the workday end time, so an end of 18:00 with
                    // offset 30 gives 17:30.
                    val time = getEstimatedTime(
                        isDelay = false,
                        minutes = offset ?: 0,
                        time = endTime ?: "",
                        timezone = timezone ?: "UTC"
                    )
                    val isPastDate = isDateInPast(eventDate.first)
                    val isFutureDate = isDateInFuture(eventDate.first)
                    if (isPastDate) {
                        getString(
                            R.string.notification_past_workday_end_early,
                            name,
                            time,
                            eventDate.second
                        )
                    } else if (isFutureDate) {
                        getString(
                            R.string.notification_future_workday_end_early,
                            name,
                            time,
                            eventDate.second
                        )
                    } else {
                        getString(
                            R.string.notification_today_workday_end_early,
                            name,
                            time
                        )
                    }
                }

                NotificationType.TASK_START_DELAYED -> {
                    val isPastDate = isDateInPast(eventDate.first)
                    if (isPastDate) {
                        getString(
                            R.string.notification_past_task_start_delayed,
                            name,
                            eventDate.second
                        )
                    } else {
                        getString(
                            R.string.notification_today_task_start_delayed,
                            name
                        )
                    }
                }

                NotificationType.TASK_STOP_DELAYED -> {
                    val isPastDate = isDateInPast(eventDate.first)
                    if (isPastDate) {
                        getString(
                            R.string.notification_past_task_stop_delayed,
                            name,
                            eventDate.second
                        )
                    } else {
                        getString(
                            R.string.notification_today_task_stop_delayed,
                            name
                        )
                    }
                }
                // TASK_PENDING is the only task type with a future wording, which carries the date
                // like the past one.
                NotificationType.TASK_PENDING -> {
                    val isPastDate = isDateInPast(eventDate.first)
                    val isFutureDate = isDateInFuture(eventDate.first)
                    if (isPastDate) {
                        getString(
                            R.string.notification_past_task_pending,
                            name,
                            eventDate.second
                        )
                    } else if (isFutureDate) {
                        getString(
                            R.string.notification_future_task_pending,
                            name,
                            eventDate.second
                        )
                    } else {
                        getString(
                            R.string.notification_today_task_pending,
                            name
                        )
                    }
                }

                NotificationType.TASK_DONE_INCOMPLETED -> {
                    val isPastDate = isDateInPast(eventDate.first)
                    if (isPastDate) {
                        getString(
                            R.string.notification_past_task_done_incompleted,
                            name,
                            eventDate.second
                        )
                    } else {
                        getString(
                            R.string.notification_today_task_done_incompleted,
                            name
                        )
                    }
                }

                NotificationType.TASK_STARTED_OUT_OF_RANGE -> {
                    val isPastDate = isDateInPast(eventDate.first)
                    if (isPastDate) {
                        getString(
                            R.string.notification_past_task_started_out_of_range,
                            name,
                            eventDate.second
                        )
                    } else {
                        getString(
                            R.string.notification_today_task_started_out_of_range,
                            name
                        )
                    }
                }
                NotificationType.OUT_OF_RANGE -> {
                    val isPastDate = isDateInPast(eventDate.first)
                    if (isPastDate) {
                        getString(
                            R.string.notification_past_out_of_range,
                            name,
                            eventDate.second
                        )
                    } else {
                        getString(
                            R.string.notification_today_out_of_range,
                            name
                        )
                    }
                }

                NotificationType.TURN_OFF_GPS -> {
                    val isPastDate = isDateInPast(eventDate.first)
                    if (isPastDate) {
                        getString(
                            R.string.notification_past_turn_off_gps,
                            name,
                            eventDate.second
                        )
                    } else {
                        getString(
                            R.string.notification_today_turn_off_gps,
                            name
                        )
                    }
                }

                NotificationType.BLOCKED_GPS -> {
                    val isPastDate = isDateInPast(eventDate.first)
                    if (isPastDate) {
                        getString(
                            R.string.notification_past_blocked_gps,
                            name,
                            eventDate.second
                        )
                    } else {
                        getString(
                            R.string.notification_today_blocked_gps,
                            name
                        )
                    }
                }

                NotificationType.TURN_OFF_CONNECTION -> {
                    val isPastDate = isDateInPast(eventDate.first)
                    if (isPastDate) {
                        getString(
                            R.string.notification_past_turn_off_connection,
                            name,
                            eventDate.second
                        )
                    } else {
                        getString(
                            R.string.notification_today_turn_off_connection,
                            name
                        )
                    }
                }

                else -> getString(R.string.error_undefined)
            }
        }


    }

    /**
     * The text is read as yyyy-MM-dd HH:mm:ss in UTC and returned as epoch millis, for example
     * "1970-01-01 00:01:00" becomes 60000. If parsing throws, the method logs and uses the current
     * time, so one bad date does not stop the whole list from converting.
     */
    fun getTimestamp(notificationDate: String): Long {
        // Each call builds its own formatter, so no SimpleDateFormat instance is shared between
        // calls.
        val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }
        val date = try {
            dateFormat.parse(notificationDate)
        } catch (e: Exception) {
            OLog.d(TAG, "Error at try parse notification date: ${e.message}")
            Date()
        }

        // parse's result is nullable in Kotlin, so a null date also falls back to the current
        // time.
        return date?.time ?: Date().time
    }

    /**
     * Both date checks delegate to the app's DateUtils helper, taking the millis produced by
     * getFormattedEventDate.
     */
    private fun isDateInPast(date: Long): Boolean {
        return DateUtils.isYesterdayOrBefore(date)
    }

    private fun isDateInFuture(date: Long): Boolean {
        return DateUtils.isTomorrowOrAfter(date)
    }

    // minutes is the offset. For a delay the result is time + offset,
    // otherwise time - offset, formatted as HH:mm in the given timezone.
    private fun getEstimatedTime(
        isDelay: Boolean,
        minutes: Int,
        time: String,
        timezone: String
    ): String {
        // The time is parsed and formatted in the same zone, so the zone cancels out and the
        // result simply moves the clock time. The sum wraps past midnight: 23:45 plus 30 minutes
        // gives 00:15. TimeZone.getTimeZone returns GMT for an unknown zone ID.
        val dateFormat = SimpleDateFormat("HH:mm", Locale.getDefault()).apply {
            timeZone = TimeZone.getTimeZone(timezone)
        }
        val date = try {
            dateFormat.parse(time)
        } catch (e: Exception) {
            OLog.d(TAG, "Error at try parse estimated time: ${e.message}")
            // On a parse failure, such as an empty string, the input string is returned as the
            // time text.
            return time
        }

        // Int times the Long constant gives a Long, so large offsets do not overflow Int. For
        // example, 30 minutes becomes 1,800,000 ms.
        val offsetMillis = minutes * MINUTE_IN_MILLIS

        val result = if (isDelay) {
            dateFormat.format(date?.time?.plus(offsetMillis))
        } else {
            dateFormat.format(date?.time?.minus(offsetMillis))
        }

        return result
    }

    // eventTime format: yyyy-MM-dd
    // Returns the timestamp and the formatted date, showing the year only
    // when it differs from the current one.
    private fun getFormattedEventDate(
        eventTime: String
    ): Pair<Long, String> {
        // No time zone is set, so the date is read as local midnight in the device's default zone,
        // unlike the UTC parsing in getTimestamp.
        val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        // Nothing catches a failure here, so a malformed eventDate raises ParseException out of
        // toInternalNotification. A null result becomes 0L.
        val date = dateFormat.parse(eventTime)
        val dateInLong = date?.time ?: 0L

        // The year is shown only when the event's year differs from the current one, so a date
        // from last year shows its year and one from this year shows only the month and day.
        val currentYear = Calendar.getInstance().get(Calendar.YEAR)
        val currentCalendar = Calendar.getInstance().apply {
            timeInMillis = dateInLong
        }
        val isDifferentYear = currentYear != currentCalendar.get(Calendar.YEAR)

        val includeYear = if (isDifferentYear) {
            FORMAT_SHOW_YEAR
        } else {
            0
        }

        // The flags are bit masks combined with or; when includeYear is 0, FORMAT_SHOW_DATE stays
        // alone.
        val format = FORMAT_SHOW_DATE or includeYear

        return Pair(
            dateInLong, DateUtils.formatDateTime(
                MainApp.getInstance(),
                dateInLong,
                format
            )
        )
    }

    companion object {
        /**
         * Tag for the OLog debug messages written when a date or time fails to parse.
         */
        const val TAG = "NotificationResponse"
    }
}
