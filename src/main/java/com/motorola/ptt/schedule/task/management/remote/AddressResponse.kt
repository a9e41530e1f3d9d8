/*
 * Maps a remote address, whose fields all default to null, to the Address model, copying each
 * value as is except the coordinates.
 */
package com.motorola.ptt.schedule.task.management.remote

import com.motorola.ptt.schedule.task.management.model.Address
import com.motorola.ptt.schedule.task.management.model.GeoLocation

data class AddressResponse(
    var id: Long? = null,
    var address: String? = null,
    var district: String? = null,
    var number: String? = null,
    var complement: String? = null,
    var city: String? = null,
    var state: String? = null,
    var country: String? = null,
    var zip: String? = null,
    var coordinates: String? = null
) {
    fun toAddress(): Address {
        // The arguments are positional, so they must follow the order of Address's constructor;
        // the coordinates string goes through GeoLocation.Converter.
        return Address(
            id,
            address,
            district,
            number,
            complement,
            city,
            state,
            country,
            zip,
            GeoLocation.Converter.toGeoLocation(coordinates)
        )
    }
}
