/*
 * Base row view for survey questions: it keeps the SurveyViewModel given at construction, and on
 * each bind it stores the question at the given position in currentQuestion, so an out-of-range
 * position throws.
 */
package com.motorola.ptt.schedule.trade.form.view

import android.content.Context
import androidx.constraintlayout.widget.ConstraintLayout
import com.motorola.ptt.schedule.trade.form.model.FormQuestion
import com.motorola.ptt.schedule.trade.survey.viewmodel.SurveyViewModel

abstract class SurveyItemView(context: Context, val surveyViewModel: SurveyViewModel) : ConstraintLayout(context) {

    companion object {
        const val TAG = "SurveyItemView"
    }

    var currentQuestion: FormQuestion? = null

    open fun bind(questions: List<FormQuestion>, position: Int) {
        this.currentQuestion = questions[position]
    }
}
