/*
 * Deletes the temporary pictures of the current form's photo and image questions, then sets an OK
 * result carrying that form with its questions emptied, dismisses the dialog and hands off to
 * default back handling.
 */
package com.motorola.ptt.schedule.trade.survey.view

import android.app.Activity
import android.content.Intent
import android.view.View

import com.motorola.ptt.dialogs.BaseDialog
import com.motorola.ptt.schedule.trade.form.model.FormQuestionType

internal class DeletePicturesAndExitClickListener(
    private val dialog: BaseDialog,
    private val surveyActivity: SurveyActivity
) : (View) -> Unit {
    override fun invoke(it: View) {
        // Skipped entirely when there is no current form, and each delete is skipped when the view
        // model is null.
        surveyActivity.currentForm?.formQuestions
            ?.filter { question ->
                (question.type == FormQuestionType.PHOTO || question.type == FormQuestionType.IMAGE)
            }
            ?.forEach {
                surveyActivity.surveyViewModel?.deleteTmpPictures(it)
            }

        surveyActivity.run {
            setResult(
                Activity.RESULT_OK,
                Intent().also {
                    // With no current form the result intent carries no extra.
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
