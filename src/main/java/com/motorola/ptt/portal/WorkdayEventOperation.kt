/*
 * Holds one timed operation of a server workday event, linked back by workdayEventId.
 */
package com.motorola.ptt.portal

data class WorkdayEventOperation(
    val id: Long,
    val date: String,
    val operation: String,
    val message: String? = null,
    val evidence: String? = null,
    val offset: Int,
    val workdayEventId: Long
)
