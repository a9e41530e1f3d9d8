/*
 * Pairs an optional operation string with an optional WorkdayEvent; both default to null.
 */
package com.motorola.ptt.schedule.workday.model

data class RequestWorkdayEvent(
  var operation: String? = null,
  var data: WorkdayEvent? = null
)
