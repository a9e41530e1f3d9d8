package com.motorola.ptt.schedule.task.remote

/**
 * One finished activity: the activity's remote id, the finish time in epoch ms and its evidence.
 */
data class TaskActivityEventRequest(
    var activityId: Long?,
    var finishedAt: Long?,
    var evidence: TaskActivityEvidenceRequest?
)
