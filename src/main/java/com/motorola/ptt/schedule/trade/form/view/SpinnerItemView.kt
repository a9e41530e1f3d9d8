/*
 * Shows a form question as a drop-down with a placeholder entry first and the question's options
 * after it, sorted by order. bind fills the spinner and installs a listener that reports each
 * choice, or a cleared one, to the SurveyViewModel. The listener also shows or hides the
 * linked-question icon by whether the chosen option has a child. getStringAnswer writes the
 * selection as a JSON list of zero or one option, and setAnswer reads such a list back into the
 * spinner.
 */
package com.motorola.ptt.schedule.trade.form.view

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.reflect.TypeToken
import com.motorola.ptt.R
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.schedule.trade.form.model.FormQuestion
import com.motorola.ptt.schedule.trade.form.model.FormQuestionOption
import com.motorola.ptt.schedule.trade.survey.viewmodel.SurveyViewModel
import java.util.Calendar

class SpinnerItemView(context: Context, surveyViewModel: SurveyViewModel) : QuestionItemView(context, surveyViewModel) {

    companion object {
        const val TAG = "SpinnerItemView"
    }

    init {
        LayoutInflater.from(context).inflate(R.layout.item_question_spinner, this).apply {
            layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT)
        }
    }

    /**
     * Returns null when no question is bound or the spinner is not found; otherwise it returns a
     * JSON array, which is empty when the placeholder is selected.
     */
    override fun getStringAnswer(): String? {
        currentQuestion?.let {
            val spinner = findViewById<Spinner>(R.id.spinner_answer)
            spinner?.let { v ->
                val selectedPosition = v.selectedItemPosition
                // Sorted the same way as in bind, so the spinner position minus one indexes the
                // same option; position 2 maps to the option with the second-lowest order, and
                // position 0 gives index -1, so the list stays empty and the result is [].
                val options = it.formQuestionOptions.sortedBy { qOption -> qOption.order }
                val list = ArrayList<FormQuestionOption>()
                // Spinner position 0 is the default placeholder entry
                options.getOrNull(selectedPosition - 1)?.let { question -> list.add(question) }
                val answerList = gson.toJson(list)
                OLog.d(TAG, "Selected form question: $answerList")
                return answerList
            }
        }
        return null
    }

    override fun setAnswer(answer: String) {
        val answerType = object : TypeToken<List<FormQuestionOption>>() {}.type
        val selectedOption = gson.fromJson<List<FormQuestionOption>>(answer, answerType)
        // Uses the first stored option's order directly as the spinner position, checked only
        // against the adapter's entry count; order 3 with four entries selects position 3, and an
        // empty list leaves the spinner untouched.
        selectedOption.getOrNull(0)?.order?.toInt()?.let { position ->
            if (position < findViewById<Spinner>(R.id.spinner_answer).adapter.count) {
                findViewById<Spinner>(R.id.spinner_answer).setSelection(position)
                // Only an option with children is reported to the view model again here, with the
                // child flag set, and only then is the linked-question icon shown.
                if (surveyViewModel.hasChild(selectedOption.getOrNull(0))) {
                    currentQuestion?.let { question -> surveyViewModel.answerQuestionOption(question, selectedOption.getOrNull(0), true) }
                    findViewById<ImageView>(R.id.image_view_linked_question)?.visibility = View.VISIBLE
                }
            }
        }
    }

    override fun bind(questions: List<FormQuestion>, position: Int) {
        super.bind(questions, position)
        findViewById<TextView>(R.id.text_view_error)?.visibility = if (isIncomplete()) View.VISIBLE else View.GONE

        val mCalendar: Calendar = Calendar.getInstance()
        val currentTime = mCalendar.timeInMillis
        val currentQuestion: FormQuestion = questions[position]
        val list = ArrayList<String>()
        val imageView = findViewById<ImageView>(R.id.image_view_linked_question)
        val options = ArrayList<FormQuestionOption>()
        OLog.d(TAG, "Current timestamp is $currentTime")
        list.add(context.getString(R.string.question_option_spinner_default))
        // options and list are filled in the same loop, so list[i + 1] describes options[i]; a
        // missing description becomes an empty entry rather than being dropped, which keeps that
        // pairing.
        currentQuestion.formQuestionOptions.sortedBy { formQuestionOption ->
            formQuestionOption.order
        }.forEach {
            options.add(it)
            list.add(
                it.description
                    ?: ""
            )
        }
        val adapter = ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, list)
        findViewById<Spinner>(R.id.spinner_answer)?.let { spinner ->
            spinner.adapter = adapter
            spinner.isEnabled = !surveyViewModel.isRestricted
            spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parentView: AdapterView<*>?, clickedView: View?, position: Int, id: Long) {
                    // Position 0 is the default placeholder entry
                    if (position > 0) {
                        // For position 3 this reports options[2] together with whether it has
                        // children, and the same flag decides the icon's visibility.
                        val hasChild = surveyViewModel.hasChild(options[position - 1])
                        surveyViewModel.answerQuestionOption(currentQuestion, options[position - 1], hasChild)
                        imageView.visibility = if (hasChild) View.VISIBLE else View.GONE
                    } else {
                        // Choosing the placeholder clears the answer by reporting a null option
                        // and hides the icon.
                        surveyViewModel.answerQuestionOption(currentQuestion, null)
                        imageView.visibility = View.GONE
                    }
                }

                override fun onNothingSelected(parentView: AdapterView<*>?) {
                    /* no-op */
                }
            }
        }
        // Runs after the adapter and listener are installed; setAnswer reads
        // spinner.adapter.count, and the spinner has no adapter before the first bind.
        bindAnswers()
    }
}
