/*
 * Wraps a dismiss request's Long values; the list defaults to empty.
 */
package com.motorola.ptt.notification.internal.model

data class NotificationDismissRequest(
        val notifications: List<Long> = emptyList()
)
