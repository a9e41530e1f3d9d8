/*
 * Mutable record of one notification, with equality and copying generated from its eight
 * properties.
 */
package com.motorola.ptt.notification.internal.model

/**
 * Every property has a default, allowing no-argument construction.
 */
data class InternalNotification(
        var id: Long? = null,
        var remoteId: Long? = null,
        var type: NotificationType? = NotificationType.UNDEFINED,
        var timestamp: Long? = null,
        var description: String = "",
        var ufmi: String = "",
        var name: String? = "",
        var status: NotificationStatus? = NotificationStatus.UNDEFINED
)
