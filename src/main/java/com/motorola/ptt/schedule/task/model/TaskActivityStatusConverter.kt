/*
 * Stores TaskActivityStatus as its ordinal, writing null as null. Reads pass the possibly null
 * value to TaskActivityStatus.FromOrdinal.
 */
package com.motorola.ptt.schedule.task.model

import androidx.room.TypeConverter

object TaskActivityStatusConverter {
    @TypeConverter
    @JvmStatic
    fun toInt(status: TaskActivityStatus?): Int? {
        return status?.ordinal
    }

    @TypeConverter
    @JvmStatic
    fun fromInt(ordinal: Int?): TaskActivityStatus {
        return TaskActivityStatus.FromOrdinal(ordinal)
    }
}
