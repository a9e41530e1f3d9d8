package com.motorola.ptt.schedule.task.remote

/**
 * type is a TaskActivityEvidenceType name; details is null for activities without evidence.
 */
data class TaskActivityEvidenceRequest(
    var type: String,
    var details: DetailsEvidenceRequest?
)
