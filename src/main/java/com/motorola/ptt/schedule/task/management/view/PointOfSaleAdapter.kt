/*
 * Shows each point of sale as a RecyclerView row with its title and description, and opens the
 * details screen when a row is tapped. The adapter keeps the selector activity to inflate rows,
 * resolve strings and start the details activity. setItems replaces the whole list at once and
 * redraws every row.
 */
package com.motorola.ptt.schedule.task.management.view

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.motorola.ptt.R
import com.motorola.ptt.schedule.task.management.model.PointOfSale
import com.motorola.ptt.util.setSafeOnClickListener

class PointOfSaleAdapter(val activity: PointOfSaleSelectorActivity)
    : RecyclerView.Adapter<PointOfSaleAdapter.PointOfSaleViewHolder>() {
    
    /**
     * Holds its own copy of the items, so later changes to the caller's list do not reach the
     * adapter.
     */
    private var pointOfSales = arrayListOf<PointOfSale>()
    
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PointOfSaleViewHolder {
        val view = LayoutInflater.from(activity).inflate(R.layout.item_point_of_sale, parent, false)
        return PointOfSaleViewHolder(view)
    }

    override fun getItemCount(): Int {
        return pointOfSales.size
    }

    override fun onBindViewHolder(holder: PointOfSaleViewHolder, position: Int) {
        holder.bind(pointOfSales[position])
    }

    /**
     * There is no diffing. An empty list clears the rows, and notifyDataSetChanged rebinds
     * everything.
     */
    fun setItems(newPointOfSales: List<PointOfSale>) {
        pointOfSales.clear()
        pointOfSales.addAll(newPointOfSales)
        notifyDataSetChanged()
    }

    /**
     * Declared inner so that binding can reach the adapter's activity.
     */
    inner class PointOfSaleViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        
        private val title: TextView = itemView.findViewById(com.motorola.mototalk.R.id.text_view_title)
        private val description: TextView = itemView.findViewById(com.motorola.mototalk.R.id.text_view_description)
        
        fun bind(pointOfSale: PointOfSale) {
            // A null title or description falls back to the error label.
            title.text = pointOfSale.title ?: activity.getString(R.string.error_label)
            description.text = pointOfSale.description ?: activity.getString(R.string.error_label)
            itemView.setSafeOnClickListener {
                activity.run { startActivity(Intent(this, PointOfSaleDetailsActivity::class.java)) }
            }
          // Sends the point of sale as JSON under the extra key and starts the activity for a
          // result with request code 1001, which the activity's result handler can match.
          itemView.setSafeOnClickListener {
            with(activity) {
              val intent = Intent(
                this,
                PointOfSaleDetailsActivity::class.java
              )
              intent.putExtra(
                "extra_point_of_sale_value",
                Gson().toJson(pointOfSale)
              )
              startActivityForResult(
                intent,
                1001
              )
            }
          }
        }
    }
}
