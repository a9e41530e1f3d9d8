/*
 * Feeds a timeline of workday events to a RecyclerView. getItemViewType turns each event's
 * category ordinal into a view type, and onCreateViewHolder maps that type to an item view class.
 * onBindViewHolder passes the whole list and the position to that view, so it can style its
 * connector lines from neighbouring events. setItems removes repeated ids before it replaces the
 * list.
 */
package com.motorola.ptt.schedule.workday.view

import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.motorola.ptt.schedule.workday.model.WorkdayEvent
import com.motorola.ptt.schedule.workday.model.WorkdayEventCategory

class WorkdayTimelineAdapter(
        var workdayEvents: List<WorkdayEvent> = mutableListOf()
) : RecyclerView.Adapter<WorkdayEventItemViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WorkdayEventItemViewHolder {
        val eventView = when (viewType) {
            // Out-of-tolerance starts and ends share the plain start and end views. A type of -1,
            // or any ordinal not listed, falls to the else branch and gets a start view.
            WorkdayEventCategory.Start.ordinal, WorkdayEventCategory.StartOutOfTolerance.ordinal -> StartWorkdayItemView(parent.context)
            WorkdayEventCategory.End.ordinal, WorkdayEventCategory.EndOutOfTolerance.ordinal -> EndWorkdayItemView(parent.context)
            WorkdayEventCategory.Skip.ordinal -> SkipWorkdayItemView(parent.context)
            WorkdayEventCategory.DelayedStart.ordinal -> DelayWorkdayItemView(parent.context)
            WorkdayEventCategory.EarlyEnd.ordinal -> EndEarlyWorkdayItemView(parent.context)
            WorkdayEventCategory.StartInterval.ordinal -> StartBreakWorkdayItemView(parent.context)
            WorkdayEventCategory.EndInterval.ordinal -> StopBreakWorkdayItemView(parent.context)
            else -> StartWorkdayItemView(parent.context)
        }
        return WorkdayEventItemViewHolder(eventView)
    }

    override fun onBindViewHolder(holder: WorkdayEventItemViewHolder, position: Int) {
        holder.eventView.bind(workdayEvents, position)
    }

    override fun getItemViewType(position: Int): Int {
        // A null category becomes -1, which onCreateViewHolder handles through its else branch.
        return workdayEvents[position].category ?: -1
    }

    override fun getItemCount() = workdayEvents.size

    fun setItems(newWorkdayEvents: List<WorkdayEvent>) {
        // Keeps only the first event for each id
        val uniqueValues = HashSet<Any?>()
        // HashSet.add returns false for an id it already holds, so ids [1, 2, 1] keep only the
        // first two events; a null id counts as one value too.
        workdayEvents = newWorkdayEvents.filter { uniqueValues.add(it.id) }.toMutableList()
        notifyDataSetChanged()
    }
}
