/*
 * Lists the task statuses with their server names and tie-break order, and maps a stored ordinal
 * back to a status, falling back to UNDEFINED outside 0..5.
 */
package com.motorola.ptt.schedule.task.model

/**
 * Stored by ordinal (TaskStatusConverter). The order is the task's flow as TaskProgressActivity
 * and TaskResponse walk it (new, working, pending report, done), then LATE and the UNDEFINED
 * fallback of Task and TaskEvent. string is the status name the task server sends and takes
 * (the same names MonitoringRepository's TaskEmployeeResponse reads); order breaks ties between
 * events with the same timestamp, so the later step of the flow wins.
 */
enum class TaskStatus(val string: String, val order: Int) {
    NEW("To do", 0),
    WORKING("Working", 1),
    PENDING("Pending", 2),
    DONE("Completed", 3),
    /**
     * LATE ranks 0, level with NEW, so order alone never puts one of them after the other.
     */
    LATE("Late", 0),
    /**
     * An order of -1 ranks UNDEFINED below every other status.
     */
    UNDEFINED("", -1);

    object FromOrdinal {
        operator fun invoke(ordinal: Int): TaskStatus = TaskStatus.values().getOrElse(ordinal) { UNDEFINED }
    }
}
