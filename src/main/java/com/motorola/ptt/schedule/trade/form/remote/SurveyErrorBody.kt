/*
 * Models a survey error reply; an absent error gives code 0, empty description and no missing
 * parent ids.
 */
package com.motorola.ptt.schedule.trade.form.remote

data class SurveyErrorBody(
    var error: Error = Error()
){

    data class Error(
        var code: Int = 0,
        var description: String = "",
        var missingParentAnswersIds: List<Long> = emptyList()
    )
}
