/*
 * Holds an answer count, two axis label lists and nested values, which toReport packs into a
 * Report.
 */
package com.motorola.ptt.report.remote

import com.motorola.ptt.custom.DoubleMatrix
import com.motorola.ptt.report.model.Report

data class ReportResponse (
    var numberOfAnswers: Long? = null,
    var mainAxis: List<String>? = null,
    var crossAxis: List<String>? = null,
    var values: List<List<Double>>? = null
) {
    fun toReport() : Report {
        // Nullable axes and values go to DoubleMatrix unchecked.
        return Report(numberOfAnswers = this.numberOfAnswers, values = DoubleMatrix(mainAxis, crossAxis, values))
    }
}
