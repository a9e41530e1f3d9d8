/*
 * Lets Room store TaskStatus as its ordinal integer and read it back through
 * TaskStatus.FromOrdinal.
 */
package com.motorola.ptt.schedule.task.model

import androidx.room.TypeConverter

@Suppress("unused")
object TaskStatusConverter {

    @JvmStatic
    @TypeConverter
    fun toInt(status: TaskStatus) : Int {
        // Ordinals follow declaration order, so reordering or inserting TaskStatus constants
        // shifts the meaning of rows already saved.
        return status.ordinal
    }

    @JvmStatic
    @TypeConverter
    fun fromInt(ordinal: Int): TaskStatus {
        return TaskStatus.FromOrdinal(ordinal)
    }
}
