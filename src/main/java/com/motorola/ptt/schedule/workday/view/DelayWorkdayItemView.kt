/*
 * Fills a timeline row for a delay event: after the base bind runs, it sets a struck-through delay
 * title when the event has a timestamp, the work icon, a warning-coloured icon background and
 * border, and shows the event's notes as the description.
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

class DelayWorkdayItemView(context: Context) : WorkdayTimelineItemView(context) {

    override fun bind(workdayEvents: List<WorkdayEvent>, position: Int) {
        super.bind(workdayEvents, position)
        val item = workdayEvents[position]

        // With a null timestamp, the title text, paint flags and visibility stay as the base bind
        // set them.
        item.timestamp?.let {
            findViewById<TextView>(R.id.text_view_event_name).apply {
                text = context.getString(R.string.workday_timeline_delay_time_event_name)
                paintFlags = Paint.STRIKE_THRU_TEXT_FLAG
            }
            // The let lambda has no receiver, so this is the whole row view, not the title.
            this.visibility = View.VISIBLE
        }

        findViewById<ImageView>(R.id.image_view_event_icon).apply {
            setImageResource(R.drawable.ic_work)
        }

        findViewById<CircleImageView>(R.id.image_view_event_icon_background).apply {
            setColorFilter(ContextCompat.getColor(context, R.color.warning), PorterDuff.Mode.SRC_IN)
            setBorderColor(ContextCompat.getColor(context, R.color.warning))
        }

        findViewById<TextView>(R.id.text_view_event_description).apply {
            this.visibility = View.VISIBLE
            this.text = item.notes
        }
    }
}
