/*
 * Mutable record for one absence; data-class equality compares every field, including both ids.
 */
package com.motorola.ptt.schedule.absence.model

data class Absence(
    var id: Long? = null,
    var remoteId: Long? = null,
    var description: String? = null,
    var type: AbsenceType = AbsenceType.OTHER,
    var date: String? = null,
    var startTimestamp: Long? = null,
    var endTimestamp: Long? = null,
    var timezone: String? = null)
