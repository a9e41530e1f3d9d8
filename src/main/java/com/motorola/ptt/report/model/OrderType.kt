/*
 * The sort direction for report rows. reportRows reverses its sorted list for DESCENDANT.
 */
package com.motorola.ptt.report.model

enum class OrderType {
    ASCENDANT,
    DESCENDANT
}
