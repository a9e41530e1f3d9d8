package com.motorola.ptt.schedule.task.remote

/**
 * An activity of a TaskResponse; evidenceType is a TaskActivityEvidenceType name.
 */
data class TaskActivityResponse(
    val id: Long? = null,
    val description: String? = null,
    val evidenceType: String? = null,
    val activityEvents: List<TaskActivityEventResponse>? = null
)

/**
 * finishTime is "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" in UTC; evidence is the text or the photo's path.
 */
data class TaskActivityEventResponse(
    val id: Long? = null,
    val finishTime: String? = null,
    val activityId: Long? = null,
    val evidence: String? = null
)
