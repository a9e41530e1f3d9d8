/*
 * Lets the user pick an earlier end time for a workday and submits an early-end event for it.
 * onCreate reads the workday from a JSON intent extra, or, if there is none, blocks while loading
 * one through findCurrentWeekWorkdays. It then wires up the end-time picker, the note counter and
 * the send button. The picker turns the chosen time into offsetInMinutes and beforeStartTime, and
 * both setEstimatedHourPreview and the send button read these. Sending builds an EarlyEnd
 * WorkdayEvent, starts the view model's progress intent with it, and then closes this screen.
 */
package com.motorola.ptt.schedule.workday.view

import android.app.TimePickerDialog
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.text.format.DateFormat
import android.view.View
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

class WorkdayEndEarlierActivity : BaseActivity() {
    private lateinit var workdayViewModel: WorkdayViewModel
    /**
     * Minutes between the scheduled end and the chosen end, so a positive value means an earlier
     * end. It stays 0 until the picker sets it, so sending is refused until then.
     */
    private var offsetInMinutes = 0
    private var currentWorkday: Workday? = null
    /**
     * The latest Start or StartOutOfTolerance event of the workday. It is used to judge whether
     * the chosen end falls at or before the start.
     */
    private var startWorkdayEvent: WorkdayEvent? = null

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    /**
     * Redraws the preview so it matches the current offsetInMinutes when the user returns to this
     * screen.
     */
    override fun onResume() {
        super.onResume()
        currentWorkday?.run {
            setEstimatedHourPreview(this)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_workday_end_earlier)
        val toolbar = findViewById<Toolbar>(R.id.tool_bar)
        setSupportActionBar(toolbar)
        setTitle(R.string.workday_end_earlier_title)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        workdayViewModel = ViewModelProvider(this).get(WorkdayViewModel::class.java)

        // The workday arrives as a Gson-serialised string under "extra_workday_value".
        intent?.extras?.let {
            val gson = Gson()
            currentWorkday = gson.fromJson(
                it.getString("extra_workday_value"),
                Workday::class.java
            )
        }

        // Picks the matching start event with the largest timestamp, treating a null timestamp as
        // 0. The result is null when there is no workday or no such event. This runs before the
        // fallback below, so a workday loaded there has no start event and the picker compares
        // against its startTime instead.
        startWorkdayEvent =
            currentWorkday?.run {
                events?.filter {
                    it.category == WorkdayEventCategory.StartOutOfTolerance.ordinal || it.category == WorkdayEventCategory.Start.ordinal
                }?.maxByOrNull { it.timestamp ?: 0L }
            }

        // No workday passed in: fall back to the first workday of the current week
        if (currentWorkday == null) {
            // runBlocking holds the calling thread until the load finishes. The async/await inside
            // it runs only one task, so nothing happens in parallel.
            runBlocking(Dispatchers.Default) {
                currentWorkday = async {
                    val workdayFlow = workdayViewModel.findCurrentWeekWorkdays()
                    workdayFlow.first()
                }.await()
            }
        }

        // With no workday at all, no preview is drawn and the end-time text does nothing when
        // tapped.
        currentWorkday?.let { workDay ->
            setEstimatedHourPreview(workDay)
            val endTimeTextView = findViewById<TextView>(R.id.text_view_estimated_time_value)
            endTimeTextView.setSafeOnClickListener {
                showHourPicker(workDay)
            }
        }

        val editTextReport = findViewById<EditText>(R.id.edit_text_report)

        editTextReport.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            // On each edit, the counter view is looked up again and refreshed from the current
            // text.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val counterView = findViewById<View>(R.id.text_counter_workday_end_earlier)
                val textCounter = counterView?.findViewById<View>(R.id.text_characters_limit) as TextView
                val textLayout = findViewById<EditText>(R.id.edit_text_report)
                showTextCounter(s, textCounter, textLayout)
            }

            override fun afterTextChanged(s: Editable?) {
            }

        })

        val buttonSend = findViewById<Button>(R.id.button_send)
        // Sending needs a loaded workday, a positive offset and a chosen end later than the start.
        // beforeStartTime starts true, so the picker must have been used first.
        buttonSend.setSafeOnClickListener {
            if (currentWorkday != null) {
                if (offsetInMinutes > 0 && !beforeStartTime) {
                    // The event is stamped with the current time, while the chosen end is carried
                    // only by offset.
                    val timestamp = Date().time
                    val id = currentWorkday!!.id
                    val notation =
                        StringUtils.getStringWithoutEmptySpaces(editTextReport.text.toString())
                    val date = currentWorkday!!.date
                    val delayInMinutes = offsetInMinutes
                    val workdayEvent = WorkdayEvent(
                        timestamp = timestamp,
                        workdayId = id,
                        notes = notation,
                        workdayDate = date,
                        offset = delayInMinutes
                    )
                    workdayEvent.category = WorkdayEventCategory.EarlyEnd.ordinal
                    startActivity(workdayViewModel.intentToProgressActivity(workdayEvent, currentWorkday!!))
                    finish()
                } else {
                    Toast.makeText(
                        this,
                        getString(R.string.workday_end_earlier_error),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            } else {
                OLog.e(TAG, "The current workday could not be retrieved from the database.")
            }
        }
    }

    /**
     * Shows the scheduled end shifted earlier by the offset, in 12- or 24-hour form to match the
     * device setting. For example, an endTime of 18:00 with an offset of 90 shows "16:30" or
     * "04:30 PM".
     */
    private fun setEstimatedHourPreview(workDay: Workday) {
        val dateSDF =
            if (DateFormat.is24HourFormat(this))
                SimpleDateFormat("HH:mm", Locale.getDefault())
            else
                SimpleDateFormat("hh:mm a", Locale.getDefault())

        workDay.endTime?.let {
            val endTimeTextView = findViewById<TextView>(R.id.text_view_estimated_time_value)
            endTimeTextView.text = dateSDF.format(it - offsetInMinutes * 60000L)
        }
    }

    /**
     * Stays true until a pick can compare against a known start. If neither a start event nor
     * startTime exists, a pick leaves it unchanged.
     */
    private var beforeStartTime = true
    private fun showHourPicker(currentWorkday: Workday) {
        currentWorkday.endTime?.let { endTime ->

            val calendar = Calendar.getInstance()
            // The dialog opens at the end time currently shown in the preview.
            calendar.time = Date(endTime - offsetInMinutes * 60000L)
            val onTimeSetListener =
                TimePickerDialog.OnTimeSetListener { view, hourOfDay, minuteOfHour ->
                    if (view.isShown) {
                        val hourStr = hourOfDay.toString().padStart(2, '0')
                        val minuteStr = minuteOfHour.toString().padStart(2, '0')
                        // Rebuilds the picked time as "HH:mm:00" on the workday's date in the
                        // device's default time zone.
                        val endTimeFullString = "$hourStr:$minuteStr:00"
                        val finishTime = DateUtils.buildDate(
                            currentWorkday.date,
                            endTimeFullString,
                            TimeZone.getDefault()
                        ).time

                        // For example, an end of 18:00 and a pick of 16:30 give 5,400,000 ms,
                        // which is 90 minutes. Picking later than the scheduled end gives a
                        // negative offset, and the send button rejects that.
                        val differenceInMillis = endTime - finishTime
                        offsetInMinutes = (differenceInMillis / 60000).toInt()

                        // The latest start event takes priority over the scheduled startTime. An
                        // end exactly equal to the start counts as being before it.
                        if (startWorkdayEvent?.timestamp != null) {
                            beforeStartTime = finishTime <= startWorkdayEvent?.timestamp!!
                        } else if (currentWorkday.startTime != null) {
                            beforeStartTime = finishTime <= currentWorkday.startTime!!
                        }
                        setEstimatedHourPreview(currentWorkday)

                    }
                }

            val hour = calendar.get(Calendar.HOUR_OF_DAY)
            val minute = calendar.get(Calendar.MINUTE)

            val timePickerDialog = TimePickerDialog(
                this,
                android.R.style.Theme_Holo_Light_Dialog_NoActionBar,
                onTimeSetListener,
                hour,
                minute,
                DateFormat.is24HourFormat(this)
            )

            timePickerDialog.setTitle(getString(R.string.workday_delay_offset_choose_time))
            timePickerDialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

            // Keep the dialog's picker from taking keyboard input
            val timePickerField = timePickerDialog.javaClass.getDeclaredField("mTimePicker")
            timePickerField.isAccessible = true
            val timePicker = timePickerField.get(timePickerDialog) as TimePicker
            timePicker.descendantFocusability = TimePicker.FOCUS_BLOCK_DESCENDANTS

            timePickerDialog.show()
        }
    }

    companion object {
        private const val TAG = "WorkdayEndEarlierActivity"
    }

    /**
     * Called on every text change. It reapplies the length filter each time, shows "length/max",
     * and switches to the error colour once the text reaches the maximum.
     */
    private fun showTextCounter(
        textChar: CharSequence?,
        textCounter: TextView?,
        textLayout: EditText?
    ) {
        val maxCharLength = resources.getInteger(R.integer.text_max_length)

        textLayout?.filters = arrayOf(InputFilter.LengthFilter(maxCharLength))

        // Text made only of whitespace also hides the counter, even though the counter's text is
        // still updated.
        if (textChar.isNullOrBlank()) {
            textCounter?.visibility = View.GONE
        } else {
            textCounter?.visibility = View.VISIBLE
        }
        textCounter?.text = "${textChar?.length}/$maxCharLength"

        // For example, with a maximum of 200, the counter turns to the error colour at exactly 200
        // characters. The filter keeps the text from growing past that.
        if (textChar != null && textChar.length == maxCharLength) {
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
