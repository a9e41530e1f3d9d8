/*
 * Each ordering carries the string resource that labels it. reportRows sorts either by value or by
 * header name.
 */
package com.motorola.ptt.report.model

import com.motorola.ptt.R

/**
 * What the report rows are ordered by: their value, or their header name.
 */
enum class ReportOrder(val stringResource: Int) {
    VALUE(stringResource = R.string.report_order_value),
    NAME(stringResource = R.string.report_order_name)
}
