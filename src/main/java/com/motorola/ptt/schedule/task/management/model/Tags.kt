/*
 * Pairs a tag key with its value, and PointOfSale reads both when building its description.
 */
package com.motorola.ptt.schedule.task.management.model

data class Tags(
    var pointOfSaleTagKey: PointOfSaleTagKey? = null,
    var value: String? = null
) {
    override fun toString(): String {
        return "$value, Tag = ${pointOfSaleTagKey?.key}"
    }
}
