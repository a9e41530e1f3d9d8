/*
 * Holds workday data received through the portal, as strings and numbers, and turns it into a
 * Workday model. getWorkday joins the date with each of the four optional time strings in the zone
 * named by timezone. It then passes those values, together with the other fields unchanged, to the
 * Workday constructor.
 */
package com.motorola.ptt.portal

import com.motorola.ptt.schedule.workday.model.Workday
import com.motorola.ptt.util.DateUtils
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * Every field except timezone and workdayEvent can be reassigned. timezone defaults to "UTC".
 * getWorkday never reads workdayEvent.
 */
data class WorkdayResponse(
    var workdayId: Long? = null,
    var date: String?,
    var startTime: String? = null,
    var startTimeTolerance: Int? = null,
    var endTime: String? = null,
    var endTimeTolerance: Int? = null,
    var interval: Int? = null,
    var intervalStartTime: String? = null,
    var intervalEndTime: String? = null,
    var location: String? = null,
    var locationTolerance: Double? = null,
    var evidenceSupport: Boolean = false,
    var isLocationMandatory: Boolean = false,
    var isRecurrent: Boolean? = null,
    val timezone: String = "UTC",
    val workdayEvent: List<WorkdayEventResponse>? = null,

) {
    /**
     * Each call builds a new Workday from the current field values, so later changes to this
     * response do not reach a Workday built earlier.
     */
    fun getWorkday(): Workday {
        val startTimeLongUtc: Long?
        val endTimeLongUtc: Long?
        val intervalStartTimeLong: Long?
        val intervalEndTimeLong: Long?

        val dateString = date
        // Times are converted only when a date is present; a missing date leaves all four time
        // fields null.
        if (dateString != null) {
            val simpleDateFormat = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
            simpleDateFormat.timeZone = TimeZone.getTimeZone("UTC")

            // A null time stays null. Otherwise DateUtils.buildDate receives the date, the time
            // string and the zone, and the .time of its result is kept. If the timezone ID is
            // unknown, TimeZone.getTimeZone falls back to GMT.
            startTimeLongUtc = startTime?.let {
                DateUtils.buildDate(dateString, it, TimeZone.getTimeZone(timezone)).time
            }
            endTimeLongUtc = endTime?.let {
                DateUtils.buildDate(dateString, it, TimeZone.getTimeZone(timezone)).time
            }
            intervalStartTimeLong = intervalStartTime?.let {
                DateUtils.buildDate(dateString, it, TimeZone.getTimeZone(timezone)).time
            }
            intervalEndTimeLong = intervalEndTime?.let {
                DateUtils.buildDate(dateString, it, TimeZone.getTimeZone(timezone)).time
            }
        } else {
            // Missing date: no times are converted
            startTimeLongUtc = null
            endTimeLongUtc = null
            intervalStartTimeLong = null
            intervalEndTimeLong = null
        }

        // Arguments are positional, so their order must match the Workday constructor. The first
        // argument is null, and workdayId goes second to last, just before timezone.
        return Workday(
            null,
            date,
            startTimeLongUtc,
            startTimeTolerance,
            endTimeLongUtc,
            endTimeTolerance,
            intervalStartTimeLong,
            intervalEndTimeLong,
            interval,
            location,
            locationTolerance,
            evidenceSupport,
            isLocationMandatory,
            isRecurrent,
            workdayId,
            timezone
        )
    }
}
