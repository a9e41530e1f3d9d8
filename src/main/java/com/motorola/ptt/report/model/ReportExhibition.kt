/*
 * Pairs each display mode with a label string and the id of the radio button that selects it, and
 * maps a button id back to its mode, falling back to TABLE.
 */
package com.motorola.ptt.report.model

import com.motorola.ptt.R

enum class ReportExhibition(val stringResource: Int, val layoutId: Int) {
    TABLE(stringResource = R.string.table_label, layoutId = R.id.radio_button_exhibition_table),
    GRAPH(stringResource = R.string.graph_label, layoutId = R.id.radio_button_exhibition_plot);

    companion object {

        private val fromLayoutId = values().associateBy(ReportExhibition::layoutId)

        fun Int.toReportExhibition(): ReportExhibition {
            return fromLayoutId[this] ?: return ReportExhibition.TABLE
        }
    }
}
