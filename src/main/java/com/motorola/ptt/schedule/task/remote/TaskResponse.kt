/*
 * Turns a remote task payload into a Task model with its activities, activity events and task
 * events. getTaskFromResponse picks the schedule date and time fields over the plain ones and
 * builds start and end instants in the payload's timezone. It maps the activities through
 * getTaskActivityFromResponse and passes only the first task event entry to
 * getTaskEventFromResponse. It then derives each activity's status. The shared dateFormat gets its
 * UTC zone inside getTaskFromResponse, and the private helpers are only called after that step.
 */
package com.motorola.ptt.schedule.task.remote

import com.motorola.ptt.database.converters.LocationConverter
import com.motorola.ptt.schedule.task.model.Task
import com.motorola.ptt.schedule.task.model.TaskActivity
import com.motorola.ptt.schedule.task.model.TaskActivityEvent
import com.motorola.ptt.schedule.task.model.TaskActivityEvidence
import com.motorola.ptt.schedule.task.model.TaskActivityEvidenceType
import com.motorola.ptt.schedule.task.model.TaskActivityStatus
import com.motorola.ptt.schedule.task.model.TaskEvent
import com.motorola.ptt.schedule.task.model.TaskStatus
import com.motorola.ptt.util.DateUtils
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

data class TaskResponse(
    val id: Long? = null,
    val member: String? = null,
    val title: String? = null,
    val description: String? = null,
    val location: String? = null,
    val locationTolerance: Int? = null,
    val startDate: String? = null,
    val startTime: String? = null,
    val endDate: String? = null,
    val endTime: String? = null,
    val scheduleStartDate: String? = null,
    val scheduleStartTime: String? = null,
    val scheduleEndDate: String? = null,
    val scheduleEndTime: String? = null,
    val timezone: String? = null,
    val pointOfSaleId: Long? = null,
    val isLocationEventEnabled: Boolean = false,
    val isStartLocationMandatory: Boolean = false,
    val activities: List<TaskActivityResponse>? = null,
    val taskEvents: List<TaskEventResponse>? = null,
    val isEvidenceMandatory: Boolean = false
) {
    /**
     * The pattern quotes Z as a literal, so the text carries no zone of its own, and the result is
     * UTC only because the zone is set at the start of getTaskFromResponse.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault())

    fun getTaskFromResponse(): Task {
        // This must come before the activity and event mapping below, since both helpers parse
        // timestamps with this formatter.
        dateFormat.timeZone = TimeZone.getTimeZone("UTC")
        // Each field falls back on its own, so scheduleStartDate with a null scheduleStartTime
        // pairs the schedule date with the plain startTime.
        val taskStartTime = scheduleStartTime ?: startTime
        val taskStartDate = scheduleStartDate ?: startDate
        val taskEndTime = scheduleEndTime ?: endTime
        val taskEndDate = scheduleEndDate ?: endDate
        val taskTitle = title ?: "Task"
        val taskLocation = LocationConverter.toLocation(location)
        // A missing or unrecognised timezone id falls back to GMT.
        val start = DateUtils.buildDate(taskStartDate, taskStartTime, TimeZone.getTimeZone(timezone ?: "GMT"))
        val end = DateUtils.buildDate(taskEndDate, taskEndTime, TimeZone.getTimeZone(timezone ?: "GMT"))
        val taskActivities = activities?.map { getTaskActivityFromResponse(it) } ?: emptyList()
        // A null or empty taskEvents list gives no task events, and any entries after the first
        // are ignored.
        val taskEventFromResponse = taskEvents?.firstOrNull()?.let { getTaskEventFromResponse(it) } ?: emptyList()
        val task = Task(
            null,
            id,
            taskTitle,
            startDate,
            description,
            taskLocation,
            locationTolerance,
            start.time,
            end.time,
            timezone,
            pointOfSaleId,
            isStartLocationMandatory,
            isLocationEventEnabled,
            isEvidenceMandatory,
            activities = taskActivities,
            events = taskEventFromResponse
        )
        for (activity in task.activities) {
            for (event in activity.events) {
                // The status comes from the constructed Task, so a NEW task marks every event
                // BLOCKED. Otherwise an event with no finish timestamp is UNCHECKED and a finished
                // one is CHECKED.
                event.nextActivityStatus = when (task.taskStatus) {
                    TaskStatus.NEW -> TaskActivityStatus.BLOCKED
                    else -> if (event.finishTimestamp == null) TaskActivityStatus.UNCHECKED else TaskActivityStatus.CHECKED
                }
            }
            // The activity takes the status of its last event, and an activity with no events
            // keeps the status it was built with.
            activity.events.lastOrNull()?.nextActivityStatus?.let { status ->
                activity.status = status
            }
        }
        return task
    }

    private fun getTaskActivityFromResponse(activityResponse: TaskActivityResponse): TaskActivity {
        val type = TaskActivityEvidenceType.FromName(activityResponse.evidenceType)
        return TaskActivity(
            remoteId = activityResponse.id,
            remoteTaskId = id,
            description = activityResponse.description,
            evidenceType = type,
            events = activityResponse.activityEvents?.map { response ->
                TaskActivityEvent(
                    remoteId = response.id,
                    finishTimestamp = response.finishTime?.let { dateFormat.parse(it)?.time },
                    remoteActivityId = response.activityId,
                    evidence = when (type) {
                        TaskActivityEvidenceType.NONE -> null
                        TaskActivityEvidenceType.PHOTO -> TaskActivityEvidence(
                            TaskActivityEvidenceType.PHOTO,
                            response.evidence ?: ""
                        )
                        TaskActivityEvidenceType.TEXT -> TaskActivityEvidence(
                            TaskActivityEvidenceType.TEXT,
                            response.evidence ?: ""
                        )
                    }
                )
            } ?: emptyList()
        )
    }

    /**
     * Builds up to three events for each payload: a WORKING event from startTime with the selfie,
     * a DONE event from finishTime, and a PENDING event from evidenceTimestamp with the photo. For
     * example, with status "WORKING" and only startTime set, one event remains. With status "DONE"
     * and no finishTime, the DONE event is still kept, with a null timestamp. Every event shares
     * the observation as text evidence.
     */
    private fun getTaskEventFromResponse(eventResponse: TaskEventResponse): List<TaskEvent> {
        return listOf(
            Triple(eventResponse.startTime, TaskStatus.WORKING, eventResponse.selfieEvidence),
            Triple(eventResponse.finishTime, TaskStatus.DONE, null),
            Triple(eventResponse.evidenceTimestamp, TaskStatus.PENDING, eventResponse.photoEvidence)
        ).filterNot { (time, status, _) ->
            // Drop steps without a timestamp unless they are the current status
            time == null && status.string != eventResponse.status
        }.map { (time, status, evidence) ->
            TaskEvent(
                remoteId = eventResponse.id,
                timestamp = time?.let { dateFormat.parse(it)?.time },
                status = status,
                textEvidence = eventResponse.observation,
                photoEvidence = evidence,
                remoteTaskId = id
            )
        }
    }
}
