/*
 * Dialog click handler that closes the dialog, marks the outcome in the result intent and ends the
 * activity.
 */
package com.motorola.ptt.schedule.trade.survey.view

import android.app.Activity
import android.content.Intent
import android.view.View

import com.motorola.ptt.dialogs.BaseDialog

/**
 *  Reports a form version mismatch to the caller and closes the survey.
 */
internal class MismatchVersionClickListener(
    private val dialog: BaseDialog,
    private val activity: SurveyActivity
) : View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.dialog.dismiss()
        // The result is set before finish so the caller receives it, and the caller can only tell
        // this case apart by the extra, since the code is still RESULT_OK.
        activity.setResult(
            Activity.RESULT_OK,
            Intent().also {
                it.putExtra(
                    "extra_survey_result",
                    "formVersionMismatch"
                )
            }
        )
        activity.finish()
    }
}
