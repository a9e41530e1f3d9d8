/*
 * Collects a written report for an out-of-tolerance workday that arrives as JSON in the intent,
 * enabling send only while the report is non-blank. On send, an evidence-supported workday in the
 * start category returns the raw text to the caller. Any other case builds a timestamped
 * WorkdayEvent and opens the view model's progress intent. Leaving by up or back clears a shared
 * preference flag first.
 */
package com.motorola.ptt.schedule.workday.view

import android.app.Activity
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText

import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.preference.PreferenceManager

import com.google.gson.Gson
import com.motorola.ptt.BaseActivity
import com.motorola.ptt.R
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.schedule.workday.model.Workday
import com.motorola.ptt.schedule.workday.model.WorkdayEvent
import com.motorola.ptt.schedule.workday.model.WorkdayEventCategory
import com.motorola.ptt.schedule.workday.viewmodel.WorkdayViewModel
import com.motorola.ptt.util.StringUtils
import com.motorola.ptt.util.setSafeOnClickListener

import java.util.Date

class OutOfToleranceWorkdayActivity : BaseActivity() {
    private lateinit var workdayViewModel: WorkdayViewModel
    /**
     * This is null when the intent has no extras or no workday JSON, and then send only logs an
     * error.
     */
    private var currentWorkday: Workday? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_out_of_tolerance_workday)

        val toolBar = findViewById<View>(R.id.tool_bar) as Toolbar
        setSupportActionBar(toolBar)
        setTitle(R.string.workday_out_of_tolerance_title)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Bundle.getInt returns 0 for a missing key, so the StartOutOfTolerance default applies
        // only when there are no extras at all; extras without this key give ordinal 0.
        val eventCategory = intent?.extras?.getInt("extra_workday_event") //DEFAULTS FOR START OUT OF TOLERANCE
                ?: WorkdayEventCategory.StartOutOfTolerance.ordinal

        workdayViewModel = ViewModelProvider(this).get(WorkdayViewModel::class.java)

        intent?.extras?.let {
            currentWorkday =
                    Gson().fromJson(it.getString("extra_workday_value"), Workday::class.java)
        }

        findViewById<EditText>(R.id.edit_text_report).apply {
            addTextChangedListener(object : TextWatcher {
                // Whitespace-only text counts as blank and keeps send disabled; before the first
                // edit, the button keeps the state set by the layout.
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    val btn = this@OutOfToleranceWorkdayActivity.findViewById<Button>(R.id.button_send)
                    when {
                        s.isNullOrBlank() -> btn.isEnabled = false
                        else -> {
                            btn.isEnabled = true
                        }
                    }
                }

                override fun beforeTextChanged(
                        s: CharSequence?,
                        start: Int,
                        count: Int,
                        after: Int
                ) {

                }

                override fun afterTextChanged(s: Editable?) {

                }
            })
        }

        findViewById<Button>(R.id.button_send).setSafeOnClickListener {
            currentWorkday?.let { workday ->

                val workdayEvent = WorkdayEvent(
                        timestamp = Date().time,
                        workdayId = workday.id,
                        notes = StringUtils.getStringWithoutEmptySpaces(
                                findViewById<EditText>(R.id.edit_text_report).text.toString()
                        ),
                        workdayDate = workday.date
                )

                // The report goes back to the caller only in this one combination; every other
                // category, or a workday without evidence support, takes the progress path.
                val requiresReport: Boolean = workday.evidenceSupport &&
                        eventCategory == WorkdayEventCategory.StartOutOfTolerance.ordinal
                if (requiresReport) {
                    // Return the user's notes to the calling activity
                    intent.putExtra(
                            "extra_workday_notes",
                            findViewById<EditText>(R.id.edit_text_report).text.toString()
                    )
                    setResult(Activity.RESULT_OK, intent)
                    finish()
                } else {
                    // This is read from extras again, so without extras the category is null
                    // rather than the StartOutOfTolerance default held in eventCategory.
                    workdayEvent.category =
                            intent?.extras?.getInt("extra_workday_event")

                    startActivity(
                            workdayViewModel.intentToProgressActivity(workdayEvent, workday)
                    )
                    finish()
                }
            } ?: OLog.e(TAG, "The current workday could not be retrieved from the database.")
        }
    }

    /**
     * Up leaves without setting a result, after clearing the flag; returning true marks the
     * navigation as handled.
     */
    override fun onSupportNavigateUp(): Boolean {
        handleWorkdayPrefs()
        finish()
        return true
    }

    override fun onBackPressed() {
        handleWorkdayPrefs()
        super.onBackPressed()
    }

    /**
     * apply() writes the flag asynchronously; sending does not call this, so only up and back
     * clear it here.
     */
    private fun handleWorkdayPrefs() {
        PreferenceManager.getDefaultSharedPreferences(this).edit()
            .putBoolean("preference_is_during_workday_process", false).apply()
    }

    companion object {
        const val TAG = "OutOfToleranceWorkdayActivity"
    }
}
