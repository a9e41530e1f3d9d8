/*
 * A latitude and longitude pair, with a converter that parses it from comma-separated text.
 */
package com.motorola.ptt.schedule.task.management.model

data class GeoLocation(
    var latitude: Double,
    var longitude: Double
) {
    object Converter {
        /**
         * Parses "latitude,longitude"; null, or text that is not two numbers, gives null.
         */
        @JvmStatic
        fun toGeoLocation(coordinates: String?): GeoLocation? {
            val parts = coordinates?.split(",")?.map { it.trim().toDoubleOrNull() } ?: return null
            val latitude = parts.getOrNull(0)
            val longitude = parts.getOrNull(1)
            // Example: " -23.5 , 46.6 " trims to two numbers and parses; "1,2,3" has three parts
            // and "1,x" has a null part, so both give null.
            return if (parts.size == 2 && latitude != null && longitude != null) {
                GeoLocation(latitude, longitude)
            } else {
                null
            }
        }
    }
}
