/*
 * Workday holds one scheduled day's times, tolerances, location and remote id, plus a list of
 * events attached after construction. getStatus derives the day's status by checking those events
 * and the date in a fixed priority order. The location is kept as JSON text and parsed on demand.
 * If events is null, every event check returns false.
 */
package com.motorola.ptt.schedule.workday.model

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.motorola.ptt.util.DateUtils
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

data class Workday @JvmOverloads constructor(

    var id: Long? = null,

    var date: String?,

    // Workday start time
    var startTime: Long? = null,
    // The tolerance for the workday start
    var startTimeTolerance: Int? = null,

    // Workday end time
    var endTime: Long? = null,
    // The tolerance for the workday end
    var endTimeTolerance: Int? = null,

    // The interval start time
    var startInterval: Long? = null,
    // The interval end time
    var endInterval: Long? = null,
    // The total interval time
    var interval: Int? = null,

    // The valid location to activate or inactivate the workday
    // Represented as a JSON-formatted string
    var location: String? = null,
    // The acceptance radius for the valid location to activate or inactivate the workday
    var locationTolerance: Double? = null,

    var evidenceSupport: Boolean = false,
    var isLocationMandatory: Boolean = false,
    var isRecurrent: Boolean? = null,

    @SerializedName("workdayId")
    var remoteId: Long? = null,
    var timezone:String = "UTC"
){
    /**
     * Declared outside the constructor, so events is left out of the data class's equals,
     * hashCode, copy and toString.
     */
    var events: List<WorkdayEvent>? = null

    fun parseLocation(): Location? {
        return if (location.isNullOrBlank()) {
            null
        } else {
            // Gson throws JsonSyntaxException on malformed JSON rather than returning null.
            Gson().fromJson(location, Location::class.java)
        }
    }

    private fun hasEndedInterval() = events?.any { it.category == WorkdayEventCategory.EndInterval.ordinal } ?: false
    private fun hasStartedInterval() = events?.any { it.category == WorkdayEventCategory.StartInterval.ordinal } ?: false

    /**
     * && binds tighter than ||, so this needs either interval or both interval bounds, and in
     * every case a start event.
     */
    private fun hasInterval()
            = (interval != null || startInterval != null && endInterval != null)
            && hasStarted()

    private fun hasStarted()
            = events?.any {
                        it.category == WorkdayEventCategory.Start.ordinal ||
                        it.category == WorkdayEventCategory.StartOutOfTolerance.ordinal
                } ?: false

    private fun hasEnded()
            = events?.any {
                it.category == WorkdayEventCategory.End.ordinal ||
                it.category == WorkdayEventCategory.EndOutOfTolerance.ordinal
            } ?: false

    private fun hasSkipped() = events?.any { it.category == WorkdayEventCategory.Skip.ordinal } ?: false

    private fun hasDelayed() = events?.any { it.category == WorkdayEventCategory.DelayedStart.ordinal } ?: false

    fun getStatus(): WorkdayStatus {
        // Order decides ties: a day with both Skip and End events is Skipped, and an EndInterval
        // event outranks StartInterval. A past date with no events is Ended, while a future date
        // is ImpossibleToStart.
        return when {
            id == null -> WorkdayStatus.Empty
            hasSkipped() -> WorkdayStatus.Skipped
            hasEnded() || isBeforeCurrent() -> WorkdayStatus.Ended
            !DateUtils.isCurrentDay(this.date) -> WorkdayStatus.ImpossibleToStart
            hasEndedInterval() -> WorkdayStatus.AfterBreak
            hasStartedInterval() -> WorkdayStatus.InBreak
            hasInterval() -> WorkdayStatus.BeforeBreak
            hasStarted() -> WorkdayStatus.Started
            hasDelayed() -> WorkdayStatus.Delayed
            else -> WorkdayStatus.NotStarted
        }
    }

    /**
     * Parsing gives midnight of the date, so today also counts as before now; the isCurrentDay
     * check excludes it. A null or unparseable date falls back to now, and before(now) is then
     * false.
     */
    private fun isBeforeCurrent(): Boolean {
        val currentTime = Calendar.getInstance().time
        val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        val workdayDate = try {
            simpleDateFormat.parse(date ?: "")
        } catch (e: ParseException) {
            null
        } ?: currentTime

        return workdayDate.before(currentTime) && !DateUtils.isCurrentDay(date)
    }

    fun getWorkdayActions(): Set<WorkdayAction> {
        return emptySet()
    }
}
