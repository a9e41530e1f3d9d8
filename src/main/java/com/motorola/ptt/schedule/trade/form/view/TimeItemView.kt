/*
 * A form question row for a time of day that reuses the text layout as a read-only field, which
 * opens a TimePickerDialog when clicked. One calendar holds the chosen hour and minute. setAnswer
 * parses a stored answer into it and shows it in the device's 12- or 24-hour style, and the picker
 * callback updates it. getStringAnswer turns it back into the fixed "HH:mm" form, or returns empty
 * when the field is blank. bind blocks typing, applies the restricted flag, calls bindAnswers, and
 * then shows either the mandatory error or a clock icon.
 */
package com.motorola.ptt.schedule.trade.form.view

import android.app.TimePickerDialog
import android.content.Context
import android.os.Build
import android.text.InputType
import android.text.format.DateFormat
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
import com.motorola.ptt.util.setSafeOnClickListener
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class TimeItemView(context: Context, surveyViewModel: SurveyViewModel) :
    QuestionItemView(context, surveyViewModel) {

    /**
     * Starts at the construction time, so the picker opens at the current time until an answer is
     * parsed or picked.
     */
    private var calendar: Calendar
    /**
     * Fixed to Locale.US so the stored text keeps one form whatever the device locale is.
     */
    private val remoteDateFormat: SimpleDateFormat
    private val dateFormat: SimpleDateFormat

    init {
        LayoutInflater.from(context).inflate(R.layout.item_question_text, this)
            .apply {
                layoutParams = RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            }
        calendar = Calendar.getInstance()
        remoteDateFormat =
            SimpleDateFormat("HH:mm", Locale.US)
        // The display follows the device clock setting. For example, 14:05 shows as "14:05", or as
        // "02:05 PM" in an English locale.
        dateFormat = if (DateFormat.is24HourFormat(context)) {
            SimpleDateFormat("HH:mm", Locale.getDefault())
        } else {
            SimpleDateFormat("hh:mm a", Locale.getDefault())
        }
    }

    /**
     * The result comes from the calendar; the text is only checked for emptiness. After picking
     * 9:30 in 12-hour mode, the field shows "09:30 AM" but the answer is "09:30". A missing field
     * also gives "".
     */
    override fun getStringAnswer(): String =
        findViewById<TextInputEditText>(R.id.edit_text_answer)?.text.let {
            if (it.isNullOrEmpty()) {
                ""
            } else {
                remoteDateFormat.format(calendar.time)
            }
        }

    override fun setAnswer(answer: String) {
        // A blank or malformed answer makes parse throw. It is logged, the calendar is left
        // unchanged, and the field is set empty.
        val date = try {
            remoteDateFormat.parse(answer)
        } catch (ex: Exception) {
            OLog.e(TAG, "Couldn't parse saved answer: $answer")
            null
        }
        val stringDate = date?.let {
            // This replaces the calendar's value, so getStringAnswer and the next picker start
            // from the saved hour and minute.
            calendar.time = it
            dateFormat.format(calendar.time)
        } ?: ""
        findViewById<TextInputEditText>(R.id.edit_text_answer)?.let {
            it.setText(stringDate)
        }
    }

    override fun bind(questions: List<FormQuestion>, position: Int) {
        super.bind(questions, position)
        val date = Calendar.getInstance()
        OLog.d(TAG, "Current timestamp is ${date.timeInMillis}")
        findViewById<TextInputLayout>(R.id.input_layout_answer)?.apply {
            isCounterEnabled = false
        }
        findViewById<TextInputEditText>(R.id.edit_text_answer).apply {
            hint = context.getString(R.string.hint_answer)
            // TYPE_NULL together with non-focusable keeps the keyboard from opening, so the time
            // can only come from the picker.
            inputType = InputType.TYPE_NULL
            isFocusable = false
            setSafeOnClickListener { showHourPicker(context) }
        }
        findViewById<TextInputLayout>(R.id.input_layout_answer).apply {
            isEnabled = !surveyViewModel.isRestricted
        }
        findViewById<TextInputEditText>(R.id.edit_text_answer).apply {
            isEnabled = !surveyViewModel.isRestricted
        }
        bindAnswers()
        (findViewById<TextInputLayout>(R.id.input_layout_answer))?.apply {
            if (isIncomplete()) {
                error = context.getString(R.string.error_question_mandatory)
                errorIconDrawable =
                    ContextCompat.getDrawable(context, R.drawable.ic_alert_small)
            } else {
                error = null
                errorIconDrawable = null
                val clockDrawable =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        R.drawable.ic_clock_time
                    } else {
                        R.drawable.ic_clock_png
                    }
                val icon = ContextCompat.getDrawable(context, clockDrawable)?.apply {
                    // setCompoundDrawables draws with the drawable's own bounds, so they are set
                    // to its intrinsic size here; without bounds the icon would not appear.
                    setBounds(0, 0, intrinsicWidth, intrinsicHeight)
                }
                findViewById<TextInputEditText>(R.id.edit_text_answer)?.apply {
                    setCompoundDrawables(null, null, icon, null)
                }
            }
        }
    }

    internal fun showHourPicker(context: Context) {
        val timeListener =
            TimePickerDialog.OnTimeSetListener { view, hourOfDay, minute ->
                if (view.isShown) {
                    // Only hour and minute change; the calendar's date fields keep whatever they
                    // held.
                    calendar.set(Calendar.HOUR_OF_DAY, hourOfDay)
                    calendar.set(Calendar.MINUTE, minute)
                    findViewById<TextInputEditText>(R.id.edit_text_answer)?.setText(
                        dateFormat.format(calendar.time)
                    )
                }
            }
        // The dialog opens at the calendar's current value: a parsed answer, the last pick, or the
        // construction time.
        val (hour, minute) = Pair(
            calendar[Calendar.HOUR_OF_DAY],
            calendar[Calendar.MINUTE]
        )
        // The dialog uses the same 24-hour setting as dateFormat, so the picker and the field show
        // matching styles.
        val timePicker = TimePickerDialog(
            context, timeListener, hour, minute, DateFormat.is24HourFormat(context)
        )
        timePicker.setTitle(context.getString(R.string.workday_delay_offset_choose_time))
        timePicker.show()
    }

    companion object {
        const val TAG = "TimeItemView"
    }
}
