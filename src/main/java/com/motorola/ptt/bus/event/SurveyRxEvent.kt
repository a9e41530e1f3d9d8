/*
 * Survey send and save outcomes; the error body and saved id are null unless supplied.
 */
package com.motorola.ptt.bus.event

import com.motorola.ptt.schedule.trade.form.remote.SurveyErrorBody

class SurveyRxEvent {
    data class EventSendSurvey(val statusCode: Int, val surveyError: SurveyErrorBody? = null)
    data class EventSaveSurvey(val isSuccess: Boolean, val surveyId: Long? = null)
}
