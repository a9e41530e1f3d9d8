/*
 * Pairs a remote employee with a task and flattens both into one TaskEmployee, turning the status
 * text into a TaskStatus.
 */
package com.motorola.ptt.monitoring.remote

import com.motorola.ptt.monitoring.model.TaskEmployee
import com.motorola.ptt.schedule.task.model.TaskStatus

data class TaskEmployeeResponse(
    var employee: EmployeeResponse? = null,
    var task: TaskMonitoringResponse? = null
) {
    fun toTaskEmployee(): TaskEmployee {
        // Matching is exact and case-sensitive, so a null task or status, or text like
        // "completed", yields UNDEFINED.
        val status = when (task?.status) {
            "Completed" -> TaskStatus.DONE
            "Working" -> TaskStatus.WORKING
            "Pending" -> TaskStatus.PENDING
            "To do" -> TaskStatus.NEW
            "Late" -> TaskStatus.LATE
            else -> TaskStatus.UNDEFINED
        }

        return TaskEmployee(
            taskStatus = status,
            taskName = task?.name,
            ufmi = employee?.ufmi,
            photoPath = employee?.photoUrl,
            employeeName = employee?.name
        )
    }
}
