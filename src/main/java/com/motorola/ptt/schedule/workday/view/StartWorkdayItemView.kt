/*
 * Binds the workday-start entry of the timeline. It sets the event name, an optional address and
 * an optional evidence photo that opens a full-screen preview when tapped. The class is open, and
 * this bind runs after the base class bind. A start marked as out of tolerance then replaces the
 * title, tints the icon in the warning colour and shows the event notes.
 */
package com.motorola.ptt.schedule.workday.view

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.PorterDuff
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.motorola.ptt.ImagePreviewActivity
import com.motorola.ptt.R
import com.motorola.ptt.schedule.workday.model.WorkdayEvent
import com.motorola.ptt.schedule.workday.model.WorkdayEventCategory
import com.motorola.ptt.util.setSafeOnClickListener

import de.hdodenhof.circleimageview.CircleImageView

import java.io.File

open class StartWorkdayItemView(context: Context) : WorkdayTimelineItemView(context) {

  /**
   * Unlike the break views, this indexes the list directly, so a position outside the list throws
   * instead of being skipped.
   */
  override fun bind(workdayEvents: List<WorkdayEvent>, position: Int) {
    super.bind(workdayEvents, position)
    val textViewEventName: TextView = findViewById(R.id.text_view_event_name)
    textViewEventName.text = if (workdayEvents[position].isPreview) textViewEventName.context.getString(R.string.workday_timeline_delay_new_time_event_name)
    else textViewEventName.context.getString(R.string.workday_event_started_event_name)
    textViewEventName.visibility = VISIBLE

    // The address is shown only when location is mandatory and an address exists. In every other
    // case the description view keeps its earlier text and visibility.
    if (workdayEvents[position].isLocationMandatory) {
      val textViewEventDescription: TextView = findViewById(R.id.text_view_event_description)
      workdayEvents[position].location?.address?.let {
        textViewEventDescription.text = it
        textViewEventDescription.visibility = VISIBLE
      }
    }

    // A null path is treated like an empty one, so both skip the photo block.
    val evidencePath = workdayEvents[position].evidencePath ?: ""
    if (evidencePath.isNotEmpty()) {
      val options = BitmapFactory.Options()

      // decodeFile returns null when the file is missing or cannot be decoded. The let below then
      // skips everything, leaving the evidence view untouched and without a click handler.
      val bitmap = BitmapFactory.decodeFile(File(evidencePath).absolutePath, options)

      bitmap?.let {
        val presentableBitmap = Bitmap.createBitmap(it)

        val imageViewEvidence: ImageView = findViewById(R.id.image_view_evidence)
        imageViewEvidence.setImageBitmap(presentableBitmap)
        imageViewEvidence.visibility = VISIBLE

        imageViewEvidence.setSafeOnClickListener {
          val intent = Intent(imageViewEvidence.context, ImagePreviewActivity::class.java)
          // The preview receives the file path rather than the decoded bitmap, under the key
          // extra_image_path.
          intent.putExtra("extra_image_path", evidencePath)
          imageViewEvidence.context.startActivity(intent)
        }
      }
    }

    val imageViewEventIcon: ImageView = findViewById(R.id.image_view_event_icon)
    imageViewEventIcon.setImageResource(R.drawable.ic_work)

    // category is stored as an Int and matched against the enum's ordinal. Reordering the
    // WorkdayEventCategory constants would change which events match here.
    if (workdayEvents[position].category == WorkdayEventCategory.StartOutOfTolerance.ordinal) {
      val eventTitle: TextView = findViewById(R.id.text_view_event_name)
      // This overwrites the name set above, whether or not the event is a preview.
      eventTitle.text = context.getString(R.string.workday_started_out_of_tolerance_title)

      val eventIconBackground: CircleImageView = findViewById(R.id.image_view_event_icon_background)
      eventIconBackground.setColorFilter(
          ContextCompat.getColor(eventIconBackground.context, R.color.warning),
          PorterDuff.Mode.SRC_IN
      )
      eventIconBackground.setBorderColor(ContextCompat.getColor(eventIconBackground.context, R.color.warning))

      val additionalDescription: TextView = findViewById(R.id.text_view_additional_description)
      // Null notes set empty text. This view's visibility is not changed here.
      additionalDescription.text = workdayEvents[position].notes
    }
  }
}
