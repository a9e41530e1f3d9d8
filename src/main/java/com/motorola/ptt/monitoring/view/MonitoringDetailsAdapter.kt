/*
 * Shows one employee's tasks as coloured cards that open a details screen when tapped. setItems
 * replaces the backing list, and the view holder's bind works out checklist progress, scheduled
 * hours, the status colour and label, a pending-sync icon and the location for each card. A long
 * press, only while the task management feature is on, opens a contextual action mode whose
 * callback duplicates the selected task through the activity. selectedTask and actionMode are
 * state shared by every row and the callback, and both are cleared when the action mode is
 * destroyed.
 */
package com.motorola.ptt.monitoring.view

import android.content.Intent
import android.util.TypedValue
import android.view.ActionMode
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.custom.SimpleChipView
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.monitoring.viewmodel.MonitoringDetailsViewModel
import com.motorola.ptt.schedule.task.model.Task
import com.motorola.ptt.schedule.task.model.TaskActivityStatus
import com.motorola.ptt.schedule.task.model.TaskStatus
import com.motorola.ptt.schedule.task.viewmodel.SendTaskManager
import android.text.format.DateUtils
import com.motorola.ptt.util.setSafeOnClickListener
import java.util.Calendar
import java.util.TimeZone

class MonitoringDetailsAdapter(
    val activity: MonitoringDetailsActivity,
    val viewModel: MonitoringDetailsViewModel,
    val employeeUfmi: String,
    val employeeName: String
) :

    RecyclerView.Adapter<MonitoringDetailsAdapter.MonitoringDetailsViewHolder>() {
    /**
     * Backing list owned by the adapter; setItems is the only place that changes it.
     */
    private var tasks = arrayListOf<Task>()
    /**
     * Set by a long press, read by the Duplicate menu item, and cleared in onDestroyActionMode.
     */
    private var selectedTask: Task? = null
    /**
     * Non-null while the contextual bar is showing; the long-press handler uses it to choose
     * between starting and finishing the mode.
     */
    private var actionMode: ActionMode? = null

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): MonitoringDetailsViewHolder {
        val layoutInflater = LayoutInflater.from(activity)
        val view =
            layoutInflater.inflate(R.layout.item_monitoring_details, parent, false)
        return MonitoringDetailsViewHolder(view)
    }

    override fun getItemCount() = tasks.size
    override fun onBindViewHolder(holder: MonitoringDetailsViewHolder, position: Int) {
        holder.bind(tasks[position])
    }

    /**
     * Copies the given elements into the adapter's own list, so later changes to the caller's list
     * do not show until setItems is called again. Every row is redrawn, with no diffing.
     */
    fun setItems(newTasks: List<Task>) {
        tasks.clear()
        tasks.addAll(newTasks)
        notifyDataSetChanged()
    }

    companion object {
        private const val TAG = "MonitoringDetailsAdapter"
        /**
         * Shown in place of an hour when a scheduled timestamp is null.
         */
        const val DEFAULT_HOUR_STRING = "—:—"
    }

    inner class MonitoringDetailsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val backgroundRectangle = itemView.findViewById<View>(R.id.view_background_rectangle)
        private val leftRectangle = itemView.findViewById<View>(R.id.view_left_rectangle)
        private val imageViewLocation =
            itemView.findViewById<ImageView>(com.motorola.mototalk.R.id.image_view_location)
        private val taskName = itemView.findViewById<TextView>(R.id.text_view_task_name)
        private val taskProgress = itemView.findViewById<TextView>(R.id.text_view_task_progress)
        private val chipStatus = itemView.findViewById<SimpleChipView>(com.motorola.mototalk.R.id.chip_status)
        private val scheduledTimeTitle =
            itemView.findViewById<TextView>(R.id.text_view_scheduled_time_title)
        private val realTimeTitle = itemView.findViewById<TextView>(R.id.text_view_real_time_title)
        private val scheduledTimeValue =
            itemView.findViewById<TextView>(R.id.text_view_scheduled_time_value)
        private val realTimeValue = itemView.findViewById<TextView>(R.id.text_view_real_time_value)
        private val textLocation = itemView.findViewById<TextView>(com.motorola.mototalk.R.id.text_view_location)
        private val taskLocation = itemView.findViewById<Group>(R.id.group_task_location)

        fun bind(task: Task) {

            taskName.text = task.title
            val activities = task.activities
            // Progress counts activities that are CHECKED or FINISHED: for 5 activities with 3 of
            // them done, the text is " (3/5)". With no activities the text is empty.
            val checksCount = activities.size
            var checkedCount = 0
            activities.forEach {
                if (it.status == TaskActivityStatus.CHECKED ||
                    it.status == TaskActivityStatus.FINISHED
                ) {
                    checkedCount++
                }
            }
            taskProgress.text =
                if (checksCount > 0) " ($checkedCount/$checksCount)" else ""
            // Turns a null timestamp into DEFAULT_HOUR_STRING, so a task with a start but no end
            // shows "<start hour> - —:—". DateUtils formats in the device's default zone.
            val formatTimestampToHour = { timestamp: Long? ->
                timestamp?.let {
                    DateUtils.formatDateTime(activity, it, DateUtils.FORMAT_SHOW_TIME)
                } ?: DEFAULT_HOUR_STRING
            }

            // A null timezone falls back to UTC. Epoch milliseconds do not depend on a zone, so
            // currentTimeMillis is the present moment whatever zone is picked.
            val timeZoneString = task.timezone
            val timeZone = timeZoneString ?: "UTC"
            val calendar = Calendar.getInstance(TimeZone.getTimeZone(timeZone))
            val currentTimeMillis = calendar.time.time
            scheduledTimeValue.text = listOf(task.startTimestamp, task.endTimestamp)
                .joinToString(" - ", transform = formatTimestampToHour)
            realTimeValue.text = task.getRealTime(activity)

            // Maps the status to a (colour, label) pair. A NEW task is shown as late when
            // SendTaskManager.isTaskLate says so for the current time. Any unlisted status gets
            // grey with the undefined label.
            val status =
                when (task.taskStatus) {
                    TaskStatus.DONE -> {
                        Pair(R.color.task_done, R.string.task_complete_status)
                    }
              TaskStatus.NEW -> {
                  if (SendTaskManager.isTaskLate(task, currentTimeMillis)) {
                      Pair(R.color.task_late, R.string.task_late_status)
                  } else {
                      Pair(R.color.task_new, R.string.task_todo_status)
                  }
              }
              TaskStatus.PENDING -> {
                  Pair(R.color.task_impossible, R.string.task_pending_status)
              }
              TaskStatus.WORKING -> {
                  Pair(R.color.task_working, R.string.task_working_status)
              }
              else -> {
                  Pair(R.color.GREY, R.string.error_undefined)
              }
          }
            val (colorId: Int, textId: Int) = status
            val color = ContextCompat.getColor(activity, colorId)
            // The sync-problem icon is shown when any event of the task, or any event of any of
            // its checklist activities, is pending. The nullable pending flag only counts when it
            // is true.
            val hasEventsPending = task.events.any { it.pending == true }
            val hasChecklistEventsPending = task.activities.any { activity ->
                activity.events.any { it.isPending }
            }
            // The image is only set here, but its visibility is set on every bind, so a recycled
            // row hides the icon again.
            if (hasEventsPending || hasChecklistEventsPending) {
                chipStatus.setImageResource(R.drawable.ic_sync_problem_black_24dp)
            }
            chipStatus.apply {
                setTextResource(textId)
                setImageVisible(hasEventsPending || hasChecklistEventsPending)
                setBackgroundShapeColorResource(colorId)
            }
            // One status colour is applied to both rectangles, all text views and the location
            // icon, so the whole card matches its chip.
            listOf(backgroundRectangle, leftRectangle).forEach {
                it.setBackgroundColor(color)
            }
            listOf(taskName, taskProgress, scheduledTimeTitle, scheduledTimeValue, realTimeTitle,
                realTimeValue, textLocation).forEach {
                it.setTextColor(color)
            }
            imageViewLocation.setColorFilter(color)
            // The location group is shown only when there is a location. The address is preferred,
            // and the name is used when the address is null or empty.
            if (task.location != null) {
                taskLocation.visibility = View.VISIBLE
                textLocation.text = if (task.location?.address.isNullOrEmpty())
                    task.location?.name
                else
                    task.location?.address
            } else {
                taskLocation.visibility = View.GONE

            }

            // The first long press starts the action mode, marks the row selected and highlights
            // it, returning true. A long press while a mode is open restores the default
            // background and finishes the mode, returning false. selectedTask is overwritten
            // before the branch, but the destroy callback clears it.
            itemView.setOnLongClickListener {
                val isTaskCreationEnabled = MainApp.isTaskManagementFeatureOn()
                if (isTaskCreationEnabled)
                {
                    selectedTask = task
                    if (actionMode == null) {
                        actionMode =activity.startActionMode(monitoringDetailsActionModeCallback)
                        it.isSelected = true
                        itemView.setBackgroundColor(
                            ContextCompat.getColor(activity, R.color.selected_background_color)
                        )
                        return@setOnLongClickListener true
                    } else {
                        val outValue = TypedValue()
                        activity.theme.resolveAttribute(
                            android.R.attr.selectableItemBackground, outValue, true
                        )
                        itemView.setBackgroundResource(outValue.resourceId)
                        actionMode?.finish()
                        it.isSelected = false
                    }
                }
                else
                {
                    OLog.d(TAG, "User has no Task Creation permission")
                }
                return@setOnLongClickListener false
            }

            // Resets the ripple background on every bind, so highlights left on recycled rows
            // disappear when onDestroyActionMode redraws the list.
            val outValue = TypedValue()
            activity.theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)
            itemView.setBackgroundResource(outValue.resourceId)

            // Passes the task as Gson JSON together with the employee's ufmi and name. Any open
            // action mode is finished before the details screen starts.
            itemView.setSafeOnClickListener {
                val intent = Intent(activity, MonitoringTaskDetailsActivity::class.java)
                intent.putExtra("extra_task_value", Gson().toJson(task))
                intent.putExtra("extra_task_ufmi", employeeUfmi)
                intent.putExtra("name", employeeName)
                actionMode?.finish()
                activity.startActivity(intent)
            }
        }
    }

    /**
     * Shared by all rows. It owns the contextual menu and resets the adapter's selection state
     * when the mode ends.
     */
    private val monitoringDetailsActionModeCallback: ActionMode.Callback =
        object : ActionMode.Callback {
            override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
                val inflater = mode.menuInflater
                inflater.inflate(R.menu.monitoring_details_context_menu, menu)
                return true
            }

            // Returns false because the menu never changes after it is created.
            override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
                return false
            }

            // Duplicate acts on selectedTask if one is set and then closes the mode. Other items
            // return false, so they are not handled here.
            override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
                when (item.itemId) {
                    R.id.menu_duplicate -> {
                        selectedTask?.let { task -> duplicateTask(task) }
                        mode.finish()
                        return true
                    }
                    else -> {
                        return false
                    }
                }

            }

            // Clearing actionMode lets the next long press start a new mode. Redrawing every row
            // runs bind, which removes the selection highlight.
            override fun onDestroyActionMode(mode: ActionMode) {
                actionMode = null
                selectedTask = null
                notifyDataSetChanged()
            }
        }

    /**
     * Hands the work to the activity and returns true, a value the action-mode callback does not
     * read.
     */
    fun duplicateTask(task: Task): Boolean {
        activity.duplicateTask(task)
        return true
    }
}
