/*
 * Mutable holder of four place strings, with equality and copy over all four.
 */
package com.motorola.ptt.schedule.workday.model

data class Location(
    var name: String,
    var address: String,
    var coordinates: String,
    var photoReference: String
)
