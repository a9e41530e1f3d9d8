/*
 * Holds a point of sale's identifiers, address, region and tag values, and derives two display
 * strings from them. The title takes the first available identifying field, while the description
 * joins matching tags and address parts into lines.
 */
package com.motorola.ptt.schedule.task.management.model

data class PointOfSale(
    var id: Long? = null,
    var remoteId: Long? = null,
    var name: String? = null,
    var address: Address? = null,
    var regionName: String? = null,
    var regionRemoteId: Long? = null,
    var code: String? = null,
    var registry: String? = null,
    var phoneNumber: String? = null,
    var pointOfSaleTagValues: ArrayList<Tags>? = null
) {

    /**
     * Both keys are compared with uppercased tag keys, so tag matching ignores case.
     */
    private val flagKey = "BANDEIRA"
    private val commercialKey = "CENTRO COMERCIAL"

    /**
     * The fallback order is name, phoneNumber, code, regionName, registry; the title is null only
     * when all five are null.
     */
    val title get() = name ?: phoneNumber ?: code ?: regionName ?: registry

    val description: String?
        get() {
            // The description is null whenever name is null.
            return name?.lowercase()?.split(" - ")?.let { nameSplit ->
                var flag: String? = null
                var commercialCenter: String? = null
                // If several tags match one key, the last match overwrites the earlier ones.
                pointOfSaleTagValues?.forEach { pointOfSaleTags ->
                    when {
                        flagKey == pointOfSaleTags.pointOfSaleTagKey?.key?.uppercase() -> {
                            flag = pointOfSaleTags.value + " - " + code
                        }

                        commercialKey == pointOfSaleTags.pointOfSaleTagKey?.key?.uppercase() -> {
                            commercialCenter = pointOfSaleTags.value
                        }

                        else -> {
                        }
                    }
                }

                // listOfNotNull drops only a null flag, commercial center or complement; the two
                // templated lines are always kept, and any null part prints as "null".
                listOfNotNull(
                    flag,
                    commercialCenter,
                    "${address?.address} - ${address?.number}",
                    address?.complement,
                    "${address?.city} - ${address?.state}"
                ).joinToString("\n")
            }
        }

}
