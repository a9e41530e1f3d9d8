/*
 * Notification action outcome event; omitted fields default to zero unread and no ids.
 */
package com.motorola.ptt.bus.event

class NotificationRxEvent {
    data class EventNotificationAction(
        val isSuccess: Boolean,
        val numberOfUnread: Int = 0,
        val remoteIds: List<Long> = emptyList()
    )
}
