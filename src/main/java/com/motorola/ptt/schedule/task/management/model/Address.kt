package com.motorola.ptt.schedule.task.management.model

/**
 * A point of sale's address, as AddressResponse.toAddress() builds it; location is parsed from the
 * response's "lat,lng" coordinates.
 */
data class Address(
    var id: Long? = null,
    var address: String? = null,
    var district: String? = null,
    var number: String? = null,
    var complement: String? = null,
    var city: String? = null,
    var state: String? = null,
    var country: String? = null,
    var zip: String? = null,
    var location: GeoLocation? = null
)
