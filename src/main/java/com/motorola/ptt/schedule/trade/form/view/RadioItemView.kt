/*
 * Shows one single-choice survey question as a radio group inside a list item and keeps the chosen
 * option, which getStringAnswer turns into a JSON list of zero or one options. bind rebuilds the
 * buttons from the question's options and fills two maps that link the id the group gives each
 * button to the option it shows. setAnswer depends on those maps, so it can only check a button
 * after bind has built them. Each change is reported to surveyViewModel with a flag saying whether
 * the option has child questions, and such an option gets a tinted icon.
 */
package com.motorola.ptt.schedule.trade.form.view

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.forEach
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.reflect.TypeToken
import com.motorola.ptt.R
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.schedule.trade.form.model.FormQuestion
import com.motorola.ptt.schedule.trade.form.model.FormQuestionOption
import com.motorola.ptt.schedule.trade.survey.viewmodel.SurveyViewModel
import java.util.Calendar

class RadioItemView(context: Context, surveyViewModel: SurveyViewModel) : QuestionItemView(context, surveyViewModel) {

    companion object {
        const val TAG = "RadioItemView"
    }

    /**
     * Links the id the group gives each button to the option that button shows; it is cleared and
     * refilled on every bind.
     */
    private val options = mutableMapOf<Int, FormQuestionOption>()
    /**
     * Reverse lookup from an option's remoteId to its button id, used to find the button to check
     * or mark. If two options share a remoteId, the later button wins.
     */
    private val radioButtonIds = mutableMapOf<Long, Int>()

    /**
     * The option checked last in the group, or null while nothing is checked.
     */
    private var selectedOption: FormQuestionOption? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.item_question_radio, this).apply {
            // Makes the item fill the list's width and wrap its content in height.
            layoutParams = RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }
    }

    /**
     * An empty list serialises to "[]", so an unanswered question still gives a valid JSON array.
     */
    override fun getStringAnswer(): String {
        val options = mutableListOf<FormQuestionOption>()
        selectedOption?.let { options.add(it) }
        return gson.toJson(options).also { json ->
            OLog.d(TAG, "Selected form question: $json")
        }
    }

    /**
     * Reads the list shape that getStringAnswer writes and uses only its first entry. An empty
     * list, or a remoteId that matches no current button, leaves the group unchanged.
     */
    override fun setAnswer(answer: String) {
        val options: List<FormQuestionOption> = gson.fromJson(
            answer, object : TypeToken<List<FormQuestionOption>>() {}.type
        )
        val selectedOption = options.getOrNull(0)
        val selectedId = radioButtonIds[selectedOption?.remoteId]
        if (selectedId != null) {
            if(surveyViewModel.hasChild(selectedOption)) {
                (findViewById<View>(selectedId) as? RadioButton)?.apply{
                    setLinkedIcon(this)
                }
            }
            // Checking fires the listener set in bind, so a restored answer is also reported to
            // surveyViewModel.
            findViewById<RadioGroup>(R.id.radio_group_answer).check(selectedId)
        }
    }


    override fun bind(questions: List<FormQuestion>, position: Int) {
        super.bind(questions, position)
        val calendar = Calendar.getInstance()
        val timestamp = calendar.timeInMillis
        val question = questions[position]
        OLog.d(TAG, "Current timestamp is $timestamp")
        findViewById<TextView>(R.id.text_view_error).visibility = if (isIncomplete()) View.VISIBLE else View.GONE
        // The view is reused for other positions, so ids and options left from the last bind would
        // otherwise map to the wrong question.
        options.clear()
        radioButtonIds.clear()
        findViewById<RadioGroup>(R.id.radio_group_answer)?.removeAllViews()
        // Sorting fixes the button order whatever the list order is; remoteIds 7, 3, 5 show as 3,
        // 5, 7.
        question.formQuestionOptions.sortedBy { it.remoteId }.forEach { option ->
            val button = RadioButton(context).apply {
                text = option.description.orEmpty()
            }
            // The group assigns the button its id when it is added
            findViewById<RadioGroup>(R.id.radio_group_answer).addView(button)
            options[button.id] = option
            radioButtonIds[option.remoteId] = button.id
        }

        // Each change first strips every icon, then marks only the newly chosen button when its
        // option has child questions.
        findViewById<RadioGroup>(R.id.radio_group_answer).setOnCheckedChangeListener { _, id ->
            clearLinkedIcon()
            selectedOption = options[id]
            if(surveyViewModel.hasChild(selectedOption)) {
                surveyViewModel.answerQuestionOption(question, selectedOption, true)
                (findViewById<View>(radioButtonIds[selectedOption?.remoteId] ?: -1) as? RadioButton)?.apply{
                    setLinkedIcon(this)
                }
            }else{
                surveyViewModel.answerQuestionOption(question, selectedOption, false)
            }
        }.also {
            // In restricted mode every button is disabled, so the shown choice cannot be changed.
            findViewById<RadioGroup>(R.id.radio_group_answer).forEach {
                it.isEnabled = !surveyViewModel.isRestricted
            }
        }

        // This runs last, after the maps and the listener exist, so a restored answer can find its
        // button.
        bindAnswers()
    }



    private fun setLinkedIcon(radioButton: RadioButton){
        // setCompoundDrawables uses the bounds as given, so the intrinsic size is set first or the
        // icon would not show at its own size. The 16 padding is in pixels.
        var drawable = ContextCompat.getDrawable(radioButton.context, R.drawable.ic_dependent_questions)
        drawable?.colorFilter = PorterDuffColorFilter(ContextCompat.getColor(radioButton.context, R.color.theme_color), PorterDuff.Mode.SRC_IN)
        drawable?.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)
        radioButton.setCompoundDrawables(null, null, drawable, null)
        radioButton.compoundDrawablePadding = 16
    }

    private fun clearLinkedIcon(){
        findViewById<RadioGroup>(R.id.radio_group_answer).forEach {
            (it as? RadioButton)?.setCompoundDrawables(null, null, null, null)
        }
    }
}
