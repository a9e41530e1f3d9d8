package com.motorola.ptt.database.converters

import java.util.Date

/**
 * Convert [Date] to other data types
 */
object DateTypeConverter {

    /**
     * Null maps to null in both directions; the Long is milliseconds since the epoch, as used by
     * Date.
     */
    @JvmStatic
    fun toDate(value: Long?): Date? = value?.let { Date(it) }

    @JvmStatic
    fun toLong(value: Date?): Long? = value?.time
}
