/*
 * Dismisses the inner dialog and finishes the activity, without setting any result or touching the
 * survey answers.
 */
package com.motorola.ptt.schedule.trade.survey.view

import android.view.View

import com.motorola.ptt.dialogs.BaseDialog

internal class InconsistentFormClickListener(
    private val dialog: BaseDialog,
    private val activity: SurveyActivity
) : View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.dialog.dismiss()
        activity.finish()
    }
}
