/*
 * Carries an error payload for task operations, with a code, a description and related records.
 */
package com.motorola.ptt.schedule.task.remote

import com.motorola.ptt.schedule.absence.api.AbsenceResponse
import com.motorola.ptt.schedule.task.management.remote.ErrorResponse

/**
 * Lists default to empty rather than null.
 */
data class TaskErrorBody (
    var code: Int? = null,
    var description: String? = null,
    var absences: List<AbsenceResponse> = emptyList(),
    var tasks: List<Long> = emptyList(),
    var errors: List<ErrorResponse> = emptyList(),
    var tasksDetails: List<TaskSummaryResponse> = emptyList()
)
