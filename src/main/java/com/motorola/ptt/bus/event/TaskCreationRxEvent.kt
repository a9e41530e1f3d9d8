/*
 * Task creation result: a status code plus an optional task summary list that is null by default.
 */
package com.motorola.ptt.bus.event

import com.motorola.ptt.schedule.task.remote.TaskSummaryResponse

class TaskCreationRxEvent {

    data class EventCreateTask(
        val statusCode: Int,
        val createTaskSummary: List<TaskSummaryResponse>? = null
    )
}
