/*
 * Holds a task event as received, with times kept as strings and evidence as text, photo or selfie
 * fields.
 */
package com.motorola.ptt.schedule.task.remote

data class TaskEventResponse(
    val id: Long? = null,
    val startTime: String? = null,
    val finishTime: String? = null,
    val evidenceTimestamp: String? = null,
    val status: String? = null,
    val observation: String? = null,
    val textEvidence: String? = null,
    val photoEvidence: String? = null,
    val selfieEvidence: String? = null,
    val taskId: Long? = null
)
