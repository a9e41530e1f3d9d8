/*
 * Holds one evidence entry's data and type strings; imagePath's backing field is transient, so
 * serializers that honor that modifier skip it.
 */
package com.motorola.ptt.schedule.workday.model

data class Evidence(
    var data: String,
    var type: String,
    @Transient
    var imagePath: String
)
