package com.motorola.ptt.schedule.task.remote

/**
 * Evidence of a task event: the report text and, when a photo goes along, its details.
 */
data class EvidenceEventRequest(
    var text: String?,
    var details: DetailsEvidenceRequest?
)
