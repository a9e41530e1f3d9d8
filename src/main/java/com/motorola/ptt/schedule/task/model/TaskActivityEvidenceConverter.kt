/*
 * Lets Room store a TaskActivityEvidence as one JSON text column through a shared Gson instance,
 * with null mapping to null in both directions.
 */
package com.motorola.ptt.schedule.task.model

import androidx.room.TypeConverter
import com.google.gson.Gson

object TaskActivityEvidenceConverter {
    val gson = Gson()

    @TypeConverter
    @JvmStatic
    fun toString(room: TaskActivityEvidence?): String? {
        return room?.let {  gson.toJson(room) }
    }

    @TypeConverter
    @JvmStatic
    fun fromString(json: String?): TaskActivityEvidence? {
        return json?.let {  gson.fromJson(json, TaskActivityEvidence::class.java) }
    }
}
