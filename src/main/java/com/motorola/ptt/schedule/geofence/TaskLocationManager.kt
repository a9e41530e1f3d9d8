/*
 * Flips the in-range flag returned by LocationUtils.isInRange for the two positions and range, and
 * passes its Double value through unchanged.
 */
package com.motorola.ptt.schedule.geofence

import com.google.android.gms.maps.model.LatLng
import com.motorola.ptt.conversation.location.ui.LocationUtils

object TaskLocationManager {

    fun isOutOfRange(
        range: Int,
        latLngPos: LatLng,
        latLngUser: LatLng
    ): Pair<Boolean, Double> {
        return LocationUtils.isInRange(latLngPos, latLngUser, range).let {
            Pair(!it.first, it.second)
        }
    }

}
