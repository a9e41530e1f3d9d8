package com.motorola.ptt.schedule.task.remote

/**
 * An evidence file: its extension, its content (Base64 for photos, the text itself for text) and
 * the device path it was read from.
 */
data class DetailsEvidenceRequest(
    var extension: String,
    var content: String?,
    var path: String?
)
