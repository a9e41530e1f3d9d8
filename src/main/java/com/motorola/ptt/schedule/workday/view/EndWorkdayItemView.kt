/*
 * Fills a timeline row for a workday end event. The base bind runs first. Then the title and icon
 * depend on the timestamp, the preview flag and the offset, and a bracketed time difference is
 * shown for a nonzero offset. An end-out-of-tolerance category then overrides the title, colours
 * the icon background with warning and shows the notes.
 */
package com.motorola.ptt.schedule.workday.view

import android.content.Context
import android.graphics.PorterDuff
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.motorola.ptt.R
import com.motorola.ptt.schedule.workday.model.WorkdayEvent
import com.motorola.ptt.schedule.workday.model.WorkdayEventCategory
import com.motorola.ptt.util.DateUtils

import de.hdodenhof.circleimageview.CircleImageView

class EndWorkdayItemView(context: Context) : WorkdayTimelineItemView(context) {

    override fun bind(workdayEvents: List<WorkdayEvent>, position: Int) {
        super.bind(workdayEvents, position)
        val event = workdayEvents[position]

        event.timestamp?.let {
            findViewById<TextView>(R.id.text_view_event_name).apply {
                // A preview with offset 0 gives the end-time title; a preview with any other
                // offset, null included, gives the new-time title; a non-preview event gives the
                // ended title.
                text = when {
                    event.isPreview -> {
                        when (event.offset) {
                            0 -> context.getString(R.string.workday_timeline_end_time_event_name)
                            else -> context.getString(R.string.workday_timeline_end_new_time_event_name)
                        }
                    }
                    else -> {
                        context.getString(R.string.workday_timeline_ended_event_name)
                    }
                }
                visibility = View.VISIBLE
            }

            findViewById<ImageView>(R.id.image_view_event_icon).apply {
                setImageResource(R.drawable.ic_workend)
            }
        }

        event.offset?.let { offset ->
            if (offset != 0) {
                findViewById<TextView>(R.id.text_view_diff_time).apply {
                    this.visibility = View.VISIBLE
                    // The offset goes to minutesToHours as minutes: -30 shows "(+" plus the
                    // converted 30 in the success colour, and 45 shows "(-" plus the converted 45
                    // in the view's existing colour; zero or null leaves the diff view untouched.
                    if (offset < 0) {
                        this.text = "(+${DateUtils.minutesToHours(-offset)})"
                        this.setTextColor(ContextCompat.getColor(context, R.color.sucess))
                    } else {
                        this.text = "(-${DateUtils.minutesToHours(offset)})"
                    }
                }
            }
        }
        // The category is stored as an enum ordinal, so it is compared with the ordinal; this runs
        // even with a null timestamp and replaces any title set above.
        val itemCat = workdayEvents[position].category
        val cat = WorkdayEventCategory.EndOutOfTolerance.ordinal
        if (itemCat != null && itemCat == cat) {
            val tv = findViewById<TextView>(R.id.text_view_event_name)
            tv.text = context.getString(R.string.workday_ended_out_of_tolerance_title)
            val color = ContextCompat.getColor(context, R.color.warning)
            findViewById<CircleImageView>(R.id.image_view_event_icon_background).apply {
                setColorFilter(color, PorterDuff.Mode.SRC_IN)
                setBorderColor(color)
            }
            findViewById<TextView>(R.id.text_view_event_description).apply {
                visibility = View.VISIBLE
            }
            findViewById<TextView>(R.id.text_view_event_description).apply {
                this.text = workdayEvents[position].notes
            }
        }
    }
}
