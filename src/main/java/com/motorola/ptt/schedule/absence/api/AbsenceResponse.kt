/*
 * Expands one absence record spanning a start and end date into one Absence per calendar day,
 * using the record's own time zone for parsing, counting and formatting. An unparseable date logs
 * an error and yields an empty list.
 */
package com.motorola.ptt.schedule.absence.api

import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.schedule.absence.model.Absence
import com.motorola.ptt.schedule.absence.model.AbsenceType
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

data class AbsenceResponse(
    var id: Long? = null,
    var employeeId: Long? = null,
    var type: String = AbsenceType.OTHER.name,
    var description: String,
    var startDate: String,
    var endDate: String,
    var timezone: String
) {

    fun toAbsences(): List<Absence> {
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        // An unrecognised zone id falls back to GMT, so the dates are then read as GMT midnights.
        sdf.timeZone = TimeZone.getTimeZone(timezone)
        val startTs = try {
            sdf.parse(startDate)?.time
        } catch (e: Exception) {
            OLog.e(TAG, "Could not parse start date: $startDate")
            null
        } ?: return emptyList()
        val endTs = try {
            sdf.parse(endDate)?.time
        } catch (e: Exception) {
            OLog.e(TAG, "Could not parse end date: $endDate")
            null
        } ?: return emptyList()
        val dayTs = 1000 * 60 * 60 * 24L
        val zone = sdf.timeZone
        // The offsets shift both instants to local wall-clock time, so a 23-hour daylight-saving
        // span still counts as one day. For example, 2024-03-01 to 2024-03-03 gives 2, so three
        // days are produced, and an end date before the start gives an empty range.
        val totalDays = ((endTs + zone.getOffset(endTs)) - (startTs + zone.getOffset(startTs))) / dayTs
        return (0..totalDays).map { dayOffset ->
            val cal = Calendar.getInstance(zone)
            cal.timeInMillis = startTs
            cal.add(Calendar.DAY_OF_MONTH, dayOffset.toInt())
            sdf.format(cal.time)
        }.map { date ->
            Absence(
                remoteId = this.id,
                description = description,
                type = when (type) {
                    "VACATION" -> AbsenceType.VACATION
                    "MEDICAL" -> AbsenceType.PTO
                    else -> AbsenceType.OTHER
                },
                date = date,
                startTimestamp = startTs,
                endTimestamp = endTs,
                timezone = timezone
            )
        }
    }

    companion object {
        private const val TAG = "AbsenceResponse"
    }
}
