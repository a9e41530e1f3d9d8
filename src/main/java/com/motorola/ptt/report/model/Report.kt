/*
 * Holds one report's data; isOk needs a complete template, ok values and a positive answer count,
 * and any null field fails it.
 */
package com.motorola.ptt.report.model

import com.motorola.ptt.custom.DoubleMatrix

data class Report(
    var id: Long? = null,
    var numberOfAnswers: Long? = null,
    var values: DoubleMatrix? = null,
    var template: ReportTemplate? = null
) {
    fun isOk(): Boolean {
        return template?.isComplete() == true && values?.isOk() == true && (numberOfAnswers
            ?: 0) > 0
    }
}
