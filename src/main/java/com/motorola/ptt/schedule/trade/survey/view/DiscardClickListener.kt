/*
 * Discards the survey answers through the view model, dismisses the inner dialog and finishes the
 * activity without setting a result.
 */
package com.motorola.ptt.schedule.trade.survey.view

import android.view.View

import com.motorola.ptt.dialogs.BaseDialog

internal class DiscardClickListener(
    private val dialog: BaseDialog,
    private val activity: SurveyActivity
) : View.OnClickListener {
    override fun onClick(v: View?) {
        activity.surveyViewModel?.discardSurveyAnswers()
        dialog.dialog.dismiss()
        activity.finish()
    }
}
