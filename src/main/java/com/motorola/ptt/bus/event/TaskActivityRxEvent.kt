/*
 * Task activity update event; status code and failure message default to null when omitted.
 */
package com.motorola.ptt.bus.event

import com.motorola.ptt.schedule.task.model.TaskActivity

class TaskActivityRxEvent {
    data class EventUpdateTaskActivity(
        val taskActivity: TaskActivity?,
        val statusCode: Int? = null,
        val failureMessage: String? = null
    )
}
