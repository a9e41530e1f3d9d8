/*
 * Holds one workday event that Gson serializes, with remoteEvidence under the "evidence" key and
 * the three transient flags left out. The category field holds a WorkdayEventCategory ordinal,
 * which both methods match to sort reports from other events or to derive a reported time from a
 * workday.
 */
package com.motorola.ptt.schedule.workday.model

import com.google.gson.annotations.SerializedName

data class WorkdayEvent(
    var id: Long? = null,
    var category: Int? = null,
    var timestamp: Long? = null,
    var location: Location? = null,
    var workdayId: Long? = null,
    var notes: String = "",
    var offset: Int? = null,  // offset in minutes
    var evidencePath: String? = null,
    var workdayDate: String? = null,
    @SerializedName("evidence")
    var remoteEvidence: Evidence? = null,
    @Transient
    var isPreview: Boolean = false,
    @Transient
    var isLocationMandatory: Boolean = false,
    @Transient
    var isPending: Boolean = false
) {

    fun getReportedTimestamp(workday: Workday?): Long? {
        return when (category) {
            // The offset is in minutes, so an offset of 15 gives the workday start time plus
            // 900000 ms; a null offset, workday or start time gives null.
            WorkdayEventCategory.DelayedStart.ordinal ->
                offset?.let { min ->
                    workday?.startTime?.plus(min * 60000L)
                }

            // Subtracts the offset from the end time in the same way.
            WorkdayEventCategory.EarlyEnd.ordinal ->
                offset?.let { min ->
                    workday?.endTime?.minus(min * 60000L)
                }

            else -> null
        }
    }

    fun isReport(): Boolean? {
        return when(category) {
            WorkdayEventCategory.DelayedStart.ordinal,
            WorkdayEventCategory.EarlyEnd.ordinal,
            WorkdayEventCategory.Skip.ordinal -> true

            // A null or unlisted category falls to null, not false.
            WorkdayEventCategory.Start.ordinal,
            WorkdayEventCategory.StartOutOfTolerance.ordinal,
            WorkdayEventCategory.StartInterval.ordinal,
            WorkdayEventCategory.End.ordinal,
            WorkdayEventCategory.EndInterval.ordinal,
            WorkdayEventCategory.EndOutOfTolerance.ordinal -> false

            else -> null
        }
    }

}
