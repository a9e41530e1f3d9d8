/*
 * Binds each of the day's tasks to an item_task row: title, a time range, the location and a
 * coloured status label. A tap turns the task into JSON and opens TaskDetailsActivity with it
 * under "extra_task_value", the key that activity parses the task back from. setTasks swaps the
 * backing list; the rows change only when the RecyclerView is told to redraw.
 */
package com.motorola.ptt.schedule.task.view

import android.content.Context
import android.content.Intent
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.motorola.ptt.R
import com.motorola.ptt.schedule.task.model.Task
import com.motorola.ptt.schedule.task.model.TaskStatus
import com.motorola.ptt.schedule.task.viewmodel.SendTaskManager
import com.motorola.ptt.util.setSafeOnClickListener

/**
 * The day's tasks; a tap opens the task's details.
 */
class TaskAdapter(private val context: Context, private var tasks: MutableList<Task>) :
    RecyclerView.Adapter<TaskAdapter.ViewHolder>() {

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val title: TextView = itemView.findViewById(R.id.text_view_task_title)
        val time: TextView = itemView.findViewById(R.id.text_view_task_time)
        val location: TextView = itemView.findViewById(R.id.text_view_task_location)
        val status: TextView = itemView.findViewById(R.id.text_view_task_status)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_task, parent, false))

    override fun getItemCount(): Int = tasks.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val task = tasks[position]
        holder.title.text = task.title
        // A missing timestamp shows as the dash placeholder, so a start with no end reads as the
        // start time, then " - ", then "—:—".
        holder.time.text = listOf(task.startTimestamp, task.endTimestamp).joinToString(" - ") {
            it?.let { time -> DateUtils.formatDateTime(context, time, DateUtils.FORMAT_SHOW_TIME) } ?: "\u2014:\u2014"
        }
        // The address wins over the place name; when both are null the row is hidden.
        holder.location.text = task.location?.address ?: task.location?.name
        // Visibility is set in both directions because a recycled holder may still be hidden from
        // an earlier task.
        holder.location.visibility = if (holder.location.text.isNullOrEmpty()) View.GONE else View.VISIBLE
        val (text, color) = statusLabel(task)
        holder.status.text = context.getString(text)
        holder.status.setTextColor(ContextCompat.getColor(context, color))
        // Each bind replaces the listener, so a recycled row opens the task it now shows.
        holder.itemView.setSafeOnClickListener {
            context.startActivity(
                Intent(context, TaskDetailsActivity::class.java).putExtra("extra_task_value", Gson().toJson(task))
            )
        }
    }

    /**
     * The same labels and colours as the details screen: a new task past its start shows as late.
     */
    private fun statusLabel(task: Task): Pair<Int, Int> = when (task.taskStatus) {
        // Lateness is worked out against the clock at bind time, so the label changes only when
        // the row is bound again.
        TaskStatus.NEW -> if (SendTaskManager.isTaskLate(task, System.currentTimeMillis())) {
            R.string.task_late_status to R.color.task_late
        } else {
            R.string.task_todo_status to R.color.task_new
        }
        TaskStatus.WORKING -> R.string.task_working_status to R.color.task_working
        TaskStatus.DONE -> R.string.task_complete_status to R.color.task_done
        TaskStatus.PENDING -> R.string.task_pending_status to R.color.task_impossible
        TaskStatus.LATE -> R.string.task_late_status to R.color.task_late
        TaskStatus.UNDEFINED -> R.string.error_undefined to R.color.GREY
    }

    /**
     * Replaces the list without notifying the adapter, so rows keep showing the old list until a
     * notify call.
     */
    fun setTasks(tasks: MutableList<Task>) {
        this.tasks = tasks
    }
}
