/*
 * Stores TaskActivityEvidenceType as its enum ordinal, so reordering the enum constants changes
 * how existing rows read back.
 */
package com.motorola.ptt.schedule.task.model

import androidx.room.TypeConverter

object TaskActivityEvidenceTypeConverter {
    @TypeConverter
    @JvmStatic
    fun toInt(type: TaskActivityEvidenceType): Int {
        return type.ordinal
    }

    @TypeConverter
    @JvmStatic
    fun fromInt(ordinal: Int): TaskActivityEvidenceType {
        return TaskActivityEvidenceType.FromOrdinal(ordinal)
    }
}
