/*
 * Draws one row of the workday timeline: an event name, its time, an icon, and vertical connector
 * lines above and below the icon. bind reads the whole event list, not just this row's event. The
 * upper line is styled from the row's own event and the lower line from the next event. The outer
 * lines are hidden at the first and last rows. setLineConfig picks a solid colour or a dashed
 * drawable from the event's category and preview flag.
 */
package com.motorola.ptt.schedule.workday.view

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.motorola.ptt.R
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.media.image.ImageUtils
import com.motorola.ptt.schedule.workday.model.WorkdayEvent
import com.motorola.ptt.schedule.workday.model.WorkdayEventCategory

import de.hdodenhof.circleimageview.CircleImageView

import java.util.Calendar

open class WorkdayTimelineItemView(context: Context) : ConstraintLayout(context) {
    open fun bind(workdayEvents: List<WorkdayEvent>, position: Int) {
        // The current time is only logged next to the event time; it does not change what is
        // shown.
        val calendar = Calendar.getInstance()
        val timestamp = calendar.timeInMillis
        OLog.d(TAG, "Current timestamp is $timestamp")
        findViewById<TextView>(R.id.text_view_event_name).text = workdayEvents[position].toString()
        // The time text and the icon tint are set only when the event has a timestamp.
        workdayEvents[position].timestamp?.let { time ->
            findViewById<TextView>(R.id.text_view_time).text = DateUtils.formatDateTime(context, time, DateUtils.FORMAT_SHOW_TIME)
            OLog.d(TAG, "Time to event is ${time - timestamp} == ${time} - $timestamp")
            // Preview events are not tinted here; all other events get a white icon on a dark blue
            // circle.
            val hasToSetIconColor = !workdayEvents[position].isPreview
            if (hasToSetIconColor) {
                findViewById<ImageView>(R.id.image_view_event_icon).setColorFilter(
                        ContextCompat.getColor(context, R.color.WHITE),
                        PorterDuff.Mode.SRC_IN
                )
                findViewById<CircleImageView>(R.id.image_view_event_icon_background).setColorFilter(
                        ContextCompat.getColor(context, R.color.dark_blue),
                        PorterDuff.Mode.SRC_IN
                )
            }
        }
        // The first row has nothing above it, so its upper line is hidden. The lower line is
        // styled only if a next event exists, so in a single-event list it is left untouched.
        if (position == 0) {
            findViewById<ImageView>(R.id.upper_line).visibility = View.GONE
            if (workdayEvents.size > 1) {
                val lowerWorkdayEvent = workdayEvents[position + 1]
                setLineConfig(lowerWorkdayEvent, findViewById(R.id.lower_line), context)
            }
        } else if (position == workdayEvents.size - 1) {
            val upperWorkdayEvent = workdayEvents[position]
            setLineConfig(upperWorkdayEvent, findViewById(R.id.upper_line), context)
            findViewById<ImageView>(R.id.lower_line).visibility = View.GONE
        } else {
            val lowerWorkdayEvent = workdayEvents[position + 1]
            setLineConfig(lowerWorkdayEvent, findViewById(R.id.lower_line), context)
            val upperWorkdayEvent = workdayEvents[position]
            setLineConfig(upperWorkdayEvent, findViewById(R.id.upper_line), context)
        }
    }

    private fun setLineConfig(workdayEvent: WorkdayEvent, imageView: ImageView, context: Context) {
        // Visibility and drawable are reset first, because a recycled row may have hidden this
        // line or left a dashed drawable on it.
        imageView.visibility = View.VISIBLE
        imageView.setImageDrawable(null)
        OLog.d(TAG, "Event: $workdayEvent")
        OLog.d(TAG, "Category: ${workdayEvent.category}")
        // Start, end and interval events give dark blue, or a dashed drawable with a transparent
        // background when previewed. Delay, early end and out-of-tolerance events give the warning
        // colour even when previewed. Skip and unknown categories give 0, a transparent
        // background.
        val color = when (workdayEvent.category) {
            WorkdayEventCategory.Start.ordinal -> {
                if (workdayEvent.isPreview) {
                    setDashedLine(context, imageView)
                } else {
                    ContextCompat.getColor(context, R.color.dark_blue)
                }
            }
            WorkdayEventCategory.End.ordinal -> {
                if (workdayEvent.isPreview) {
                    setDashedLine(context, imageView)
                } else {
                    ContextCompat.getColor(context, R.color.dark_blue)
                }
            }
            WorkdayEventCategory.StartInterval.ordinal -> {
                if (workdayEvent.isPreview) {
                    setDashedLine(context, imageView)
                } else {
                    ContextCompat.getColor(context, R.color.dark_blue)
                }
            }
            WorkdayEventCategory.EndInterval.ordinal -> {
                if (workdayEvent.isPreview) {
                    setDashedLine(context, imageView)
                } else {
                    ContextCompat.getColor(context, R.color.dark_blue)
                }
            }
            WorkdayEventCategory.Skip.ordinal -> {
                0
            }
            WorkdayEventCategory.DelayedStart.ordinal -> {
                ContextCompat.getColor(context, R.color.warning)
            }
            WorkdayEventCategory.EarlyEnd.ordinal -> {
                ContextCompat.getColor(context, R.color.warning)
            }
            WorkdayEventCategory.StartOutOfTolerance.ordinal -> {
                ContextCompat.getColor(context, R.color.warning)
            }
            WorkdayEventCategory.EndOutOfTolerance.ordinal -> {
                ContextCompat.getColor(context, R.color.warning)
            }
            else -> 0
        }
        imageView.setBackgroundColor(color)
    }

    // Draws a repeating dashed drawable on the line; returns 0 so the background stays transparent
    private fun setDashedLine(context: Context, imageView: ImageView): Int {
        BitmapDrawable(
                resources,
                ImageUtils.getBitmapFromDrawable(
                        context,
                        R.drawable.dashed_line_vertical
                )
        ).also {
            // Repeating along Y tiles the dash bitmap down the full height of the line.
            it.tileModeY = Shader.TileMode.REPEAT
            imageView.setImageDrawable(it)
        }
        return 0
    }

    init {
        // Inflating with this view as root attaches the layout to it and returns this view. The
        // RecyclerView params, full width and content height, therefore land on the row itself.
        val view = LayoutInflater.from(context).inflate(R.layout.item_workday_event, this)
        view.layoutParams = RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT
        )
    }

    companion object {
        const val TAG = "WorkdayTimelineItemView"
    }
}
