/*
 * Holds a nullable region id and name, which PointOfSaleResponse copies into its model.
 */
package com.motorola.ptt.schedule.task.management.remote

data class RegionResponse(
    var id: Long? = null,
    var name: String? = null
)
