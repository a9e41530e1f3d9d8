/*
 * Lists report entries as plain rows of a title and its formatted value, with no scaling or
 * colour; setItems replaces the backing list and redraws every row.
 */
package com.motorola.ptt.report.view

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.motorola.ptt.R
import com.motorola.ptt.util.format

class ReportNumberTableAdapter : RecyclerView.Adapter<ReportNumberTableAdapter.ReportNumberTableViewHolder>() {

    private var reportTableItems: List<Pair<String, Double>> = emptyList()

    inner class ReportNumberTableViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val titleTextView: TextView = itemView.findViewById(R.id.text_view_report_item_title)
        private val valueTextView: TextView = itemView.findViewById(R.id.text_view_report_item_value)

        fun bind(title: String, value: Double) {
            titleTextView.text = title
            // Uses the same format() extension as the graph adapter, so a value reads the same in
            // the table and on the bars.
            valueTextView.text = value.format()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ReportNumberTableViewHolder =
        ReportNumberTableViewHolder(parent.inflate(R.layout.item_report_number_table))

    override fun onBindViewHolder(holder: ReportNumberTableViewHolder, position: Int) {
        val (title, value) = reportTableItems[position]
        holder.bind(title, value)
    }

    override fun getItemCount(): Int = reportTableItems.size

    fun setItems(newItems: List<Pair<String, Double>>) {
        // Replaces the list rather than appending to it; binds read positions from this list, so
        // it must stay in step with getItemCount.
        reportTableItems = newItems
        notifyDataSetChanged()
    }

    /**
     * attachToRoot is false because RecyclerView attaches the row itself; the parent is still
     * passed so the row's layout params are built for it.
     */
    fun ViewGroup.inflate(layoutRes: Int): View =
        LayoutInflater.from(context).inflate(layoutRes, this, false)
}
