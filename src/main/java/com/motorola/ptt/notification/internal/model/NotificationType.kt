/*
 * Turns a notification type name into an enum constant and back, with UNDEFINED standing for any
 * unknown or null name; Converter's static methods wrap this for Java callers.
 */
package com.motorola.ptt.notification.internal.model

enum class NotificationType {
    WORKDAY_START_DELAYED,
    WORKDAY_STOP_DELAYED,
    WORKDAY_OBSERVATION,
    WORKDAY_SKIP,
    WORKDAY_DELAY,
    WORKDAY_END_EARLY,
    TASK_START_DELAYED,
    TASK_STOP_DELAYED,
    TASK_PENDING,
    TASK_DONE_INCOMPLETED,
    TASK_STARTED_OUT_OF_RANGE,
    OUT_OF_RANGE,
    TURN_OFF_GPS,
    BLOCKED_GPS,
    TURN_OFF_CONNECTION,
    OTHER,
    UNDEFINED,
    INTERNAL_HEADER,
    ;

    companion object {

        private val fromName = NotificationType.values().map { it.name to it }.toMap()

        /**
         * Lookup is exact and case-sensitive, so invoke("turn_off_gps") returns UNDEFINED.
         */
        operator fun invoke(name: String?): NotificationType = name?.let { fromName[name] } ?: UNDEFINED
    }

    object Converter {
        @JvmStatic
        fun toFormTheme(name: String?): NotificationType = invoke(name)

        /**
         * Returns null for both UNDEFINED and null, so toFormTheme on that result yields UNDEFINED
         * again.
         */
        @JvmStatic
        fun toString(notificationType: NotificationType?): String? = if (notificationType == UNDEFINED) null else notificationType?.name
    }
}
