/*
 * Converts point-of-sale responses to models, one per element, in iteration order.
 */
@file:JvmName("PointOfSaleResponseKt")

package com.motorola.ptt.schedule.task.management.remote

import com.motorola.ptt.schedule.task.management.model.PointOfSale

fun Iterable<PointOfSaleResponse>.toPointOfSales(): List<PointOfSale> {
    return map { it.toPointOfSale() }
}
