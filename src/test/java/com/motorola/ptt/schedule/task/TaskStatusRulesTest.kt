/*
 * Checks task rules with no screen involved: the taskStatus derived from a task's events, the
 * one-minute lateness threshold of SendTaskManager.isTaskLate, and the conversion of a server
 * TaskResponse into a Task with statuses and remote ids. The task helper builds a Task that holds
 * only events at the given times.
 */
package com.motorola.ptt.schedule.task

import com.motorola.ptt.schedule.task.model.Task
import com.motorola.ptt.schedule.task.model.TaskActivityEvidenceType
import com.motorola.ptt.schedule.task.model.TaskActivityStatus
import com.motorola.ptt.schedule.task.model.TaskEvent
import com.motorola.ptt.schedule.task.model.TaskStatus
import com.motorola.ptt.schedule.task.remote.TaskActivityEventResponse
import com.motorola.ptt.schedule.task.remote.TaskActivityResponse
import com.motorola.ptt.schedule.task.remote.TaskEventResponse
import com.motorola.ptt.schedule.task.remote.TaskResponse
import com.motorola.ptt.schedule.task.viewmodel.SendTaskManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TaskStatusRulesTest {

    private fun task(vararg events: Pair<Long, TaskStatus>) =
        Task(events = events.map { (time, status) -> TaskEvent(timestamp = time, status = status) })

    @Test
    fun statusIsTheLatestStepOfTheTask() {
        // No events give UNDEFINED.
        assertEquals(TaskStatus.UNDEFINED, task().taskStatus)
        assertEquals(TaskStatus.NEW, task(1L to TaskStatus.NEW).taskStatus)
        assertEquals(TaskStatus.WORKING, task(1L to TaskStatus.NEW, 2L to TaskStatus.WORKING).taskStatus)
        assertEquals(TaskStatus.PENDING, task(2L to TaskStatus.WORKING, 3L to TaskStatus.PENDING).taskStatus)
        // A restart after a report works again; equal times go to the later step of the flow.
        assertEquals(TaskStatus.WORKING, task(3L to TaskStatus.PENDING, 4L to TaskStatus.WORKING).taskStatus)
        // DONE is listed first here, yet it wins over WORKING at the same time, 5.
        assertEquals(TaskStatus.DONE, task(5L to TaskStatus.DONE, 5L to TaskStatus.WORKING).taskStatus)
    }

    @Test
    fun aNewTaskIsLateOnlyAMinutePastItsStart() {
        val start = Task(startTimestamp = 0)
        // A start of 0 plus 60,000 ms is exactly one minute and not late; 60,001 is one
        // millisecond past and late.
        assertFalse(SendTaskManager.isTaskLate(start, 60_000))
        assertTrue(SendTaskManager.isTaskLate(start, 60_001))
        // A Task built with defaults is not late at any time, the largest Long included.
        assertFalse(SendTaskManager.isTaskLate(Task(), Long.MAX_VALUE))
    }

    @Test
    fun aStartedServerTaskChecksTheActivitiesItsEventsFinished() {
        // One text activity whose event has a time and the evidence "12 boxes", and one photo
        // activity whose event has no time and no evidence text.
        val response = TaskResponse(
            id = 9, startDate = "2024-05-02", startTime = "08:00:00", endDate = "2024-05-02", endTime = "09:00:00",
            timezone = "UTC",
            activities = listOf(
                TaskActivityResponse(1, "count", "TEXT", listOf(
                    TaskActivityEventResponse(11, "2024-05-02T08:30:00.000Z", 1, "12 boxes"))),
                TaskActivityResponse(2, "photo", "PHOTO", listOf(TaskActivityEventResponse(12, null, 2, null)))
            ),
            taskEvents = listOf(TaskEventResponse(id = 5, startTime = "2024-05-02T08:05:00.000Z", status = "Working"))
        )

        val task = response.getTaskFromResponse()

        // The task event's "Working" string maps to WORKING.
        assertEquals(TaskStatus.WORKING, task.taskStatus)
        // Converted events carry the response's id, 9, as their remote task id.
        assertEquals(9L, task.events.single().remoteTaskId)
        val (text, photo) = task.activities
        // The text activity's event has a time and comes out CHECKED; the photo one's has none and
        // stays UNCHECKED, though its PHOTO evidence type is kept.
        assertEquals(TaskActivityStatus.CHECKED, text.status)
        assertEquals(9L, text.remoteTaskId)
        assertEquals(1L, text.events.single().remoteActivityId)
        assertEquals("12 boxes", text.lastEvent?.evidence?.evidence)
        assertEquals(TaskActivityStatus.UNCHECKED, photo.status)
        assertEquals(TaskActivityEvidenceType.PHOTO, photo.events.single().evidence?.type)
    }
}
