/*
 * Shows the tasks and forms of the schedule selected in a shared ScheduleViewModel, as a form
 * summary card, a task list, a footer saying when tasks start and a create-task button.
 * onViewCreated builds the list adapter, subscribes to the view model's selectedSchedule and
 * formsResult LiveData, and registers a local broadcast receiver that onDestroyView unregisters.
 * Each emission stores the new tasks or forms in a field and calls updateView, which redraws every
 * section from both stored lists together. Feature flags on MainApp decide whether tasks are
 * listed, whether goal counts are shown and whether the create button appears.
 */
package com.motorola.ptt.schedule.task.view

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import androidx.constraintlayout.widget.Group
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.schedule.task.management.view.TaskCreationActivity
import com.motorola.ptt.schedule.task.model.Schedule
import com.motorola.ptt.schedule.task.model.Task
import com.motorola.ptt.schedule.trade.form.model.Form
import com.motorola.ptt.schedule.trade.form.view.FormListActivity
import com.motorola.ptt.schedule.viewmodel.ScheduleViewModel
import com.motorola.ptt.util.DateUtils
import com.motorola.ptt.util.setSafeOnClickListener

/**
 * When no view model is passed, no observers are attached, so updateView never runs and both
 * activity launches put a null date extra.
 */
class TaskFragment(private val scheduleViewModel: ScheduleViewModel? = null) : Fragment() {

    private var tasksAdapter: TaskAdapter? = null
    /**
     * Last values from each LiveData, kept so that whichever observer fires can redraw the form
     * card and the task list together.
     */
    private var tasks: List<Task> = listOf()
    private var forms: List<Form> = listOf()

    /**
     * Only the schedule-features action does anything: it re-reads the flag behind the create
     * button. The receiver is registered only while the view exists, so requireView inside
     * handleFabVisibility has a view to return.
     */
    private val broadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when(intent?.action) {
                // Broadcasts without an action are ignored
                null -> Unit
                "android.intent.action.SCHEDULE_FEATURES_UPDATE" -> {
                    OLog.d(TAG, "Schedule features update")
                    handleFabVisibility()
                }
                else -> OLog.d(TAG, "Invalid case")
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_task, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Adapter setup, observation and receiver registration all happen only when a context is
        // attached.
        context?.let {
            tasksAdapter = TaskAdapter(it, mutableListOf())
            view.findViewById<RecyclerView>(R.id.recycler_view_tasks)?.let { recyclerView ->
                recyclerView.adapter = tasksAdapter
                recyclerView.layoutManager = LinearLayoutManager(recyclerView.context, RecyclerView.VERTICAL, false)
            }
            // Observers are attached after the adapter exists, because setupTaskList only updates
            // a non-null adapter.
            showTasks()
            IntentFilter().apply {
                addAction("android.intent.action.SCHEDULE_FEATURES_UPDATE")
                LocalBroadcastManager.getInstance(it)
                    .registerReceiver(broadcastReceiver, this)
            }
        }

        requireView().findViewById<View>(R.id.day_survey).setSafeOnClickListener {
            val intent = Intent(context, FormListActivity::class.java)
            // Passes the selected schedule's date, or null if no schedule has been emitted yet.
            intent.putExtra("extra_schedule_date", scheduleViewModel?.selectedSchedule?.value?.date)
            context?.startActivity(intent)
        }
        // Sets the initial button state; later changes arrive through the broadcast.
        handleFabVisibility()
        requireView().findViewById<FloatingActionButton>(R.id.fab_create_task).setSafeOnClickListener {
            val intent = Intent(context, TaskCreationActivity::class.java)
            intent.putExtra("extra_task_start_date", scheduleViewModel?.selectedSchedule?.value?.date)
            context?.startActivity(intent)
        }
    }

    override fun onDestroyView() {
        // Unregistering is skipped if the fragment has already lost its context.
        context?.let {
            LocalBroadcastManager.getInstance(it)
                .unregisterReceiver(broadcastReceiver)
        }
        super.onDestroyView()
    }

    /**
     * A schedule with null tasks is ignored, so the previous list stays on screen. With the task
     * feature off, an empty list is stored and the empty state is shown.
     */
    private fun showTasks() {
        scheduleViewModel?.selectedSchedule?.observe {
            it?.let { schedule ->
                schedule.tasks?.let {
                    tasks = if (MainApp.isTaskFeatureOn()) {
                        it
                    } else {
                        listOf()
                    }
                    updateView()
                }
            }
        }
        scheduleViewModel?.formsResult?.observe { forms ->
            this.forms = forms
            updateView()
        }
    }

    @SuppressLint("StringFormatInvalid")
    private fun updateView() {
        // Example: 5 forms, 2 sent, 3 mandatory, goal feature off gives the 5-form plural text
        // plus one mandatory suffix in parentheses, and progress (2 * 100) / 5 = 40.
        if (forms.isNotEmpty()) {
            val completedForms = forms.filter { it.isSent == true }.size
            val mandatoryForms = forms.filter { it.isMandatory == true }.size
            val goalForms = if (MainApp.isGoalFeatureOn()) {
                forms.count { it.hasGoal }
            } else {
                0
            }
            var dayFormsText = resources.getQuantityString(
                R.plurals.form_available,
                forms.size,
                forms.size
            )
            // Pairs of amount and the plural resource describing it
            val textSuffixes = listOf(
                Pair(mandatoryForms, R.plurals.form_available_mandatory),
                Pair(goalForms, R.plurals.form_available_goals)
            )

            // Zero counts are dropped; if both are zero, no parentheses are appended.
            val validSuffixes = textSuffixes.filter { it.first > 0 }
            if (validSuffixes.isNotEmpty()) {
                dayFormsText += " " + validSuffixes.joinToString(
                    prefix = "(",
                    separator = ", ",
                    postfix = ")"
                ) { resources.getQuantityString(it.second, it.first, it.first) }
            }

            requireView().findViewById<View>(R.id.layout_empty_task).visibility = View.GONE
            requireView().findViewById<View>(R.id.day_survey).visibility = View.VISIBLE
            with (requireView().findViewById<View>(R.id.day_survey)) {
                findViewById<TextView>(R.id.text_view_survey_amount).text =
                    dayFormsText
                findViewById<ProgressBar>(R.id.progress_bar_horizontal).progress =
                    (completedForms * 100) / forms.size
                findViewById<TextView>(R.id.text_view_progress).text =
                    getString(R.string.form_progress, completedForms, forms.size)
            }
        } else {
            requireView().findViewById<View>(R.id.day_survey).visibility = View.GONE
        }

        // The first task's date stands for the whole list: if it is today the footer is hidden,
        // otherwise the footer shows the days until it starts.
        if (tasks.isNotEmpty()) {
            setupTaskList(tasks)
            requireView().findViewById<RecyclerView>(R.id.recycler_view_tasks).visibility =
                View.VISIBLE
            requireView().findViewById<View>(R.id.day_survey).findViewById<TextView>(R.id.text_view_tasks).visibility =
                View.VISIBLE
            requireView().findViewById<View>(R.id.layout_empty_task).visibility = View.GONE
            if (DateUtils.isCurrentDay(tasks[0].date)) {
                requireView().findViewById<Group>(R.id.group_task_footer).visibility = View.GONE
            } else {
                tasksEnableInDays(tasks[0])
                requireView().findViewById<Group>(R.id.group_task_footer).visibility = View.VISIBLE
            }
        } else {
            requireView().findViewById<RecyclerView>(R.id.recycler_view_tasks).visibility =
                View.GONE
            requireView().findViewById<View>(R.id.day_survey).findViewById<TextView>(R.id.text_view_tasks).visibility =
                View.GONE
            // The empty placeholder appears only when there are no forms either; with forms
            // present it was already hidden above.
            if (forms.isEmpty()) {
                requireView().findViewById<View>(R.id.layout_empty_task).visibility = View.VISIBLE
            }
            requireView().findViewById<Group>(R.id.group_task_footer).visibility = View.VISIBLE

            // With no tasks, the footer text is computed from a default-constructed Task's start
            // timestamp.
            val task = Task()

            tasksEnableInDays(task)
        }
    }

    private fun setupTaskList(currentWeekTasks: List<Task>) {
        tasksAdapter?.let { adapter ->
            adapter.setTasks(currentWeekTasks.toMutableList())
            adapter.notifyDataSetChanged()
        }
    }

    /**
     * Maps daysToStart to footer text: 1 gives the tomorrow string, -1 gives the not-set string,
     * and any other value such as 3 is formatted into the days string. Nothing changes when there
     * is no view model or no view.
     */
    private fun tasksEnableInDays(task: Task) {
        scheduleViewModel?.let {
            val tasksEnableInDays = scheduleViewModel.daysToStart(task.startTimestamp)
            if (tasksEnableInDays == 1L) {
                view?.findViewById<TextView>(R.id.text_view_footer)?.text =
                    resources.getString(R.string.task_enabled_tomorrow)
            } else if (tasksEnableInDays == -1L) {
                view?.findViewById<TextView>(R.id.text_view_footer)?.text =
                    resources.getString(R.string.task_not_set)
            } else {
                view?.findViewById<TextView>(R.id.text_view_footer)?.text =
                    String.format(resources.getString(R.string.task_enabled_in_days), tasksEnableInDays)
            }
        }
    }

    /**
     * Binds observers to the view's lifecycle, so they stop when the view is destroyed and a
     * recreated view does not receive duplicate callbacks.
     */
    private fun <T> LiveData<T>.observe(function: (T) -> Unit) {
        observe(viewLifecycleOwner, Observer<T> { function(it) })
    }

    private fun handleFabVisibility() {
        // The flag is read on every call, so a features broadcast can show or hide the button
        // while the screen is open.
        requireView().findViewById<FloatingActionButton>(R.id.fab_create_task).visibility =
            if (MainApp.isTaskManagementFeatureOn()) {
                View.VISIBLE
            } else {
                View.GONE
            }
    }

    companion object {
        const val TAG = "TaskFragment"
    }
}
