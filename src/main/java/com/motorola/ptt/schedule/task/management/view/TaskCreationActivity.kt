/*
 * Drives the task creation form against TaskCreationViewModel, which holds the task being built
 * and the start and end calendars. onCreate connects the checklist adapter to the view model's
 * activities, reads the launch extras once, then binds each field so edits write straight into the
 * task. Pickers change the calendars in place, and showDateAndTimes copies them back into the
 * task's timestamps. A chosen point of sale returns as JSON through onActivityResult. create sends
 * the task to TaskCreationProgressActivity, and the form closes only when that returns RESULT_OK.
 */
package com.motorola.ptt.schedule.task.management.view

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Intent
import android.os.Bundle
import android.text.format.DateFormat
import android.view.MenuItem
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.motorola.ptt.BaseActivity
import com.motorola.ptt.R
import com.motorola.ptt.schedule.task.management.model.PointOfSale
import com.motorola.ptt.schedule.task.management.viewmodel.TaskCreationViewModel
import com.motorola.ptt.schedule.task.model.Task
import com.motorola.ptt.schedule.task.model.TaskActivity
import com.motorola.ptt.schedule.workday.model.Location
import com.motorola.ptt.util.onTextChanged
import com.motorola.ptt.util.setSafeOnClickListener
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Creates a task for the signed-in employee: title, description, day, start and end time, an
 * optional point of sale and a checklist. Opened with "extra_task_start_date" (the selected day)
 * or with "extra_task_value" (a task to duplicate).
 */
class TaskCreationActivity : BaseActivity() {

    /**
     * Obtained through ViewModelProvider, so the task being built survives recreation of this
     * screen.
     */
    private lateinit var viewModel: TaskCreationViewModel
    private lateinit var activityAdapter: TaskActivityCreationAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_task_creation)
        setSupportActionBar(findViewById<Toolbar>(R.id.tool_bar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        setTitle(R.string.menu_task)

        viewModel = ViewModelProvider(this).get(TaskCreationViewModel::class.java)
        activityAdapter = TaskActivityCreationAdapter(this, viewModel)
        findViewById<RecyclerView>(R.id.recycler_view_activities).apply {
            adapter = activityAdapter
            layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        }
        // Every change to the activities list re-renders the checklist and rechecks the create
        // button, since the button's state depends on the activities.
        viewModel.activitiesMediator.observe(this, Observer<List<TaskActivity>> {
            activityAdapter.setItems(it)
            setSendable()
        })

        // Extras are applied only on first creation; after recreation the view model already holds
        // the edited task, and reading the extras again would overwrite it.
        if (savedInstanceState == null) readExtras()
        bindFields()
        setSendable()
    }

    private fun readExtras() {
        val extras = intent?.extras
        // A missing extra reads as 0 and takeIf drops it, so setStartEndDate is then not called.
        extras?.getLong("extra_task_start_date", 0L)?.takeIf { it > 0L }?.let { date ->
            viewModel.setStartEndDate(Calendar.getInstance().apply { timeInMillis = date })
        }
        viewModel.setDefaultHour()
        // Starts empty, which keeps the create button off until a title is typed.
        viewModel.newTask.title = ""
        // Gson returns null for a null string, so without a task extra this block is skipped.
        Gson().fromJson(extras?.getString("extra_task_value"), Task::class.java)?.let { copy ->
            viewModel.newTask.title = copy.title
            viewModel.newTask.description = copy.description
            viewModel.newTask.location = copy.location
            viewModel.newTask.pointOfSaleCode = copy.pointOfSaleCode
            viewModel.newTask.remotePosId = copy.remotePosId
            // Copied activities get ids from the list size before each add, so three items become
            // 0, 1 and 2; only their description and evidence type are carried over.
            copy.activities.forEach { activity ->
                viewModel.newTask.activities = viewModel.newTask.activities + TaskActivity(
                    id = viewModel.newTask.activities.size.toLong(),
                    description = activity.description,
                    evidenceType = activity.evidenceType
                )
            }
            activityAdapter.setItems(viewModel.newTask.activities)
        }
    }

    private fun bindFields() {
        findViewById<EditText>(R.id.edit_text_title).apply {
            setText(viewModel.newTask.title)
            // Each keystroke writes the title and rechecks the button; the description below needs
            // no recheck.
            onTextChanged {
                viewModel.newTask.title = it
                setSendable()
            }
        }
        findViewById<EditText>(R.id.edit_text_task_description).apply {
            setText(viewModel.newTask.description)
            onTextChanged { viewModel.newTask.description = it }
        }
        findViewById<TextView>(R.id.text_view_date).setSafeOnClickListener { pickDate() }
        // The start and end pickers edit the view model's own calendar objects, not copies.
        findViewById<TextView>(R.id.text_view_start_time).setSafeOnClickListener { pickTime(viewModel.startCalendar) }
        findViewById<TextView>(R.id.text_view_end_time).setSafeOnClickListener { pickTime(viewModel.endCalendar) }
        findViewById<TextView>(R.id.text_view_point_of_sale).setSafeOnClickListener {
            // The chosen point of sale comes back under RC_POINT_OF_SALE in onActivityResult.
            startActivityForResult(Intent(this, PointOfSaleSelectorActivity::class.java), RC_POINT_OF_SALE)
        }
        findViewById<Button>(R.id.button_add_activity).setSafeOnClickListener {
            // Adapter answers are cached first, here and in create(), before the view model's task
            // is changed or read.
            activityAdapter.cacheAnswers()
            viewModel.addActivity()
        }
        findViewById<Button>(R.id.button_create).setSafeOnClickListener { create() }
        showDateAndTimes()
        showPointOfSale()
    }

    /**
     * The create button is on only while the title is filled, the start is ahead and before the
     * end, and every activity has a description.
     */
    fun setSendable() {
        findViewById<Button>(R.id.button_create)?.isEnabled = viewModel.showButton()
    }

    private fun pickDate() {
        val start = viewModel.startCalendar
        DatePickerDialog(this, { _, year, month, day ->
            viewModel.setStartEndDate(Calendar.getInstance().apply { set(year, month, day) })
            showDateAndTimes()
        }, start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH)).apply {
            // One second before now, so today stays selectable while earlier days are not.
            datePicker.minDate = System.currentTimeMillis() - 1000
        }.show()
    }

    private fun pickTime(calendar: Calendar) {
        TimePickerDialog(this, { _, hour, minute ->
            calendar.set(Calendar.HOUR_OF_DAY, hour)
            calendar.set(Calendar.MINUTE, minute)
            showDateAndTimes()
        }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), DateFormat.is24HourFormat(this)).show()
    }

    private fun showDateAndTimes() {
        // Copies the calendars into the task on every refresh, so newTask always carries the times
        // last shown.
        viewModel.newTask.startTimestamp = viewModel.startCalendar.timeInMillis
        viewModel.newTask.endTimestamp = viewModel.endCalendar.timeInMillis
        val timeFormat = DateFormat.getTimeFormat(this)
        findViewById<TextView>(R.id.text_view_date).text = DateFormat.getDateFormat(this).format(viewModel.startCalendar.time)
        findViewById<TextView>(R.id.text_view_start_time).apply {
            text = timeFormat.format(viewModel.startCalendar.time)
            setTextColor(ContextCompat.getColor(context, if (viewModel.checkStartDate()) R.color.text_emphasis_high else R.color.error))
        }
        findViewById<TextView>(R.id.text_view_end_time).apply {
            text = timeFormat.format(viewModel.endCalendar.time)
            setTextColor(ContextCompat.getColor(context, if (viewModel.checkEndDate()) R.color.text_emphasis_high else R.color.error))
        }
        setSendable()
    }

    private fun showPointOfSale() {
        // Prefers a point of sale picked in this session, then the location carried over from a
        // duplicated task, then the prompt text.
        findViewById<TextView>(R.id.text_view_point_of_sale).text =
            viewModel.pointOfSale?.title ?: viewModel.newTask.location?.name ?: getString(R.string.choose_location_label)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // A cancelled selector leaves the current point of sale untouched.
            RC_POINT_OF_SALE -> if (resultCode == RESULT_OK) {
                Gson().fromJson(data?.getStringExtra("extra_point_of_sale_value"), PointOfSale::class.java)?.let { pos ->
                    viewModel.pointOfSale = pos
                    viewModel.newTask.pointOfSaleCode = pos.code
                    viewModel.newTask.remotePosId = pos.remoteId
                    // Coordinates are written as "lat,lng", so -23.5 and 46.6 become "-23.5,46.6",
                    // the form GeoLocation.Converter parses; missing parts become empty strings.
                    viewModel.newTask.location = Location(
                        pos.title ?: "",
                        pos.address?.address ?: "",
                        pos.address?.location?.let { "${it.latitude},${it.longitude}" } ?: "",
                        ""
                    )
                    showPointOfSale()
                }
            }
            // A created task closes the form; any failure keeps it for another try.
            RC_CREATION -> if (resultCode == RESULT_OK) finish()
        }
    }

    private fun create() {
        activityAdapter.cacheAnswers()
        // Checked again after caching, since the button state may not yet reflect the latest
        // checklist edits.
        if (!viewModel.showButton()) return
        // The day is sent in yyyy-MM-dd form, a four-digit year then month and day, taken from the
        // start calendar.
        viewModel.newTask.date = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(viewModel.startCalendar.time)
        // The whole task travels as JSON under extra_task_value, the same key readExtras accepts
        // for a task to duplicate.
        startActivityForResult(
            Intent(this, TaskCreationProgressActivity::class.java).putExtra("extra_task_value", Gson().toJson(viewModel.newTask)),
            RC_CREATION
        )
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean =
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            true
        } else {
            super.onOptionsItemSelected(item)
        }

    companion object {
        const val TAG = "TaskCreationActivity"
        /**
         * These request codes tell the two onActivityResult cases apart.
         */
        private const val RC_POINT_OF_SALE = 1001
        private const val RC_CREATION = 1002
    }
}
