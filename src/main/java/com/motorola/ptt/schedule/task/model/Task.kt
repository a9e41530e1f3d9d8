/*
 * Holds a task's scheduling, location and evidence settings with its activities and events, and
 * derives display state from the events. Status is recomputed from the greatest event on every
 * read, so replacing the events list changes it immediately; getRealTime uses that status to
 * choose which event timestamps to format as a start-end time range.
 */
package com.motorola.ptt.schedule.task.model

import android.content.Context

import com.motorola.ptt.schedule.workday.model.Location
import android.text.format.DateUtils

data class Task(
    var id: Long? = null,
    var remoteId: Long? = null,
    var title: String = "Task",
    var date: String? = null,
    var description: String? = null,
    var location: Location? = null,
    var locationTolerance: Int? = null,
    var startTimestamp: Long? = null,
    var endTimestamp: Long? = null,
    var timezone: String? = null,
    var remotePosId: Long? = null,
    var isStartLocationMandatory: Boolean = false,
    var isLocationEventEnabled: Boolean = false,
    var isEvidenceMandatory: Boolean = false,
    var pointOfSaleCode: String? = null,
    var activities: List<TaskActivity> = emptyList(),
    var events: List<TaskEvent> = emptyList()
) {
    // Formats the timestamp as time of day, or a placeholder when it is missing
    private fun toHourFormat(timestamp: Long?, context: Context): String = timestamp?.let {
        DateUtils.formatDateTime(context, it, DateUtils.FORMAT_SHOW_TIME) ?: "\u2014:\u2014"
    } ?: "\u2014:\u2014"

    /**
     * Builds "start - end": while working, the start is the last WORKING event's time and the end
     * a placeholder; when done, the end is the last DONE event's time; otherwise both sides are
     * placeholders.
     */
    fun getRealTime(context: Context): String {
        val empty = "\u2014:\u2014"

        return when {
            // A pending task that already has a WORKING event is shown like a working one, with an
            // open end.
            taskStatus == TaskStatus.WORKING ||
                    (taskStatus == TaskStatus.PENDING && events.lastOrNull {
                        it.status == TaskStatus.WORKING
                    } != null) -> listOf(
                    events.lastOrNull {
                        it.status == TaskStatus.WORKING
                    }?.timestamp,
                    null
            ).joinToString(" - ") {
                toHourFormat(
                        it,
                        context
                )
            }
            // A DONE task with no WORKING event still shows a placeholder start, because a null
            // timestamp formats as the placeholder.
            taskStatus == TaskStatus.DONE -> listOf(
                events.lastOrNull {
                    it.status == TaskStatus.WORKING
                }?.timestamp,
                events.lastOrNull {
                    it.status == TaskStatus.DONE
                }?.timestamp
            ).joinToString(" - ") {
                toHourFormat(
                    it,
                    context
                )
            }
            else -> listOf(empty, empty).joinToString(separator = " - ")
        }
    }

    // Always derived from the greatest event; the stored value is never read
    var taskStatus: TaskStatus = events.max()?.status ?: TaskStatus.UNDEFINED
        get() {
            // An empty events list gives null from max(), which falls back to UNDEFINED.
            return events.max()?.status ?: TaskStatus.UNDEFINED
        }

}
