/*
 * Enumerates location event categories, each with a signed order, or null for UNDEFINED. It maps
 * names or orders back to constants, falling back to UNDEFINED when nothing matches. Converter
 * lets Room store the enum as its name string.
 */
package com.motorola.ptt.schedule.task.model

import androidx.room.TypeConverter

@Suppress("unused")
enum class TaskLocationEventCategory(val order: Int?) {
    GPS_OFF(-2),
    ENTER_GEOFENCE(-1),
    UNDEFINED(null),
    DWELL (0),
    EXIT_GEOFENCE(+1),
    GPS_ON(+2);

    companion object{
        private val fromName = values().associateBy(TaskLocationEventCategory::name)
        /**
         * Keyed by order, so UNDEFINED sits under the null key.
         */
        private val fromOrder = values().associateBy(TaskLocationEventCategory::order)

        operator fun invoke(name: String?) = fromName[name] ?: UNDEFINED
        operator fun invoke(order: Int?) = fromOrder[order] ?: UNDEFINED
    }

    object Converter{
        @JvmStatic
        @TypeConverter
        fun fromString(name : String?) : TaskLocationEventCategory{
            return invoke(name)
        }

        @JvmStatic
        @TypeConverter
        fun toString(formStatus: TaskLocationEventCategory?) : String{
            // Null and UNDEFINED both store the name UNDEFINED, which fromString reads back as
            // UNDEFINED.
            when (formStatus){
                null,
                UNDEFINED -> return UNDEFINED.name
                else -> return formStatus.name
            }
        }
    }
}
