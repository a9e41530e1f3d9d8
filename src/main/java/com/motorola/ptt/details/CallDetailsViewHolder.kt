/*
 * Holds the views of one call-details list row, found by id once when the holder is built so a
 * RecyclerView adapter can bind each row without searching again.
 */
package com.motorola.ptt.details

import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.motorola.ptt.R
import com.motorola.ptt.ui.SonimCompatSeekBar

class CallDetailsViewHolder(view: View) :
  RecyclerView.ViewHolder(view) {
  val icon: ImageView = view.findViewById(R.id.icon)
  val eventType: TextView = view.findViewById(R.id.event_type)
  val date: TextView = view.findViewById(R.id.date)
  val time: TextView = view.findViewById(R.id.time)
  val duration: TextView = view.findViewById(R.id.duration)
  /**
   * The media button and seek bar are nullable, so a row layout may lack them.
   */
  val mediaButton: ImageButton? = view.findViewById(R.id.control_media_button)
  val seekBar: SonimCompatSeekBar? = view.findViewById(R.id.seekbar)
}
