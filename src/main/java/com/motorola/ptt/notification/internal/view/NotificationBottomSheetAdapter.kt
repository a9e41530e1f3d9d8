/*
 * Lists the option rows of a notification bottom sheet. setItems copies ReportBottomSheetItem
 * entries into the adapter's own list and rebinds everything. Each row shows the item's
 * description and icon and runs the item's action when tapped, through setSafeOnClickListener.
 */
package com.motorola.ptt.notification.internal.view

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.motorola.ptt.R
import com.motorola.ptt.schedule.workday.model.ReportBottomSheetItem
import com.motorola.ptt.util.setSafeOnClickListener

class NotificationBottomSheetAdapter(private val context: Context?) :
    RecyclerView.Adapter<NotificationBottomSheetAdapter.ViewHolder>() {
    private val list = ArrayList<ReportBottomSheetItem>()
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context)
            .inflate(R.layout.item_notification_option, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.descriptionTextView.text = list[position].description
        holder.iconImageView.setImageResource(list[position].icon)
        // The click handler is reassigned on every bind, so a recycled row always runs the action
        // of the item it now shows.
        holder.itemView.setSafeOnClickListener(list[position].action)
    }

    @SuppressLint("NotifyDataSetChanged")
    fun setItems(listItems: List<ReportBottomSheetItem>) {
        list.clear()
        list.addAll(listItems)
        notifyDataSetChanged()
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var descriptionTextView: TextView = itemView.findViewById(com.motorola.mototalk.R.id.text_view_description)
        var iconImageView: ImageView = itemView.findViewById(R.id.image_view_icon)
    }
}
