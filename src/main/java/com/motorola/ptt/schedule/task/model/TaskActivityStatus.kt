/*
 * Maps a stored ordinal back to a status; a null value or an ordinal outside 0..3, such as 7,
 * gives UNCHECKED, the default status.
 */
package com.motorola.ptt.schedule.task.model

/**
 * Stored by ordinal (TaskActivityStatusConverter, task_activity.activity_status). The order is an
 * activity's life as TaskActivity and TaskResponse give it: UNCHECKED by default, CHECKED once it
 * has a finish time, BLOCKED while the task is new, FINISHED for activities without evidence.
 */
enum class TaskActivityStatus {
    UNCHECKED,
    CHECKED,
    BLOCKED,
    FINISHED;

    object FromOrdinal {
        operator fun invoke(ordinal: Int?): TaskActivityStatus =
            ordinal?.let { TaskActivityStatus.values().getOrNull(it) } ?: UNCHECKED
    }
}
