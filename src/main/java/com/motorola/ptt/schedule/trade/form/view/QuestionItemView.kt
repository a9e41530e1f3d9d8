/*
 * Base view for survey questions with a typed answer: subclasses supply getStringAnswer and
 * setAnswer, and this class turns them into a SurveyAnswer, restores saved answers and fills the
 * shared header. bind first calls the parent binding. It then either hides the row, when the view
 * model says the question should not be shown, or fills the title, description, optional marker
 * and linked-option label. Both paths record the visibility on the FormQuestion itself and store
 * the question back in currentQuestion. The view model supplies the form, the missing-question
 * list and the conditional options.
 */
package com.motorola.ptt.schedule.trade.form.view

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.gson.Gson
import com.motorola.ptt.R
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.schedule.trade.form.model.FormQuestion
import com.motorola.ptt.schedule.trade.form.model.FormTheme
import com.motorola.ptt.schedule.trade.form.model.SurveyAnswer
import com.motorola.ptt.schedule.trade.survey.viewmodel.SurveyViewModel

@SuppressLint("ViewConstructor")
abstract class QuestionItemView(
    context: Context,
    surveyViewModel: SurveyViewModel
) : SurveyItemView(context, surveyViewModel) {
    abstract fun getStringAnswer(): String?
    abstract fun setAnswer(answer: String)

    /**
     * Returns null when no question is bound. A null answer is sent as an empty string, and the
     * form ids come from the view model's current form value, so they stay null if that value is
     * null.
     */
    fun getAnswer(): SurveyAnswer? =
        currentQuestion?.let { question ->
            val form = surveyViewModel.getForm().value
            val answerString = getStringAnswer() ?: ""
            val surveyAnswer = SurveyAnswer(
                formId = question.formId,
                remoteFormId = form?.remoteId,
                questionId = question.id,
                remoteQuestionId = question.remoteId,
                themeId = question.theme?.id,
                remotePosId = form?.posId,
                answer = answerString
            )
            // The question theme's remote id goes into the brand or product field according to the
            // form's theme; any other theme leaves both unset and only logs.
            when (form?.theme) {
                FormTheme.BRAND -> surveyAnswer.apply {
                    remoteBrandId = question.theme?.remoteId
                }
                FormTheme.PRODUCT -> surveyAnswer.apply {
                    remoteProductId = question.theme?.remoteId
                }
                else -> {
                    OLog.d(TAG, "No has theme")
                }
            }
            surveyAnswer
        }

    /**
     * A question is incomplete when its (theme id, question id) pair is in the view model's
     * missing list; with no bound question the result is false. The inner return leaves the method
     * directly from inside let.
     */
    fun isIncomplete(): Boolean {
        return currentQuestion?.let {
            return surveyViewModel.missingQuestions.contains(it.theme?.id to it.id)
        } ?: false
    }

    // Treats a DPAD center or enter key press as a click on the view
    fun keyListenerToClick(view: View, keyEvent: KeyEvent): Boolean {
        // Only the first key-down is handled, so holding the key does not repeat the click; key-up
        // events and other keys return false.
        if (keyEvent.action == KeyEvent.ACTION_DOWN &&
            keyEvent.repeatCount == 0) {
            when (keyEvent.keyCode) {
                KeyEvent.KEYCODE_DPAD_CENTER,
                KeyEvent.KEYCODE_ENTER -> {
                    view.performClick()
                    return true
                }
            }
        }
        return false
    }

    fun hideSoftKeyboard(activity: Activity) {
        val inputMethodManager: InputMethodManager =
            activity.getSystemService(
                Context.INPUT_METHOD_SERVICE
            ) as InputMethodManager
        // The token comes from the activity's focused view, so it is null when nothing has focus.
        inputMethodManager.hideSoftInputFromWindow(
            activity.currentFocus?.windowToken, 0
        )
    }

    override fun bind(questions: List<FormQuestion>, position: Int) {
        super.bind(questions, position)
        currentQuestion?.let { formQuestion ->
            val remove = !surveyViewModel.shouldShowQuestion(formQuestion)
            rootView?.findViewById<ConstraintLayout>(R.id.question_item_view)?.apply {
                if (remove) {
                    visibility = View.GONE
                    formQuestion.isVisible = false
                    currentQuestion = formQuestion
                } else {
                    rootView?.findViewById<TextView>(com.motorola.mototalk.R.id.text_view_title)?.text =
                        formQuestion.title
                    // A null or blank description collapses its view so it takes no space.
                    if (formQuestion.description.isNullOrBlank()) {
                        rootView?.findViewById<TextView>(com.motorola.mototalk.R.id.text_view_description)
                            ?.visibility = View.GONE
                    } else {
                        rootView?.findViewById<TextView>(com.motorola.mototalk.R.id.text_view_description)
                            ?.text = formQuestion.description
                        rootView?.findViewById<TextView>(com.motorola.mototalk.R.id.text_view_description)
                            ?.visibility = View.VISIBLE
                    }

                    // The optional marker shows only for questions that are not required.
                    rootView?.findViewById<TextView>(R.id.text_view_optional)
                        ?.visibility = if (formQuestion.isRequired) {
                        View.GONE
                    } else {
                        View.VISIBLE
                    }

                    // A question tied to a parent option shows a linked-to label and an indent
                    // spacer. The label uses the description of the first conditional option whose
                    // remote id equals remoteParentOptionId.
                    if (formQuestion.remoteParentOptionId != null) {
                        rootView?.findViewById<TextView>(R.id.text_view_linked_to)?.visibility =
                            View.VISIBLE
                        val description = surveyViewModel
                            .conditionalQuestions
                            .values
                            .firstOrNull { option ->
                                option?.remoteId == formQuestion.remoteParentOptionId
                            }?.description
                        rootView?.findViewById<TextView>(R.id.text_view_linked_to)?.text =
                            String.format(
                                context.getString(R.string.label_linked_to),
                                description
                            )
                        rootView?.findViewById<View>(R.id.tab_spacing)?.visibility = View.VISIBLE
                    } else {
                        rootView?.findViewById<View>(R.id.tab_spacing)?.visibility = View.GONE
                    }
                    visibility = View.VISIBLE
                    formQuestion.isVisible = true
                    currentQuestion = formQuestion
                }
            }

        }
    }

    /**
     * Only the last stored answer is restored; with no question, no answers or a null answer,
     * nothing is set and the result is null.
     */
    fun bindAnswers() =
        currentQuestion?.answers?.lastOrNull()?.answer?.let { answer ->
            setAnswer(answer)
        }

    companion object {
        val gson = Gson()
        const val TAG = "QuestionItemView"
    }
}
