/*
 * Turns a push message into stored internal notifications and then requests the profiles of the
 * users it mentions. The message map must hold a single value, a JSON object whose "data" array
 * lists the entries. parseFcmMessage reads each entry that is not VISUALIZED, formats its event
 * date with getFormattedEventDate and builds localized text with getDescription, which calls
 * getEstimatedTime for the delay and end-early types. It sets a shared-preferences flag and passes
 * each result to InternalNotificationManager. A second pass over the same array collects every
 * ufmi for ProfileRepository.
 */
package com.motorola.ptt.firebase

import android.text.format.DateUtils.FORMAT_SHOW_DATE
import android.text.format.DateUtils.FORMAT_SHOW_YEAR
import androidx.preference.PreferenceManager
import com.google.gson.JsonParser
import com.google.gson.JsonSyntaxException
import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.model.profile.Profile
import com.motorola.ptt.notification.internal.InternalNotificationManager
import com.motorola.ptt.notification.internal.model.InternalNotification
import com.motorola.ptt.notification.internal.model.NotificationStatus
import com.motorola.ptt.notification.internal.model.NotificationType
import com.motorola.ptt.repository.ProfileRepository
import com.motorola.ptt.util.DateUtils
import com.motorola.ptt.util.invoke
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class InternalPushNotificationService {
    /**
     * Returns nothing. It stops early only when the map shape or the JSON is invalid, and in those
     * cases no notification is created and no profiles are requested.
     */
    fun parseFcmMessage(data: Map<String,String>) {
        OLog.d(TAG, "data: $data")

        // The map must hold exactly one entry. Only its value is used and its key is ignored, so
        // an empty map or a map with two entries is logged and dropped.
        if (data.size != 1){
            OLog.w(TAG, "We expect only one json as a root object")
            return
        }

        val firebaseJsonString = data.values.first()

        // Only JsonSyntaxException is caught here, and the later asJsonObject call expects the
        // parsed root to be a JSON object.
        val firebaseJson = try {
            JsonParser().parse(firebaseJsonString)
        } catch (e: JsonSyntaxException) {
            OLog.e(TAG, "Wrapper $firebaseJsonString is not JSON parsable")
            return
        }

        val application = MainApp.getInstance()

        // The value under "data" is read as an array of objects, once by the loop below and again
        // for the profile list.
        val operationData = firebaseJson.asJsonObject.invoke("data")

        // PROCESSING INTERNAL NOTIFICATIONS
        operationData?.asJsonArray?.forEach { jsonElement ->
            val jsonObject = jsonElement.asJsonObject

            // GETTING STATUS OF NOTIFICATION
            val status = jsonObject("status")?.asString.let {
                NotificationStatus(it)
            }

            // Entries already marked VISUALIZED produce no notification and do not set the update
            // flag, but the second pass below still adds their ufmi to the profile request.
            if (status != NotificationStatus.VISUALIZED) {
                // GETTING NOTIFICATION DATE
                val notificationTimeStr =
                    try {
                        // A missing notificationDate becomes an empty string, which the parser
                        // below rejects, so the timestamp ends up as 0.
                        jsonObject("notificationDate")?.asString ?: ""
                    } catch (e: java.lang.Exception) {
                        OLog.e(TAG, "Error trying to parse notification date.")
                        ""
                    }

                //PARSING NOTIFICATION DATE & GETTING IT IN MILLI SECONDS
                val notificationTime: Date? =
                    try {
                        // A new formatter is built for each entry. It parses in the device's
                        // default time zone, and the whole "yyyy-MM-dd HH:mm:ss" pattern must
                        // match, otherwise ParseException leads to null.
                        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(
                            notificationTimeStr
                        )
                    } catch (e: ParseException) {
                        OLog.e(TAG, "Error trying to parse notification date.")
                        null
                    }
                // Epoch milliseconds of the notification, or 0 when the date was missing or could
                // not be parsed.
                val notificationTimeLong = notificationTime?.time ?: 0L

                // GETTING EVENT DATE
                val eventTime = jsonObject("eventDate")?.asString ?: ""

                // GETTING NOTIFICATION TYPE AND OTHER INFORMATION
                val notificationType = jsonObject("type")?.asString.let {
                    NotificationType(it)
                }

                val contactName = jsonObject("name")?.asString ?: ""
                // The offset is in minutes, and getEstimatedTime uses it only for WORKDAY_DELAY
                // and WORKDAY_END_EARLY. It defaults to 0, which leaves the workday time
                // unchanged.
                val offsetInMinutes = jsonObject("offset")?.asInt ?: 0
                val workdayStartTime = jsonObject("workdayStartTime")?.asString ?: ""
                val workdayEndTime = jsonObject("workdayEndTime")?.asString ?: ""
                // The zone ID applies only to the workday "HH:mm" times in getEstimatedTime. The
                // event and notification dates still use the device's zone.
                val gmtTimezone = jsonObject("timezone")?.asString ?: "UTC"

                // FLAG THAT NOTIFICATIONS HAVE BEEN UPDATED
                val prefs = PreferenceManager.getDefaultSharedPreferences(application)
                // This is written once for every non-visualized entry, before that entry's
                // notification is created, and apply() saves it asynchronously.
                prefs.edit().putBoolean("preference_update_notifications", true).apply()

                // GETTING THE EVENT TIME INFO IN A NOT EPOCH PATTERN SO THAT IT WILL BE UNDERSTANDABLE BY THE USER
                val formattedEventDate = getFormattedEventDate(eventTime)

                // GETTING DESCRIPTION FOR EACH TYPE OF NOTIFICATION
                val description = try {
                    // The only ParseException expected here comes from getEstimatedTime, when a
                    // workday time for a delay or end-early entry is not "HH:mm" (an empty string
                    // included). In that case the generic undefined-error text becomes the
                    // description.
                    getDescription(
                        contactName,
                        formattedEventDate,
                        notificationType,
                        offsetInMinutes,
                        workdayStartTime,
                        workdayEndTime,
                        gmtTimezone)
                } catch (e: ParseException) {
                    OLog.e(TAG, "Error trying to parse workday time.")
                    application.getString(R.string.error_undefined)
                }

                // GETTING THE USER FMI
                val userFmi = jsonObject("ufmi")?.asString ?: ""

                // CREATING AN INTERNAL NOTIFICATION WITH FINAL DESCRIPTION
                InternalNotificationManager.createNotification(
                    InternalNotification(
                        timestamp = notificationTimeLong,
                        type = notificationType,
                        description = description,
                        ufmi = userFmi,
                        status = status
                    )
                )
            }
        }

        // EXTRACTING THE USER FMIS FROM INTERNAL NOTIFICATIONS AND REQUESTING THEIR PROFILES
        val usersListFromPushNotification = operationData?.asJsonArray?.map {
            // Every array element is mapped, including VISUALIZED ones, and a missing ufmi gives a
            // Profile with an empty ufmi. When "data" is absent the list is empty.
            Profile(ufmi = it.asJsonObject.invoke("ufmi")?.asString ?: "")
        } ?: arrayListOf()

        // This runs on every parsed message, even when the list is empty. A new repository is
        // built from the application for each call.
        ProfileRepository(application).getProfiles(usersListFromPushNotification, true, true)
    }

    /**
     * Picks one string resource per notification type, and a variant chosen by the two day flags
     * of eventDay.first. The formatted date in eventDay.second is passed only to past and future
     * variants. Types with no future variant use their today text whenever isPast is false. A
     * ParseException can come only from getEstimatedTime.
     */
    @Throws(ParseException::class)
    fun getDescription(
        name: String,
        eventDay: Pair<Long, String>,
        type: NotificationType,
        offset: Int,
        workdayStartTime: String?,
        workdayEndTime: String?,
        timezone: String
    ): String {
        /**
         * eventDay is a pair, which first argument is the time in millis,
         * and the second is the event time formatted in a non epoch time-pattern
         */
        val application = MainApp.getInstance()
        // Both flags come from the project's DateUtils. When neither is set, the today variant is
        // chosen.
        val isFuture = DateUtils.isTomorrowOrAfter(eventDay.first)
        val isPast = DateUtils.isYesterdayOrBefore(eventDay.first)

        // Any type not listed here, including one the NotificationType constructor could not
        // match, falls to the final branch and gets the undefined-error text.
        return when (type) {
            NotificationType.WORKDAY_START_DELAYED -> {
                if (isPast) {
                    application.getString(R.string.notification_past_workday_start_delayed, name, eventDay.second)
                } else {
                    application.getString(R.string.notification_today_workday_start_delayed, name)
                }
            }

            NotificationType.WORKDAY_STOP_DELAYED -> {
                if (isPast) {
                    application.getString(R.string.notification_past_workday_stop_delayed, name, eventDay.second)
                } else {
                    application.getString(R.string.notification_today_workday_stop_delayed, name)
                }
            }

            NotificationType.WORKDAY_OBSERVATION -> {
                if (isPast) {
                    application.getString(
                        R.string.notification_past_workday_observation,
                        name,
                        eventDay.second
                    )
                } else {
                    application.getString(R.string.notification_today_workday_observation, name)
                }
            }

            // isPast is tested before isFuture, so it wins if both were ever true. The today text
            // is the fallback when both are false.
            NotificationType.WORKDAY_SKIP -> {
                when {
                     isPast -> {
                        application.getString(
                            R.string.notification_past_workday_skip,
                            name,
                            eventDay.second
                        )
                    }
                     isFuture -> {
                        application.getString(
                            R.string.notification_future_workday_skip,
                            name,
                            eventDay.second
                        )
                    }
                    else -> {
                        application.getString(R.string.notification_today_workday_skip, name)
                    }
                }
            }

            NotificationType.WORKDAY_DELAY -> {
                // The delay is added to the workday start time. For example, start "08:00" with
                // offset 30 gives "08:30". A null start becomes "", which makes the parse throw
                // ParseException.
                val calculatedDelayTime = getEstimatedTime(true, offset, workdayStartTime ?: "", timezone)
                when {
                    isPast -> {
                        application.getString(
                            R.string.notification_past_workday_delay,
                            name,
                            calculatedDelayTime,
                            eventDay.second
                        )
                    }
                    isFuture -> {
                        application.getString(
                            R.string.notification_future_workday_delay,
                            name,
                            calculatedDelayTime,
                            eventDay.second
                        )
                    }
                    else -> {
                        application.getString(R.string.notification_today_workday_delay, name, calculatedDelayTime)
                    }
                }
            }

            NotificationType.WORKDAY_END_EARLY -> {
                // The offset is subtracted from the workday end time. For example, end "18:00"
                // with offset 45 gives "17:15". A null end becomes "" and throws ParseException.
                val calculatedEndEarlyTime = getEstimatedTime(false, offset, workdayEndTime ?: "", timezone)
                when {
                    isPast -> {
                        application.getString(
                            R.string.notification_past_workday_end_early,
                            name,
                            calculatedEndEarlyTime,
                            eventDay.second
                        )
                    }
                    isFuture -> {
                        application.getString(
                            R.string.notification_future_workday_end_early,
                            name,
                            calculatedEndEarlyTime,
                            eventDay.second
                        )
                    }
                    else -> {
                        application.getString(R.string.notification_today_workday_end_early, name, calculatedEndEarlyTime)
                    }
                }
            }

            NotificationType.TASK_START_DELAYED -> {
                if (isPast) {
                    application.getString(
                        R.string.notification_past_task_start_delayed,
                        name,
                        eventDay.second
                    )
                } else {
                    application.getString(
                        R.string.notification_today_task_start_delayed,
                        name
                    )
                }
            }

            NotificationType.TASK_STOP_DELAYED -> {
                if (isPast) {
                    application.getString(
                        R.string.notification_past_task_stop_delayed,
                        name,
                        eventDay.second
                    )
                } else {
                    application.getString(
                        R.string.notification_today_task_stop_delayed,
                        name
                    )
                }
            }

            NotificationType.TASK_PENDING -> {
                when {
                    isPast -> {
                        application.getString(
                            R.string.notification_past_task_pending,
                            name,
                            eventDay.second
                        )
                    }
                    isFuture -> {
                        application.getString(
                            R.string.notification_future_task_pending,
                            name,
                            eventDay.second
                        )
                    }
                    else -> {
                        application.getString(R.string.notification_today_task_pending, name)
                    }
                }
            }

            NotificationType.TASK_DONE_INCOMPLETED -> {
                if (isPast) {
                    application.getString(
                        R.string.notification_past_task_done_incompleted,
                        name,
                        eventDay.second
                    )
                } else {
                    application.getString(
                        R.string.notification_today_task_done_incompleted,
                        name
                    )
                }
            }

            NotificationType.TASK_STARTED_OUT_OF_RANGE -> {
                if (isPast) {
                    application.getString(
                        R.string.notification_past_task_started_out_of_range,
                        name,
                        eventDay.second
                    )
                } else {
                    application.getString(
                        R.string.notification_today_task_started_out_of_range,
                        name
                    )
                }
            }

            NotificationType.OUT_OF_RANGE -> {
                if (isPast) {
                    application.getString(R.string.notification_past_out_of_range, name, eventDay.second)
                } else {
                    application.getString(R.string.notification_today_out_of_range, name)
                }
            }

            NotificationType.TURN_OFF_GPS -> {
                if (isPast) {
                    application.getString(
                        R.string.notification_past_turn_off_gps,
                        name,
                        eventDay.second
                    )
                } else {
                    application.getString(R.string.notification_today_turn_off_gps, name)
                }
            }

            NotificationType.BLOCKED_GPS -> {
                if (isPast) {
                    application.getString(
                        R.string.notification_past_blocked_gps,
                        name,
                        eventDay.second
                    )
                } else {
                    application.getString(R.string.notification_today_blocked_gps, name)
                }
            }

            NotificationType.TURN_OFF_CONNECTION -> {
                if (isPast) {
                    application.getString(
                        R.string.notification_past_turn_off_connection,
                        name,
                        eventDay.second
                    )
                } else {
                    application.getString(R.string.notification_today_turn_off_connection, name)
                }
            }
            else -> {
                application.getString(R.string.error_undefined)
            }
        }
    }

    /**
     * Returns the event's epoch milliseconds together with a display string, which getDescription
     * reads as first and second. The "yyyy-MM-dd" date is parsed in the device's zone, so the
     * millis mark local midnight. Any exception is logged and turns the millis into 0, which is
     * then formatted like a real date.
     */
    private fun getFormattedEventDate(eventTime: String): Pair<Long, String> {
        val timeInMillis =
            try {
                val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(eventTime)
                simpleDateFormat?.time ?: 0L
            } catch (e: Exception){
                OLog.e(TAG, "Error trying to parse event time.")
                0L
            }

        // The same Calendar is reused, so the current year must be read before timeInMillis is
        // overwritten with the event time.
        val calendar = Calendar.getInstance()
        val actualYear = calendar[Calendar.YEAR]
        calendar.timeInMillis = timeInMillis
        val eventYear = calendar[Calendar.YEAR]

        // The year is only shown when the event is not in the current year
        val format = if (actualYear != eventYear) FORMAT_SHOW_DATE or
                // For example, an event in the current year shows only day and month, while an
                // event from last year also shows the year.
                FORMAT_SHOW_YEAR else FORMAT_SHOW_DATE

        val formattedDate = DateUtils.formatDateTime(MainApp.getInstance(), timeInMillis, format)

        return Pair(timeInMillis, formattedDate)
    }

    /**
     * Parses an "HH:mm" time in the given zone and moves it by the offset, forward when isDelay is
     * true and backward otherwise. It then formats the result in the same zone. Only the clock
     * time is kept, so results wrap past midnight: "23:50" delayed by 20 gives "00:10". An
     * unrecognized zone ID makes TimeZone.getTimeZone fall back to GMT.
     */
    @Throws(ParseException::class)
    private fun getEstimatedTime(
        isDelay: Boolean,
        offSetInMinutes: Int,
        time: String,
        gmtTimezone: String
    ): String {
        val simpleDateFormat = SimpleDateFormat("HH:mm", Locale.getDefault())

        simpleDateFormat.timeZone = TimeZone.getTimeZone(gmtTimezone)

        val timeInMillis = simpleDateFormat.parse(time)?.time

        // 60000 ms per minute, so 30 minutes gives 1800000 ms. A negative offset shifts the time
        // in the opposite direction.
        val offSetInMillis = 60000L * offSetInMinutes

        val newTime = if (isDelay) timeInMillis?.plus(offSetInMillis)
        else timeInMillis?.minus(offSetInMillis)

        // Passes the Long millis straight to format, which SimpleDateFormat accepts as a Number.
        // The zone set above is used for both parsing and formatting, so the zone itself adds no
        // shift.
        return simpleDateFormat.format(newTime)
    }

    companion object {
        /**
         * Log tag used by every OLog call in this class.
         */
        const val TAG = "InternalPushNotificationService"
    }
}
