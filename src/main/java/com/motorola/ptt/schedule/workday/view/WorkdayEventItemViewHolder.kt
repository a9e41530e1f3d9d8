/*
 * Holds one WorkdayTimelineItemView as a RecyclerView row, exposed as eventView.
 */
package com.motorola.ptt.schedule.workday.view

import androidx.recyclerview.widget.RecyclerView

class WorkdayEventItemViewHolder(
    val eventView: WorkdayTimelineItemView
) : RecyclerView.ViewHolder(eventView)
