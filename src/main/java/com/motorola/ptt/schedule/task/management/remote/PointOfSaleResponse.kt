/*
 * Maps a remote point of sale to the PointOfSale model, splitting the nested region into its name
 * and id and converting the nested address through AddressResponse.toAddress.
 */
package com.motorola.ptt.schedule.task.management.remote

import com.motorola.ptt.schedule.task.management.model.PointOfSale
import com.motorola.ptt.schedule.task.management.model.Tags

data class PointOfSaleResponse(
    var id: Long? = null,
    var name: String? = null,
    var address: AddressResponse? = null,
    var region: RegionResponse? = null,
    var code: String? = null,
    var registry: String? = null,
    var phoneNumber: String? = null,
    var pointOfSaleTagValues: ArrayList<Tags>? = null
) {
    /**
     * A null address or region gives null for the fields taken from it rather than failing.
     */
    fun toPointOfSale(): PointOfSale {
        // The first constructor parameter keeps its default value
        return PointOfSale(
            remoteId = id,
            name = name,
            address = address?.toAddress(),
            regionName = region?.name,
            regionRemoteId = region?.id,
            code = code,
            registry = registry,
            phoneNumber = phoneNumber,
            pointOfSaleTagValues = pointOfSaleTagValues
        )
    }
}
