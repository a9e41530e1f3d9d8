/*
 * Holds a code and description plus nested ErrorResponse entries, which default to empty.
 */
package com.motorola.ptt.schedule.task.management.remote

data class PointOfSaleErrorBody(
    var code: Int? = null,
    var description: String? = null,
    var errors: List<ErrorResponse> = listOf()
)
