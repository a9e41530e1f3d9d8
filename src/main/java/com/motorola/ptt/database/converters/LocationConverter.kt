/*
 * Converts a Location to and from a JSON string with Gson; toLocation returns null when given a
 * null string.
 */
package com.motorola.ptt.database.converters

import com.google.gson.Gson
import com.motorola.ptt.schedule.workday.model.Location

object LocationConverter {
    @JvmStatic
    fun toLocation(value: String?) = value?.let { Gson().fromJson(value, Location::class.java) }

    @JvmStatic
    fun toString(value: Location?): String = Gson().toJson(value)
}
