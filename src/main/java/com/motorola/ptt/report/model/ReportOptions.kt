/*
 * Groups the report's operation, ordering, order type and exhibition choices into one immutable
 * value.
 */
package com.motorola.ptt.report.model

data class ReportOptions(
    val reportOperation: ReportOperation,
    val reportOrder: ReportOrder,
    val orderType: OrderType,
    val reportExhibition: ReportExhibition,
)
