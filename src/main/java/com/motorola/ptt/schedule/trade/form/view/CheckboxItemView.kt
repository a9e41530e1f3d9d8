/*
 * Shows a multiple-choice form question as a column of CheckBoxes, one per option, ordered by the
 * option's order field. bind rebuilds the boxes, sets the error label and enabled state, then
 * calls bindAnswers(). getStringAnswer and setAnswer turn the checked boxes into a Gson JSON list
 * of FormQuestionOption and back. Both pair each checkbox with an option by position in the sorted
 * list, so the children of checkbox_list_answer must stay in the order bind added them.
 */
package com.motorola.ptt.schedule.trade.form.view

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.children
import androidx.core.view.forEach
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.motorola.ptt.R
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.schedule.trade.form.model.FormQuestion
import com.motorola.ptt.schedule.trade.form.model.FormQuestionOption
import com.motorola.ptt.schedule.trade.survey.viewmodel.SurveyViewModel
import java.util.Calendar

internal class CheckboxItemView(context: Context, surveyViewModel: SurveyViewModel):QuestionItemView(context, surveyViewModel){
    companion object {
        const val TAG = "CheckboxItemView"
        /**
         * One shared Gson instance writes and reads the option lists for every instance of this
         * view.
         */
        val gson = Gson()
    }

    init {
        // Inflating with this as root attaches the layout and returns this view, so the params
        // below apply to the row itself.
        val rootView = LayoutInflater
            .from(context)
            .inflate(R.layout.item_question_checkbox, this)
        rootView.layoutParams = RecyclerView.LayoutParams(
            RecyclerView.LayoutParams.MATCH_PARENT,
            RecyclerView.LayoutParams.WRAP_CONTENT
        )
    }

    /**
     * Returns null when there is no current question. zip stops at the shorter list, so boxes or
     * options without a partner are ignored. Example: options with order 2 and 1 sort to [order 1,
     * order 2], and checking only the second box yields a one-element array holding the order-2
     * option. If the list view isn't found, the chain gives null and Gson writes the text null.
     */
    override fun getStringAnswer(): String? {
        val currentQuestion = currentQuestion ?: return null
        // Checkboxes are paired with the question's options by position
        return findViewById<LinearLayout?>(R.id.checkbox_list_answer)
            ?.children
            ?.filter { it is CheckBox }
            ?.map { it as CheckBox }
            ?.toList()
            ?.zip(currentQuestion.formQuestionOptions.sortedBy { it.order })
            ?.filter {
                it.first.isChecked
            }?.map { it.second }.run {
            gson.toJson(this).also {
                OLog.d(TAG, "Selected checkboxes are $it")
            }
        }
    }

    override fun setAnswer(jsonOfSelectedFormOptions: String) {
        OLog.d(TAG, "Checking the selected options $jsonOfSelectedFormOptions")
        val currentQuestion = currentQuestion ?: return
        // The parsed options are matched only by remoteId, so their other fields may differ from
        // the current question's options. Duplicates collapse to one id.
        val selectedIds = gson.fromJson<List<FormQuestionOption>>(
            jsonOfSelectedFormOptions, object : TypeToken<List<FormQuestionOption>>() {}.type
        )
            .toSet().map { it.remoteId }
        findViewById<LinearLayout?>(R.id.checkbox_list_answer)
            ?.children
            ?.filter { it is CheckBox }
            ?.map { it as CheckBox }
            ?.toList()
            ?.zip(currentQuestion.formQuestionOptions.sortedBy { it.order })?.forEach {
                val checked = selectedIds.contains(it.second.remoteId)
                // Setting isChecked fires the listener from bind whenever the state changes, so
                // options with dependent questions are also reported to the view model here.
                it.first.isChecked = checked
                if (surveyViewModel.hasChild(it.second)) {
                    setLinkedIcon(it.first, checked)
                }
            }
    }

    /**
     * removeAllViews drops the checkboxes left from an earlier bind before new ones are added for
     * this question.
     */
    override fun bind(questions: List<FormQuestion>, position: Int) {
        super.bind(questions, position)
        // The timestamp is only logged.
        val timestamp = Calendar.getInstance().timeInMillis
        val question = questions[position]
        OLog.d(TAG, "Current timestamp is $timestamp")
        findViewById<TextView>(R.id.text_view_error).apply {
            visibility = if (isIncomplete()) View.VISIBLE else View.GONE
        }
        findViewById<LinearLayout>(R.id.checkbox_list_answer)?.removeAllViews()
        val sorted = mutableListOf<FormQuestionOption>()
        val list = question.formQuestionOptions.sortedBy { it.order }
        for (option in list) {
            sorted.add(option)
        }

        for (option in sorted) {
            val checkbox = CheckBox(context).apply {
                text = option.description ?: ""
                // The listener acts only for options that have dependent questions: it toggles the
                // link icon and reports the change. Other options are read back only through
                // getStringAnswer.
                setOnCheckedChangeListener { _, isChecked ->
                    if (surveyViewModel.hasChild(option)) {
                        setLinkedIcon(this, isChecked)
                        surveyViewModel.answerQuestionOption(question, option, isChecked)
                    }
                }
            }
            findViewById<LinearLayout>(R.id.checkbox_list_answer).addView(checkbox)
        }
        findViewById<ViewGroup>(R.id.checkbox_list_answer)?.apply {
            // When the survey is restricted, every checkbox is disabled but keeps its checked
            // state.
            forEach { it.isEnabled = !surveyViewModel.isRestricted }
        }
        // Answers are restored only after the boxes exist, since setAnswer pairs them by position.
        bindAnswers()
    }

    /**
     * Shows a theme-tinted icon at the end of a checked box whose option has dependent questions,
     * and removes it when the box is unchecked.
     */
    private fun setLinkedIcon(checkBox: CheckBox, isChecked: Boolean) {
        if (isChecked) {
            val drawable = ContextCompat.getDrawable(checkBox.context, R.drawable.ic_dependent_questions)
            drawable?.colorFilter = PorterDuffColorFilter(ContextCompat.getColor(checkBox.context, R.color.theme_color), PorterDuff.Mode.SRC_IN)
            // setCompoundDrawables uses the drawable's own bounds, so without this the icon would
            // have no size.
            drawable?.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)
            checkBox.setCompoundDrawables(null, null, drawable, null)
            // The padding is in raw pixels, not dp.
            checkBox.compoundDrawablePadding = 16
        } else {
            checkBox.setCompoundDrawables(null, null, null, null)
        }
    }
}
