package com.motorola.ptt.schedule.trade.survey.view

import com.motorola.ptt.schedule.trade.form.model.SurveyAnswer

/**
 * Copies an answer with its id cleared, keeping the rest.
 */
internal object SurveyAnswerCopy : (SurveyAnswer) -> SurveyAnswer {
    override operator fun invoke(it: SurveyAnswer) =
        it.copy(id = null)
}
