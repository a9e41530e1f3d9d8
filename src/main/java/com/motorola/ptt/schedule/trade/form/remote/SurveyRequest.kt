/*
 * Bundles one survey submission: form and version, point of sale, employee, answer time and
 * answers.
 */
package com.motorola.ptt.schedule.trade.form.remote

data class SurveyRequest(
    var formId: Long? = null,
    var pointOfSaleId: Long? = null,
    var employeeId: Long? = null,
    var answerTimestamp: String? = null,
    var surveyData: List<SurveyData>? = null,
    var formVersion: Int = 0
)
