/*
 * Lists the report's spinner items as checkboxes in a RecyclerView, with each row checked when its
 * index is in the view model's headerPositions. Row taps, selectAll and clearAll only send changes
 * through viewModel.updateHeaders, then rebind the rows so they re-read headerPositions. The list
 * itself changes only when items is assigned.
 */
package com.motorola.ptt.dialogs

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import androidx.recyclerview.widget.RecyclerView
import com.motorola.ptt.R
import com.motorola.ptt.report.viewmodel.ReportViewModel
import com.motorola.ptt.util.enumerate

class ReportHeaderAdapter(
    val context: Context,
    val viewModel: ReportViewModel
) : RecyclerView.Adapter<ReportHeaderAdapter.SearchableDialogViewHolder>() {
    /**
     * Read once from spinnerItems when the adapter is built, and empty if that value is null.
     * Later spinner updates appear only when a caller reassigns items.
     */
    var items = viewModel.spinnerItems.value?.enumerate()?: listOf()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    companion object {
        const val TAG = "SearchableDialogAdapter"
    }

    inner class SearchableDialogViewHolder(itemView: View): RecyclerView.ViewHolder(itemView){
        val checkbox = itemView.findViewById<CheckBox>(R.id.checkbox)

        fun bind(item: Pair<Int, String>){
            val (index, value ) = item
            checkbox?.text = value
            // A null headerPositions value makes the comparison false, so the row shows unchecked.
            checkbox?.isChecked =  viewModel.headerPositions.value?.contains(index) == true
            checkbox?.setOnClickListener(
                object :View.OnClickListener {
                    override fun onClick(v: View?) {
                        // The CheckBox has already toggled by the time this listener runs, so
                        // isChecked holds the new state.
                        viewModel.updateHeaders(index, checkbox.isChecked)
                    }
                }
            )
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SearchableDialogViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_searchable_dialog, parent, false)
        return SearchableDialogViewHolder(view)
    }

    override fun getItemCount(): Int {
        return this.items.size
    }

    override fun onBindViewHolder(holder: SearchableDialogViewHolder, position: Int) {
        val item = this.items.getOrNull(position) ?: return
        holder.bind(item)
    }

    fun clearAll(){
        items.forEach { (index, _) ->
            viewModel.updateHeaders(index, false)
        }
        notifyDataSetChanged()
    }

    fun selectAll(){
        items.forEach { (index, _) ->
            viewModel.updateHeaders(index, true)
        }
        notifyDataSetChanged()
    }
}
