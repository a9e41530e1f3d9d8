/*
 * Fills a timeline row for an early end event in the same way as the delay row, but with the
 * end-time title and the work-end icon; the title is struck through and made visible only when the
 * event has a timestamp.
 */
package com.motorola.ptt.schedule.workday.view

import android.content.Context
import android.graphics.Paint
import android.graphics.PorterDuff
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.motorola.ptt.R
import com.motorola.ptt.schedule.workday.model.WorkdayEvent

import de.hdodenhof.circleimageview.CircleImageView

class EndEarlyWorkdayItemView(context: Context) : WorkdayTimelineItemView(context) {

    override fun bind(workdayEvents: List<WorkdayEvent>, position: Int) {
        super.bind(workdayEvents, position)
        val item = workdayEvents[position]

        item.timestamp?.let {
            findViewById<TextView>(R.id.text_view_event_name).apply {
                text = context.getString(R.string.workday_timeline_end_time_event_name)
                // Assigning the flag replaces any other paint flags the title had rather than
                // adding to them.
                paintFlags = Paint.STRIKE_THRU_TEXT_FLAG
                visibility = View.VISIBLE
            }
        }

        findViewById<ImageView>(R.id.image_view_event_icon).apply {
            setImageResource(R.drawable.ic_workend)
        }

        findViewById<CircleImageView>(R.id.image_view_event_icon_background).apply {
            // SRC_IN tints the background image wholly in the warning colour, which matches the
            // border set next.
            setColorFilter(ContextCompat.getColor(context, R.color.warning), PorterDuff.Mode.SRC_IN)
            setBorderColor(ContextCompat.getColor(context, R.color.warning))
        }

        findViewById<TextView>(R.id.text_view_event_description).apply {
            this.visibility = View.VISIBLE
            this.text = item.notes
        }
    }
}
