/*
 * Describes one task event to send: status, observation, time and evidence, all nullable.
 */
package com.motorola.ptt.schedule.task.remote

data class TaskEventRequest(
    var status: String?,
    var observation: String?,
    var date: Long?,
    var evidence: EvidenceEventRequest?
)
