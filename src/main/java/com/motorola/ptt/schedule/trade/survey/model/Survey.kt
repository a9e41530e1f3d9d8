/*
 * Plain, mutable holder for one survey: its form links, status flags, timestamp, form version and
 * answers.
 */
package com.motorola.ptt.schedule.trade.survey.model

import com.motorola.ptt.schedule.trade.form.model.SurveyAnswer

data class Survey(
    var id: Long? = null,
    var formId: Long? = null,
    var formRemoteId: Long? = null,
    var isPending: Boolean = false,
    var isWorking: Boolean = true,
    var timestamp: Long? = null,
    var formVersion: Int = 0,
    var answers: List<SurveyAnswer> = listOf()
)
