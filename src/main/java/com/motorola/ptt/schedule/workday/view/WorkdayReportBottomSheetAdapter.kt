/*
 * Shows report options in a bottom sheet. setItems replaces the adapter's own copy of the items
 * and redraws every row. Each bound row shows an item's description and icon, and runs that item's
 * action when clicked.
 */
package com.motorola.ptt.schedule.workday.view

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

class WorkdayReportBottomSheetAdapter(private val context: Context) : RecyclerView.Adapter<WorkdayReportBottomSheetAdapter.ViewHolder>() {
    private val list = ArrayList<ReportBottomSheetItem>()
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val layoutInflater = LayoutInflater.from(context)
        // attachToRoot is false because RecyclerView attaches the row itself; the parent still
        // supplies the layout params.
        val view = layoutInflater.inflate(R.layout.item_workday_report, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount() = list.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        with(holder) {
            descriptionTextView.text = list[position].description
            iconImageView.setImageResource(list[position].icon)
            itemView.setSafeOnClickListener(list[position].action)
        }
    }

    fun setItems(listItems: List<ReportBottomSheetItem>) {
        // Items are copied into the private list, so later changes to the caller's list do not
        // reach the adapter until setItems is called again.
        list.clear()
        list.addAll(listItems)
        notifyDataSetChanged()
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var descriptionTextView: TextView = itemView.findViewById(com.motorola.mototalk.R.id.text_view_description)
        var iconImageView: ImageView = itemView.findViewById(R.id.image_view_icon)
    }
}
