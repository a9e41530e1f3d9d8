/*
 * Renders a skip event as one timeline row, built on the base item view's binding. It sets the
 * skip label, a "not work" icon on an error-colored circle, and the event's notes. If the event
 * has a non-empty evidence path, it decodes that file and shows the image, which opens a
 * full-screen preview when tapped.
 */
package com.motorola.ptt.schedule.workday.view

import android.content.Intent
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.PorterDuff
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.motorola.ptt.ImagePreviewActivity
import com.motorola.ptt.R
import com.motorola.ptt.schedule.workday.model.WorkdayEvent
import com.motorola.ptt.util.setSafeOnClickListener

import de.hdodenhof.circleimageview.CircleImageView

import java.io.File

open class SkipWorkdayItemView(context: Context) : WorkdayTimelineItemView(context) {
    override fun bind(
        workdayEvents: List<WorkdayEvent>,
        position: Int
    ) {
        // The base class binds first so the skip-specific fields set below take precedence.
        super.bind(workdayEvents, position)
        findViewById<TextView>(R.id.text_view_event_name).apply {
            text = context.getString(R.string.workday_event_skip_event_name)
            visibility = View.VISIBLE
        }

        findViewById<ImageView>(R.id.image_view_event_icon)
            .setImageResource(R.drawable.ic_not_work)

        findViewById<CircleImageView>(R.id.image_view_event_icon_background)
            .apply {
                // SRC_IN replaces the background image's own colors with the error color while
                // keeping its alpha shape.
                setColorFilter(
                    ContextCompat.getColor(
                        context,
                        R.color.error
                    ),
                    PorterDuff.Mode.SRC_IN
                )
                setBorderColor(ContextCompat.getColor(context, R.color.error))
            }

        findViewById<TextView>(R.id.text_view_event_description).apply {
            visibility = View.VISIBLE
            text = workdayEvents[position].notes
        }

        // Events without evidence, or with an empty path, skip this block, so the evidence view
        // keeps whatever visibility the layout or an earlier bind gave it.
        workdayEvents[position].evidencePath?.takeIf { it.isNotEmpty() }?.let { path ->
            val file = File(path)
            val options = BitmapFactory.Options()
            // decodeFile returns null when the file is missing or cannot be decoded, in which case
            // no image is shown.
            var bitmap: Bitmap? = BitmapFactory.decodeFile(file.absolutePath, options)
            bitmap?.let {
                // The decoded bitmap is replaced by a copy made with createBitmap before it is
                // displayed.
                bitmap = Bitmap.createBitmap(bitmap!!)
                bitmap?.let { bmp ->
                    findViewById<ImageView>(R.id.image_view_evidence)?.apply {
                        visibility = View.VISIBLE
                        setImageBitmap(bmp)
                        // The tap handler passes the stored path, not the bitmap, so the preview
                        // screen decodes the file itself.
                        setSafeOnClickListener {
                            context.startActivity(
                                Intent(context, ImagePreviewActivity::class.java).apply {
                                    putExtra("extra_image_path", path)
                                }
                            )
                        }
                    }
                }
            }
        }
    }

    companion object {
        const val TAG = "SkipWorkdayItemView"
    }
}
