/*
 * Holds one workday event: client and server start and stop times, interval bounds, locations and
 * its operations. Only id, date and the operation list must be given; other fields default to
 * null.
 */
package com.motorola.ptt.portal

data class WorkdayEventResponse(
    var id: Long,
    var date: String,
    var startClientTime: String? = null,
    var stopClientTime: String? = null,
    var startServerTime: String? = null,
    var stopServerTime: String? = null,
    var intervalStartTime: String? = null,
    var intervalEndTime: String? = null,
    var startLocation: String? = null,
    var stopLocation: String? = null,
    var workdayEventOperations: List<WorkdayEventOperation>,
    var workdayId: Long? = null,
)
