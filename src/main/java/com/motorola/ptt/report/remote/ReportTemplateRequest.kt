/*
 * Holds report request dates, question id and aggregation type as nullables; only axis is
 * non-null.
 */
package com.motorola.ptt.report.remote

data class ReportTemplateRequest(
    var startDate: String? = null,
    var endDate: String? = null,
    var remoteQuestionId: Long? = null,
    var aggregationType: String? = null,
    var axis: String = ""
)
