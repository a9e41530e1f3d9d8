/*
 * Renders a numeric survey question as a RecyclerView row and checks its answer against the
 * question's optional minimum and maximum. bind runs the base binding, sets the input type and
 * enabled state, restores the last saved answer, then computes a status pair with getStatus and
 * passes it to setStatus on the input layout. Validation reads the live text through
 * getStringAnswer, so it reflects whatever is in the field when bind runs. Errors stay hidden,
 * with the message shown as helper text, until the view model's triedToSend flag is set.
 */
package com.motorola.ptt.schedule.trade.form.view

import android.annotation.SuppressLint
import android.content.Context
import android.text.InputType
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.motorola.ptt.R
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.schedule.trade.form.model.FormQuestion
import com.motorola.ptt.schedule.trade.form.model.FormQuestionType
import com.motorola.ptt.schedule.trade.survey.viewmodel.SurveyViewModel
import com.motorola.ptt.util.compareTo
import com.motorola.ptt.util.format
import java.util.Calendar

@SuppressLint("ViewConstructor")
class NumberItemView(
    context: Context,
    surveyViewModel: SurveyViewModel
) : QuestionItemView(context, surveyViewModel) {

    init {
        // The shared text question layout is inflated into this view and given
        // RecyclerView.LayoutParams, so the row fills the list width and wraps its height.
        LayoutInflater.from(context).inflate(R.layout.item_question_text, this).apply {
            val layoutParams = RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            this.layoutParams = layoutParams
        }
    }

    /**
     * An empty field gives an empty string rather than null, and getStatus treats both the same
     * way, as a missing answer.
     */
    override fun getStringAnswer(): String? {
        val editText =
            this.findViewById<TextInputEditText>(R.id.edit_text_answer)
        return editText?.text?.toString()
    }

    override fun setAnswer(answer: String) {
        this.findViewById<TextInputEditText>(R.id.edit_text_answer)
            ?.setText(answer)
    }

    override fun bind(questions: List<FormQuestion>, position: Int) {
        super.bind(questions, position)
        // The timestamp is only logged; nothing else in bind uses it.
        val timestamp = Calendar.getInstance().timeInMillis
        OLog.d(TAG, "Current timestamp is $timestamp")
        val question = questions[position]
        findViewById<TextInputEditText>(R.id.edit_text_answer).hint =
            this.context.getString(R.string.hint_answer)

        // DECIMAL and VALUE questions accept a decimal point and a sign; every other type, INTEGER
        // included, accepts signed whole numbers only.
        findViewById<TextInputEditText>(R.id.edit_text_answer).inputType =
            when (question.type) {
                FormQuestionType.DECIMAL, FormQuestionType.VALUE ->
                    InputType.TYPE_NUMBER_FLAG_DECIMAL or
                            InputType.TYPE_NUMBER_FLAG_SIGNED or
                            InputType.TYPE_CLASS_NUMBER

                else ->
                    InputType.TYPE_NUMBER_FLAG_SIGNED or
                            InputType.TYPE_CLASS_NUMBER
            }

        // Both the layout and the field are disabled while the view model is restricted, which
        // makes the answer read-only.
        findViewById<TextInputLayout>(R.id.input_layout_answer).isEnabled =
            !surveyViewModel.isRestricted
        findViewById<TextInputEditText>(R.id.edit_text_answer).isEnabled =
            !surveyViewModel.isRestricted
        findViewById<TextInputLayout>(R.id.input_layout_answer)
            ?.apply {
                isCounterEnabled = false
            }
        // The saved answer must be restored before getStatus runs, because the range and mandatory
        // checks read the text currently in the field.
        bindAnswers()
        val (status, message) = question.getStatus()
        findViewById<TextInputLayout>(R.id.input_layout_answer)
            .apply {
                setStatus(status, message)
            }
    }

    // The error is only shown once the user has tried to send the survey
    fun TextInputLayout.setStatus(isError: Boolean, message: String?) {
        // Error and helper text are mutually exclusive: an error replaces the helper text and adds
        // the alert icon, otherwise the same message appears as neutral helper text and the icon
        // is cleared.
        val errorCondition = surveyViewModel.triedToSend && isError
        if (errorCondition) {
            error = message
            helperText = null
        } else {
            error = null
            helperText = message
        }
        errorIconDrawable = if (errorCondition) {
            ContextCompat.getDrawable(context, R.drawable.ic_alert_small)
        } else {
            null
        }
    }

    /**
     * When a minimum or maximum exists, the message is always the range description, even for a
     * valid or empty answer, and a required empty answer is reported only through status. Without
     * a range, only a required empty answer after a send attempt yields an error and the mandatory
     * message. Example: min 1, max 10 and answer "12" give (true, between-value message). Answer
     * "5" gives (false, the same message), which setStatus shows as helper text.
     */
    fun FormQuestion.getStatus(): Pair<Boolean, String?> {
        val notValidInput = getStringAnswer().isNullOrEmpty()
        val mandatoryError = isRequired && notValidInput
        val message: String? = when {
            isRangeConsidered() -> {
                getRangeMessage()
            }
            mandatoryError && surveyViewModel.triedToSend -> {
                context.getString(R.string.error_question_mandatory)
            }
            else -> {
                null
            }
        }
        val status = when {
            isRangeConsidered() -> {
                isRangeError() || mandatoryError
            }
            mandatoryError -> {
                surveyViewModel.triedToSend
            }
            else -> {
                false
            }
        }
        return status to message
    }

    /**
     * Text that does not parse as a number never counts as a range error, because the result also
     * requires a non-null number, and a null bound is skipped. Bounds are compared with < and >,
     * so with max 10 an answer of "10" passes.
     */
    private fun FormQuestion.isRangeError(): Boolean {
        val stringAnswer = getStringAnswer()
        val numberAnswer = stringAnswer?.toDoubleOrNull()
        val minThanValue = minAnswerValue?.let {
            numberAnswer < it
        } ?: false
        val maxThanValue = maxAnswerValue?.let {
            numberAnswer > it
        } ?: false
        return (minThanValue || maxThanValue) && numberAnswer != null
    }

    /**
     * The message template is chosen by which bounds are set: both give the between message, only
     * a minimum the under message, only a maximum the over message, and none gives null. Each
     * bound is formatted with 2 and a flag that is true for INTEGER questions.
     */
    private fun FormQuestion.getRangeMessage(): String? {
        val minBoundary = minAnswerValue
        val maxBoundary = maxAnswerValue
        val singleBoundaryMin = minBoundary != null && maxBoundary == null
        val singleBoundaryMax = maxBoundary != null && minBoundary == null
        val doubleBoundary = minBoundary != null && maxBoundary != null
        val boundaries = listOf(
            minBoundary?.format(2, type == FormQuestionType.INTEGER),
            maxBoundary?.format(2, type == FormQuestionType.INTEGER)
        )
        return when {
            doubleBoundary -> {
                context.getString(
                    R.string.error_question_between_value,
                    boundaries[0],
                    boundaries[1]
                )
            }
            singleBoundaryMin -> {
                context.getString(
                    R.string.error_question_under_value,
                    boundaries[0]
                )
            }
            singleBoundaryMax -> {
                context.getString(
                    R.string.error_question_over_value,
                    boundaries[1]
                )
            }
            else -> {
                null
            }
        }
    }

    private fun FormQuestion.isRangeConsidered(): Boolean =
        minAnswerValue != null || maxAnswerValue != null

    companion object {
        const val TAG = "NumberItemView"
    }
}
