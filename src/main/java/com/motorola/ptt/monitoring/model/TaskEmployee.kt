/*
 * Mutable holder pairing an employee's name, ufmi and photo path with one task's name and status.
 */
package com.motorola.ptt.monitoring.model

import com.motorola.ptt.schedule.task.model.TaskStatus

data class TaskEmployee(
    var taskStatus: TaskStatus = TaskStatus.UNDEFINED,
    var taskName: String? = null,
    var ufmi: String? = null,
    var photoPath: String? = null,
    var employeeName: String? = null
)
