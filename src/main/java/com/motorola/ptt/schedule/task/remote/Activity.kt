package com.motorola.ptt.schedule.task.remote

/**
 * One activity of a TaskRequest; evidenceType is a TaskActivityEvidenceType name.
 */
data class Activity(
    var description: String,
    var evidenceType: String
)
