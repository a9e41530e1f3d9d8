/*
 * Wraps one nullable key name, which PointOfSale compares case-insensitively.
 */
package com.motorola.ptt.schedule.task.management.model

data class PointOfSaleTagKey(
    var key: String? = null
)
