/*
 * A form question row that collects a free-text answer in a Material text field shown inside a
 * RecyclerView. The constructor inflates the layout and sizes the row. bind sets the hint, input
 * type and enabled state, attaches a watcher that recolours the character counter, calls
 * bindAnswers, and then shows or clears the mandatory-question error. getStringAnswer and
 * setAnswer read and write the same edit text directly.
 */
package com.motorola.ptt.schedule.trade.form.view

import android.content.Context
import android.content.res.ColorStateList
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.motorola.ptt.R
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.schedule.trade.form.model.FormQuestion
import com.motorola.ptt.schedule.trade.survey.viewmodel.SurveyViewModel
import java.util.Calendar

class TextItemView(context: Context, surveyViewModel: SurveyViewModel) :
    QuestionItemView(context, surveyViewModel) {

    init {
        // With a root given, inflate attaches to this view and returns it, so apply puts
        // RecyclerView params on the row itself: full list width, height wrapped to content.
        LayoutInflater.from(context).inflate(R.layout.item_question_text, this)
            .apply {
                layoutParams = RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            }
    }

    /**
     * Yields null when the field or its text is missing; otherwise returns the raw text,
     * untrimmed.
     */
    override fun getStringAnswer(): String? =
        findViewById<TextInputEditText>(R.id.edit_text_answer)?.text?.toString()

    override fun setAnswer(answer: String) {
        findViewById<TextInputEditText>(R.id.edit_text_answer)?.let {
            it.setText(answer)
        }
    }

    override fun bind(questions: List<FormQuestion>, position: Int) {
        super.bind(questions, position)
        val date = Calendar.getInstance()
        OLog.d(TAG, "Current timestamp is ${date.timeInMillis}")
        findViewById<TextInputEditText>(R.id.edit_text_answer).apply {
            hint = context.getString(R.string.hint_answer)
            inputType = InputType.TYPE_CLASS_TEXT
        }
        findViewById<TextInputLayout>(R.id.input_layout_answer).apply {
            // A restricted view model disables both the layout and the edit text, so the field and
            // its decorations look inactive together.
            isEnabled = !surveyViewModel.isRestricted
        }
        findViewById<TextInputEditText>(R.id.edit_text_answer).apply {
            isEnabled = !surveyViewModel.isRestricted
        }
        findViewById<TextInputEditText>(R.id.edit_text_answer)?.addTextChangedListener(object :
            TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                findViewById<TextInputLayout>(R.id.input_layout_answer)?.let {
                    // Only an exact match with the configured maximum length turns the counter to
                    // the error colour. Any shorter text, or a null sequence, switches it back to
                    // the default colour on the next change.
                    if (s?.length == resources.getInteger(R.integer.text_max_length))
                        it.setCounterTextColor(
                            ColorStateList.valueOf(
                                ContextCompat.getColor(
                                    context,
                                    R.color.text_counter_error
                                )
                            )
                        )
                    else it.setCounterTextColor(
                        ColorStateList.valueOf(
                            ContextCompat.getColor(
                                context,
                                R.color.text_counter_default
                            )
                        )
                    )
                }
            }
        })
        bindAnswers()
        (findViewById<TextInputLayout>(R.id.input_layout_answer))?.apply {
            // This check runs after bindAnswers. Both branches set error and icon explicitly, so a
            // row reused for another question does not keep an earlier error.
            if (isIncomplete()) {
                error = context.getString(R.string.error_question_mandatory)
                errorIconDrawable =
                    ContextCompat.getDrawable(context, R.drawable.ic_alert_small)
            } else {
                error = null
                errorIconDrawable = null
            }
        }
    }

    companion object {
        const val TAG = "TextItemView"
    }
}
