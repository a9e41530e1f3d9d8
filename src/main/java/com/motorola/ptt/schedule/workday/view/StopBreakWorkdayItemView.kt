/*
 * Binds the break-end entry of the timeline. It chooses between planned and finished break wording
 * and sets the stop-alarm icon. It mirrors the break-start view, including tolerating an invalid
 * position.
 */
package com.motorola.ptt.schedule.workday.view

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.motorola.ptt.R
import com.motorola.ptt.schedule.workday.model.WorkdayEvent

class StopBreakWorkdayItemView(context: Context) : WorkdayTimelineItemView(context) {

  override fun bind(workdayEvents: List<WorkdayEvent>, position: Int) {
    super.bind(workdayEvents, position)

    var event: WorkdayEvent? = null
    try {
      event = workdayEvents[position]
    } catch (ex: IndexOutOfBoundsException) {
      // Out-of-range position: the event name is left as is, the icon is still set.
    }

    if (event != null) {
      val textViewEventName: TextView = findViewById(R.id.text_view_event_name)

      textViewEventName.visibility = View.VISIBLE
      textViewEventName.let {
        // For a preview event it shows the "end break" wording. Otherwise it shows the past-tense
        // "ended break" text.
        it.text = if (event.isPreview) it.context.getString(R.string.workday_timeline_end_break)
        else it.context.getString(R.string.workday_timeline_ended_break)
      }
    }

    // The icon is set even when the position was invalid and the name was left unchanged.
    val imageViewEventIcon: ImageView = findViewById(R.id.image_view_event_icon)
    imageViewEventIcon.setImageResource(R.drawable.ic_alarm_stop)
  }

  companion object {
    const val TAG = "StopBreakWorkdayItemView"
  }
}
