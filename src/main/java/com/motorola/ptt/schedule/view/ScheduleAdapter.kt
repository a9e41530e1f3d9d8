/*
 * Shows one row per Schedule day in a RecyclerView, with a weekday label, the day number and an
 * indicator that appears when the day has tasks or a workday.
 * ScheduleViewModel.selectedItemPosition is the shared state that decides the selection styling. A
 * tap stores the new position through updateSelectedSchedule and rebinds every row so the old and
 * new selection both restyle. setItems replaces the contents and triggers the same full rebind.
 */
package com.motorola.ptt.schedule.view

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.motorola.ptt.R
import com.motorola.ptt.analytics.AnalyticsWrapper
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.schedule.task.model.Schedule
import com.motorola.ptt.schedule.viewmodel.ScheduleViewModel
import com.motorola.ptt.util.DateUtils

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The schedules list passed in is used directly as the backing store, so setItems changes the
 * caller's list instance too.
 */
class ScheduleAdapter(
    private val context: Context,
    var schedules: MutableList<Schedule>,
    val scheduleViewModel: ScheduleViewModel
) : RecyclerView.Adapter<ScheduleAdapter.ViewHolder>() {


    companion object {
        const val TAG = "ScheduleAdapter"
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context)
            .inflate(R.layout.schedule_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = schedules[position]

        // Selected rows reuse the background color for their text, the same color used to tint the
        // selected indicator.
        val selectedHighlightColor: Int = ContextCompat.getColor(context, R.color.background)

        val date = Date(item.date)
        holder.dayOfWeekTextView.text = SimpleDateFormat("E", Locale.getDefault()).format(date).capitalize()
        holder.dateTextView.text = SimpleDateFormat("dd", Locale.getDefault()).format(date)
        // Holders are recycled, so the indicator is reset here before being shown again if the day
        // has tasks or a workday; INVISIBLE keeps its layout space.
        holder.indicator.visibility = View.INVISIBLE

        val tasks = item.tasks
        if (tasks != null && tasks.isNotEmpty()) {
            // Only the first task's date is logged.
            OLog.d(TAG, "Tasks of ${tasks[0].date}")
            holder.indicator.visibility = View.VISIBLE
        }

        if (item.workday != null) {
            holder.indicator.visibility = View.VISIBLE
        }

        // On the selected row the indicator takes the background color, and on every other row the
        // theme color.
        holder.indicator.setColorFilter(
            if (scheduleViewModel.selectedItemPosition == position)
                ContextCompat.getColor(context, R.color.background)
            else ContextCompat.getColor(context, R.color.theme_color)
        )

        // The listener captures the position at bind time; position 0 is logged as TODAY and any
        // other as OTHER, whatever the item's date is.
        holder.viewHolder.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (position == 0){
                    AnalyticsWrapper.logScheduleCalendarChangeDay(AnalyticsWrapper.SelectedDay.TODAY)
                }else{
                    AnalyticsWrapper.logScheduleCalendarChangeDay(AnalyticsWrapper.SelectedDay.OTHER)
                }

                scheduleViewModel.updateSelectedSchedule(position)
                // A full refresh is used because both the previously selected row and the new one
                // must change colors and highlights.
                notifyDataSetChanged()
            }
        })

        // The current-day marker shows only while today is not the selected row, since the
        // selected highlight replaces it.
        holder.currentHighlight.visibility =
            if (DateUtils.isCurrentDay(item.date) && scheduleViewModel.selectedItemPosition != position)
                View.VISIBLE else View.GONE


        // Every branch sets the text colors and highlight explicitly, so recycled holders never
        // keep a previous row's styling.
        if (scheduleViewModel.selectedItemPosition == position) {
            holder.dayOfWeekTextView.setTextColor(selectedHighlightColor)
            holder.dateTextView.setTextColor(selectedHighlightColor)
            holder.selectedWorkdayHighlight.visibility = View.VISIBLE
        } else {
            holder.dayOfWeekTextView.setTextColor(
                ContextCompat.getColor(
                    context,
                    R.color.text_emphasis_high
                )
            )
            holder.dateTextView.setTextColor(
                ContextCompat.getColor(
                    context,
                    R.color.text_emphasis_high
                )
            )
            holder.selectedWorkdayHighlight.visibility = View.GONE
        }

    }

    override fun getItemCount(): Int {
        return schedules.size
    }

    /**
     * The same list instance is cleared and refilled, so the reference in schedules never changes.
     */
    fun setItems(newSchedules: List<Schedule>) {
        schedules.apply {
            clear()
            addAll(newSchedules)
        }
        notifyDataSetChanged()
    }

    /**
     * Each view is looked up once when the holder is created, and onBindViewHolder then reuses it.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var viewHolder = itemView.findViewById(R.id.view_holder_schedule) as ConstraintLayout
        var dayOfWeekTextView = itemView.findViewById(R.id.text_view_day_of_week_schedule) as TextView
        var dateTextView = itemView.findViewById(R.id.text_view_date_schedule) as TextView
        var currentHighlight = itemView.findViewById(R.id.current_highlight) as View
        var selectedWorkdayHighlight = itemView.findViewById(R.id.selected_highlight) as View
        var indicator = itemView.findViewById(R.id.indicator) as ImageView
    }
}
