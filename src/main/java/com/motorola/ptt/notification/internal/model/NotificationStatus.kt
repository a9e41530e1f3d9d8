/*
 * Converts status names to NotificationStatus by exact name, with UNDEFINED as the fallback, and
 * converts back to strings.
 */
package com.motorola.ptt.notification.internal.model

enum class NotificationStatus {
    VISUALIZED,
    NOT_VISUALIZED,
    OTHER,
    UNDEFINED;

    companion object {
        operator fun invoke(name: String?): NotificationStatus {
            return name?.let {
                fromName[name]
            } ?: UNDEFINED
        }

        private val fromName = values().map { it.name to it }.toMap()
    }

    object Converter {

        @JvmStatic
        fun toFormTheme(name: String?): NotificationStatus {
            return NotificationStatus(name)
        }

        @JvmStatic
        fun toString(type: NotificationStatus?): String? {
            // Null and UNDEFINED both become null, which invoke maps back to UNDEFINED.
            return if (type == null || type == UNDEFINED) null else type.name
        }
    }
}
