/*
 * Pairs each operation with a label string and the id of the radio button that picks it.
 */
package com.motorola.ptt.report.model

import com.motorola.ptt.R

enum class ReportOperation(val stringResource: Int, val layoutId: Int) {
    SUM(stringResource = R.string.sum_label, layoutId = R.id.radio_button_operation_sum),
    AVERAGE(stringResource = R.string.average_label, layoutId = R.id.radio_button_operation_average),
    MODE(stringResource = R.string.mode_label, layoutId = R.id.radio_button_operation_mode);

    companion object {

        private val fromLayoutId = values().associateBy(ReportOperation::layoutId)

        /**
         * Any id that is not one of the three button ids, such as -1, yields SUM instead of
         * failing.
         */
        fun Int.toReportOperation(): ReportOperation {
            return fromLayoutId[this] ?: return ReportOperation.SUM
        }
    }
}
