/*
 * Lets the user report a delayed start for a workday by choosing a later start time and adding an
 * optional note, then passes a delayed-start event to the progress screen. The workday comes from
 * a JSON intent extra or, when that yields null, from the first of the view model's current-week
 * workdays. The time picker writes offsetInMinutes and afterEndTime, and both the time preview and
 * the send button read them. Sending goes ahead only after the picker has produced a positive
 * offset that falls before the workday's end time.
 */
package com.motorola.ptt.schedule.workday.view

import android.app.TimePickerDialog
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.text.format.DateFormat
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.TimePicker
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import com.google.gson.Gson
import com.motorola.ptt.BaseActivity
import com.motorola.ptt.R
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.schedule.workday.model.Workday
import com.motorola.ptt.schedule.workday.model.WorkdayEvent
import com.motorola.ptt.schedule.workday.model.WorkdayEventCategory
import com.motorola.ptt.schedule.workday.viewmodel.WorkdayViewModel
import com.motorola.ptt.util.DateUtils
import com.motorola.ptt.util.StringUtils
import com.motorola.ptt.util.setSafeOnClickListener
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking

class WorkdayDelayActivity : BaseActivity() {

    companion object {
        const val TAG = "WorkdayDelayActivity"
    }

    private lateinit var workdayViewModel: WorkdayViewModel

    /**
     * Set once in onCreate; each later step reads it and does nothing, or logs an error, while it
     * is null.
     */
    private var currentWorkday: Workday? = null
    /**
     * Minutes from the workday's startTime to the picked time, truncated toward zero; it stays 0
     * until the picker's listener runs, so the preview first shows the original start time.
     */
    private var offsetInMinutes: Int = 0
    /**
     * True only when the last picked time was earlier than the workday's endTime; a null endTime
     * leaves it unchanged, so it stays false.
     */
    private var afterEndTime: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_workday_delay)

        setSupportActionBar(findViewById<View>(R.id.tool_bar) as Toolbar)

        setTitle(R.string.workday_delay_title)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        workdayViewModel = ViewModelProvider(this).get(WorkdayViewModel::class.java)

        // Gson returns null when the extra string is missing, which leads into the fallback below.
        intent?.extras?.let { extras ->
            currentWorkday =
                Gson().fromJson(extras.getString("extra_workday_value"), Workday::class.java)
        }

        if (currentWorkday == null) {
            // Falls back to the first workday of the current week
            val originalWorkdayAPI = runBlocking(Dispatchers.Default) {
                // Blocks the calling thread until the view model returns the current week's
                // workdays, then takes the first of them.
                async { workdayViewModel.findCurrentWeekWorkdays().first() }.await()
            }
            currentWorkday = originalWorkdayAPI
        }

        // Preview and picker are wired only when a workday exists, because both need its startTime
        // and date.
        currentWorkday?.let { workday ->
            setEstimatedHourPreview(workday)

            val timeView: TextView = findViewById(R.id.text_view_estimated_time_value)
            timeView.setSafeOnClickListener {
                showHourPicker(workday)
            }
        }

        findViewById<EditText>(R.id.edit_text_report).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            // Looks up the counter on each text change and re-applies the length limit through
            // showTextCounter.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val textCounter =
                    findViewById<View>(R.id.text_counter_workday_delay)?.findViewById<View>(R.id.text_characters_limit) as TextView
                showTextCounter(s, textCounter, findViewById(R.id.edit_text_report))
            }

            override fun afterTextChanged(s: Editable?) {}
        })

        findViewById<Button>(R.id.button_send)?.apply {

            this.setSafeOnClickListener {
                val workday = currentWorkday
                if (workday == null) {
                    OLog.e(TAG, "The current workday could not be retrieved from the database.")
                } else if (offsetInMinutes <= 0 || !afterEndTime) {
                    val toastLongDelay = Toast.makeText(
                        this@WorkdayDelayActivity,
                        getString(R.string.workday_delay_offset_too_early_error),
                        Toast.LENGTH_SHORT
                    )
                    toastLongDelay.show()
                } else {
                    // The event's timestamp is the moment of sending, the delay itself travels in
                    // offset, and the note passes through StringUtils.getStringWithoutEmptySpaces.
                    val delayedStartEvent = WorkdayEvent(
                        timestamp = Date().time,
                        workdayId = workday.id,
                        notes = StringUtils.getStringWithoutEmptySpaces(
                            this@WorkdayDelayActivity.findViewById<EditText>(R.id.edit_text_report).text.toString()
                        ),
                        workdayDate = workday.date,
                        offset = offsetInMinutes
                    ).apply {
                        // The category is stored as the enum's ordinal, so reordering
                        // WorkdayEventCategory changes the stored value.
                        category = WorkdayEventCategory.DelayedStart.ordinal
                    }

                    startActivity(workdayViewModel.intentToProgressActivity(delayedStartEvent, workday))

                    // Closing this screen after the hand-off keeps back navigation from returning
                    // to the filled form.
                    finish()
                }
            }
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    override fun onResume() {
        super.onResume()

        // Rebuilds the preview on return, and the formatter rereads the 12/24-hour setting each
        // time.
        currentWorkday?.let {
            setEstimatedHourPreview(it)
        }
    }

    private fun showHourPicker(currentWorkday: Workday) {
        // Without a startTime there is nothing to offset from, so no dialog opens.
        currentWorkday.startTime?.let { startTime ->

            val calendar: Calendar = Calendar.getInstance().apply {
                // Opens the dialog at the time currently previewed, so a second pick starts from
                // the first choice.
                time = Date(startTime + (offsetInMinutes * 60000L))
            }

            val timeSetListener = TimePickerDialog.OnTimeSetListener { view, hour, minute ->

                if (view.isShown) {
                    val hourString = hour.toString().padStart(2, '0')
                    val minuteString = minute.toString().padStart(2, '0')

                    // Joins the workday's date with the picked hour and minute in the device time
                    // zone, with seconds fixed at 00.
                    val timestamp = DateUtils.buildDate(currentWorkday.date, "$hourString:$minuteString:00", TimeZone.getDefault()).time
                    // Example: startTime 08:00 and a pick of 08:45 differ by 2,700,000 ms, and
                    // dividing by 60000 gives 45 minutes.
                    offsetInMinutes = ((timestamp - startTime) / 60000L).toInt()
                    currentWorkday.endTime?.let { endTime ->
                        afterEndTime = timestamp < endTime
                    }

                    setEstimatedHourPreview(currentWorkday)
                }
            }

            // Only hour and minute go to the dialog, so every pick lands on the workday's own
            // date.
            val lastHour = calendar.get(Calendar.HOUR_OF_DAY)
            val lastMinute = calendar.get(Calendar.MINUTE)

            val timePickerDialog = TimePickerDialog(
                this,
                android.R.style.Theme_Holo_Light_Dialog_NoActionBar,
                timeSetListener,
                lastHour,
                lastMinute,
                DateFormat.is24HourFormat(this)
            )

            timePickerDialog.setTitle(getString(R.string.workday_delay_offset_choose_time))
            timePickerDialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

            // Blocks keyboard input on the dialog's internal time picker
            val timePickerField = timePickerDialog.javaClass.getDeclaredField("mTimePicker")
            timePickerField.isAccessible = true
            // Reads the dialog's private mTimePicker field by reflection, so this relies on
            // TimePickerDialog keeping that field name.
            val timePicker = timePickerField.get(timePickerDialog) as TimePicker
            timePicker.descendantFocusability =
                ViewGroup.FOCUS_BLOCK_DESCENDANTS

            timePickerDialog.show()
        }
    }

    /**
     * Shows startTime plus offsetInMinutes as HH:mm or hh:mm a, following the device setting;
     * nothing changes when startTime is null.
     */
    private fun setEstimatedHourPreview(workday: Workday) {
        val timeFormat = if (DateFormat.is24HourFormat(this)) {
            SimpleDateFormat("HH:mm", Locale.getDefault())
        } else {
            SimpleDateFormat("hh:mm a", Locale.getDefault())
        }

        workday.startTime?.let { startTime ->
            findViewById<TextView>(R.id.text_view_estimated_time_value).text =
                timeFormat.format(Date(startTime + (offsetInMinutes * 60000L)))
        }

    }

    /**
     * Keeps a character counter for the report text and switches it to the error colour at the
     * limit.
     */
    private fun showTextCounter(textChar: CharSequence?, textCounter: TextView?, textLayout: EditText?) {
        // The limit from R.integer.text_max_length is applied on every change, so the filter cuts
        // any input beyond it.
        textLayout?.filters =
            arrayOf<InputFilter>(InputFilter.LengthFilter(resources.getInteger(R.integer.text_max_length)))
        // Blank or whitespace-only text hides the counter.
        textCounter?.visibility = if (textChar.isNullOrBlank()) {
            View.GONE
        } else {
            View.VISIBLE
        }
        // Example: 12 characters with a limit of 200 shows "12/200".
        textCounter?.text = "${textChar?.length}/${resources.getInteger(R.integer.text_max_length)}"
        // Only an exact match with the limit turns red, since the filter stops the length from
        // going higher.
        if (textChar?.length == resources.getInteger(R.integer.text_max_length)) {
            textCounter?.setTextColor(
                ContextCompat.getColor(
                    applicationContext,
                    R.color.text_counter_error
                )
            )
        } else {
            textCounter?.setTextColor(
                ContextCompat.getColor(
                    applicationContext,
                    R.color.text_counter_default
                )
            )
        }
    }
}
