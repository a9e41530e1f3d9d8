/*
 * Shows a date question in a text field that cannot be typed into; tapping it opens a
 * DatePickerDialog. The chosen date is kept in the calendar field. The field shows it in the
 * device's date format, and it is stored as yyyy-MM-dd. getStringAnswer reads the calendar, not
 * the field text, which only decides whether an answer exists. setAnswer parses a stored value
 * into the calendar and the field. bind configures the field, restores answers, then picks the
 * error or calendar icon.
 */
package com.motorola.ptt.schedule.trade.form.view

import android.app.DatePickerDialog
import android.content.Context
import android.os.Build
import android.text.InputType
import android.view.LayoutInflater
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.motorola.ptt.R
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.schedule.trade.form.model.FormQuestion
import com.motorola.ptt.schedule.trade.survey.viewmodel.SurveyViewModel
import com.motorola.ptt.util.setSafeOnClickListener
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

internal class DateItemView(context: Context, surveyViewModel: SurveyViewModel):QuestionItemView(context, surveyViewModel){
    companion object {
        const val TAG = "DateItemView"
    }

    /**
     * Holds the date last picked or restored. It starts at the current time, and the picker opens
     * on it.
     */
    private val calendar: Calendar = Calendar.getInstance()

    /**
     * Display format taken from the device's locale and date settings.
     */
    private val dateFormat: DateFormat =
        android.text.format.DateFormat.getDateFormat(context)

    /**
     * Locale.US keeps stored answers in ASCII digits whatever the device locale.
     */
    private val remoteDateFormat: SimpleDateFormat =
        SimpleDateFormat("yyyy-MM-dd", Locale.US)

    init {
        val rootView = LayoutInflater
            .from(context)
            .inflate(R.layout.item_question_text, this)
        rootView.layoutParams = RecyclerView.LayoutParams(
            RecyclerView.LayoutParams.MATCH_PARENT,
            RecyclerView.LayoutParams.WRAP_CONTENT
        )
    }

    /**
     * An empty field means no answer. Otherwise the calendar is formatted, so a picked month index
     * of 2 is stored as 03 because Calendar months count from zero.
     */
    override fun getStringAnswer(): String {
        findViewById<TextInputEditText>(R.id.edit_text_answer)?.text?.run {
            return if (isNullOrEmpty())
                ""
            else
                remoteDateFormat.format(calendar.time)
        }
        // Reached when the edit text isn't found or its text is null.
        return ""
    }

    /**
     * An unparsable answer is logged and clears the field, but the calendar keeps its earlier
     * date.
     */
    override fun setAnswer(answer: String) {
        val date: Date? = try { remoteDateFormat.parse(answer) } catch (e: Exception) {
            OLog.e(TAG, "Couldn't parse saved answer: $answer")
            null
        }
        val displayDate = date?.let {
            calendar.time = it
            dateFormat.format(calendar.time)
        } ?: ""
        findViewById<TextInputEditText>(R.id.edit_text_answer)?.apply {
            setText(displayDate)
        }
    }

    override fun bind(questions: List<FormQuestion>, position: Int) {
        super.bind(questions, position)
        val timestamp = Calendar.getInstance().timeInMillis
        OLog.d(TAG, "Current timestamp is $timestamp")
        findViewById<TextInputLayout?>(R.id.input_layout_answer)?.apply {
            isCounterEnabled = false
        }
        // Not focusable and TYPE_NULL, so no keyboard opens; the date can only come from the
        // picker or setAnswer.
        findViewById<TextInputEditText>(R.id.edit_text_answer).apply {
            isFocusable = false
            hint = context.getString(R.string.hint_answer)
            inputType = InputType.TYPE_NULL
        }

        // The dialog opens on the calendar's current date.
        findViewById<TextInputEditText>(R.id.edit_text_answer).setSafeOnClickListener(onSafeClick = {
            DatePickerDialog(
                context,
                { picker, year, month, day ->
                    if (picker.isShown) {
                        calendar.set(Calendar.DAY_OF_MONTH, day)
                        calendar.set(Calendar.MONTH, month)
                        calendar.set(Calendar.YEAR, year)
                        findViewById<TextInputEditText>(R.id.edit_text_answer).setText(
                            dateFormat.format(
                                calendar.time
                            )
                        )
                    }
                },
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)
            ).show()

        })
        // Both the layout and the edit text are disabled when the survey is restricted.
        findViewById<TextInputLayout>(R.id.input_layout_answer).apply {
            isEnabled = !surveyViewModel.isRestricted
        }
        findViewById<TextInputEditText>(R.id.edit_text_answer).apply {
            isEnabled = !surveyViewModel.isRestricted
        }
        // The error state is chosen after answers are bound, so it reflects the restored date.
        bindAnswers()
        findViewById<TextInputLayout>(R.id.input_layout_answer).apply {
            // In the error branch the calendar icon is not cleared and stays on the field if it
            // was set before.
            if (isIncomplete()) {
                error = context.getString(R.string.error_question_mandatory)
                errorIconDrawable = ContextCompat.getDrawable(context, R.drawable.ic_alert_small)
            } else {
                error = null
                errorIconDrawable = null
                // API levels below Lollipop use a separate calendar drawable resource.
                val calendarIcon = ContextCompat.getDrawable(
                    context,
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        R.drawable.ic_calendar
                    else R.drawable.ic_calendar_png
                ).apply {
                    // Bounds must be set by hand because setCompoundDrawables does not size the
                    // drawable.
                    this?.setBounds(
                        0,
                        0,
                        this.intrinsicWidth,
                        this.intrinsicHeight
                    )
                }
                findViewById<TextInputEditText>(R.id.edit_text_answer).setCompoundDrawables(
                    null,
                    null,
                    calendarIcon,
                    null
                )
            }
        }
    }
}
