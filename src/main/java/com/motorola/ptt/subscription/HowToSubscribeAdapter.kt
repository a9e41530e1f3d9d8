/*
 * Shows how-to-subscribe entries in a RecyclerView, each row with an HTML title, an HTML
 * description whose links respond to taps, and an icon fetched by Glide. Callers replace the whole
 * content through setHowToSubscribeItemsList, which redraws every row. onCreateViewHolder inflates
 * a row layout and its ViewHolder looks the three views up once. onBindViewHolder then fills those
 * views from the item at the given position.
 */
package com.motorola.ptt.subscription

import android.content.Context
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.motorola.ptt.R
import com.motorola.ptt.model.profile.remote.HowToSubscribeItem
import com.motorola.ptt.util.HtmlUtils

class HowToSubscribeAdapter(private val context: Context) :
    RecyclerView.Adapter<HowToSubscribeAdapter.ViewHolder>() {

    /**
     * Only setHowToSubscribeItemsList changes this list; getItemCount and onBindViewHolder read
     * it, so an empty list shows no rows.
     */
    private val list: MutableList<HowToSubscribeItem> = mutableListOf()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view: View =
            LayoutInflater.from(context).inflate(R.layout.item_how_to_subscribe, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = list[position]
        holder.titleTextView.text = HtmlUtils.fromHtml(item.title)
        holder.descriptionTextView.text = HtmlUtils.fromHtml(item.description)
        // Without a LinkMovementMethod, the links produced by fromHtml are drawn but do not react
        // to taps.
        holder.descriptionTextView.movementMethod = LinkMovementMethod.getInstance()
        // If the icon URL fails to load, the launcher icon is shown in its place.
        val options = RequestOptions().error(R.mipmap.ic_launcher)
        Glide.with(context).load(item.iconUrl).apply(options).into(holder.iconImageView)
    }

    /**
     * Set recycleview list data
     */
    internal fun setHowToSubscribeItemsList(howToSubscribeItems: List<HowToSubscribeItem>) {
        // The items are copied in, so later changes to the caller's list do not reach the adapter
        // until this is called again.
        list.run {
            clear()
            addAll(howToSubscribeItems)
        }
        // Every row is rebound because the new list may differ from the old one at any position.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return list.size
    }

    class ViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {

        val titleTextView: TextView = itemView.findViewById(R.id.textview_title)
        val descriptionTextView: TextView = itemView.findViewById(R.id.textview_description)
        val iconImageView: ImageView = itemView.findViewById(R.id.imageview_icon)
    }
}
