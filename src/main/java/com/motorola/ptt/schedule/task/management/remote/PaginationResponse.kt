/*
 * Holds one page of values plus a nullable total; the values default to an empty list.
 */
package com.motorola.ptt.schedule.task.management.remote

data class PaginationResponse<ValueResponse>(
    var totalNumber: Int? = null,
    var values: List<ValueResponse> = listOf()
)
