/*
 * Saves the answers first, then sets an OK result carrying the current form with its questions
 * emptied, dismisses the dialog and runs default back handling; pictures are kept, unlike the
 * delete-and-exit path.
 */
package com.motorola.ptt.schedule.trade.survey.view

import android.app.Activity
import android.content.Intent
import android.view.View

import com.motorola.ptt.dialogs.BaseDialog

internal class SaveAndExitClickListener(
    private val dialog: BaseDialog,
    private val surveyActivity: SurveyActivity
) : (View) -> Unit {
    override operator fun invoke(it: View) {
        surveyActivity.saveAnswers()

        surveyActivity.run {
            setResult(
                Activity.RESULT_OK,
                Intent().also {
                    // Without a current form the intent has no extra, and with one only the form's
                    // own fields are sent back because the question list is emptied.
                    currentForm?.also { form ->
                        it.putExtra(
                            "extra_form_value",
                            gson.toJson(form.copy(formQuestions = emptyList()))
                        )
                    }
                }
            )
        }
        dialog.dismiss()
        // Default back handling, without the activity's own onBackPressed override
        surveyActivity.onBackPressedDispatcher.onBackPressed()
    }
}
