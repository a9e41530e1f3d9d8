/*
 * Bundles a Long date with an optional absence, workday and task list, all reassignable.
 */
package com.motorola.ptt.schedule.task.model

import com.motorola.ptt.schedule.absence.model.Absence
import com.motorola.ptt.schedule.workday.model.Workday

data class Schedule(
        var date: Long,
        var absence: Absence? = null,
        var workday: Workday? = null,
        var tasks: List<Task>? = null)
