/*
 * Shows a list of ProfileItem rows, each with an information text and a label, in a RecyclerView.
 * The constructor copies its items into a private mutable list, and setContent later swaps that
 * list on the main thread. An optional click listener is attached to each row view when the view
 * is created.
 */
package com.motorola.ptt.view.profile

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.motorola.ptt.R
import com.motorola.ptt.model.profile.ProfileItem

import org.jetbrains.anko.runOnUiThread

class ProfileAdapter(
    private val context: Context,
    private val profileItems: List<ProfileItem> = mutableListOf())
    : RecyclerView.Adapter<ProfileAdapter.ViewHolder>() {
    /**
     * Backing list for all binds and counts; only init and setContent change it.
     */
    private var list: MutableList<ProfileItem> = mutableListOf()

    private var onClickListener: View.OnClickListener? = null

    /**
     * Copies the items, so later changes to the caller's list do not affect what is shown.
     */
    init {
        list.clear()
        list.addAll(profileItems)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = list[position]
        holder.information.text = item.information
        // The color is set on each bind, so every recycled row gets the same emphasis color.
        holder.information.setTextColor(ContextCompat.getColor(context, R.color.text_emphasis_high))
        holder.label.text = item.label
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view =
            LayoutInflater.from(context).inflate(R.layout.item_profile_info, parent, false)
        // Only rows inflated after setOnClickListener get the listener, so it must be set before
        // the list is first laid out.
        onClickListener?.apply {
            view.setOnClickListener(this)
        }
        return ViewHolder(view)
    }

    fun setContent(newProfileItems: List<ProfileItem>) {
        // Copies the items on the calling thread, so the caller's later changes do not reach the
        // posted update.
        val items = newProfileItems.toList()
        // The list is replaced and RecyclerView is notified together on the main thread.
        context.runOnUiThread {
            list.clear()
            list.addAll(items)
            notifyDataSetChanged()
        }
    }

    fun setOnClickListener(newOnClickListener: View.OnClickListener) {
        onClickListener = newOnClickListener
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val information: TextView = itemView.findViewById(R.id.textview_info)
        val label: TextView = itemView.findViewById(R.id.textview_label)
    }
}
