/*
 * Pairs a nullable error code with its description, both defaulting to null.
 */
package com.motorola.ptt.schedule.task.management.remote

data class ErrorResponse(
    var code: Int? = null,
    var description: String? = null
)
