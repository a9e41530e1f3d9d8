/*
 * Holds one notification record; type, status, dates, ufmi and name default to empty strings,
 * while ids, offset, description, workday times and timezone default to null.
 */
package com.motorola.ptt.notification.internal.model

data class NotificationsResponse(
    var id: Long? = null,
    var type: String = "",
    var status: String = "",
    var notificationDate: String = "",
    var eventDate: String = "",
    val description: String? = null,
    var workdayId: Long? = null,
    var taskId: Long? = null,
    var ufmi: String = "",
    var name: String = "",
    var offset : Int? = null,
    var workdayStartTime: String? = null,
    var workdayEndTime: String? = null,
    var timezone: String? = null,
)
