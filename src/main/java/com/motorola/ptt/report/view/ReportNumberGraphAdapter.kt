/*
 * Shows report values as a list of horizontal bars, one row per title and value, each with its own
 * tint. setItems pairs incoming values with colours from the view model into triples, and each
 * holder then scales its bar against what argMax yields over all stored items and tints it through
 * tintHorizontalProgress.
 */
package com.motorola.ptt.report.view

import android.content.res.ColorStateList
import android.graphics.PorterDuff
import android.graphics.drawable.LayerDrawable
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.motorola.ptt.R
import com.motorola.ptt.report.viewmodel.ReportViewModel
import com.motorola.ptt.util.argMax
import com.motorola.ptt.util.format

class ReportNumberGraphAdapter(val activity: ReportDetailsActivity, val viewModel: ReportViewModel) :
    RecyclerView.Adapter<ReportNumberGraphAdapter.ReportNumberGraphViewHolder>() {

    /**
     * Title, numeric value and colour int for each row; rebuilt as a whole by setItems.
     */
    private var reportGraphItems: List<Triple<String, Double, Int>> = emptyList()

    companion object {
        private const val DEFAULT_PERCENTAGE_VALUE = 0.0
        // 0.0 marks "no usable maximum"; a real maximum of exactly 0.0 is treated the same way, so
        // every bar stays empty.
        private const val INVALID_MAX_VALUE = 0.0
    }

    inner class ReportNumberGraphViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val titleTextView: TextView = itemView.findViewById(com.motorola.mototalk.R.id.text_view_report_title)
        private val valueTextView: TextView = itemView.findViewById(R.id.text_view_report_value)
        private val horizontalBar: ProgressBar = itemView.findViewById(com.motorola.mototalk.R.id.progress_bar)

        fun bind(title: String, value: Double, color: Int) {
            // argMax reads the whole list on every bind, so all rows share one scale; a null
            // result falls back to 0.0.
            val max = reportGraphItems.argMax { second } ?: INVALID_MAX_VALUE
            val percent = if (max != INVALID_MAX_VALUE) value else DEFAULT_PERCENTAGE_VALUE

            titleTextView.text = title
            valueTextView.text = value.format()

            horizontalBar.apply {
                // Example: max 40.0 and value 12.7 give max 40 and progress 12, since toInt
                // truncates; values below 1 draw as an empty bar.
                this.max = max.toInt()
                progress = percent.toInt()
            }.also {
                // The row's colour is passed explicitly, so the theme colour default of
                // tintHorizontalProgress is not used here.
                tintHorizontalProgress(progress = it, color = color)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ReportNumberGraphViewHolder =
        ReportNumberGraphViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_bar, parent, false))

    override fun onBindViewHolder(holder: ReportNumberGraphViewHolder, position: Int) {
        val (title, value, color) = reportGraphItems[position]
        holder.bind(title, value, color)
    }

    override fun getItemCount(): Int = reportGraphItems.size

    fun setItems(newItems: List<Pair<String, Double>>) {
        val colors = viewModel.getColorsOfCurrentAxis()
        val mapTitleToColor = viewModel.getColorFromTitleMap()
        // zip stops at the shorter list, so 3 axis colours and 5 items give only 3 rows; a null
        // colour list gives no rows at all.
        reportGraphItems = colors?.zip(newItems)?.map { (color, item) ->
            val (title, value) = item
            // A colour mapped to this exact title wins over the positional axis colour.
            val colorMatch = mapTitleToColor?.get(title) ?: color
            Triple(title, value, colorMatch)
        }.orEmpty()
        notifyDataSetChanged()
    }

    fun tintHorizontalProgress(progress: ProgressBar,
                               color: Int = ContextCompat.getColor(progress.context, R.color.theme_color)) {
        // Tint lists exist from API 21 (Lollipop). Older devices get a SRC_ATOP colour filter on
        // the progress layer instead. Nothing is tinted if the drawable is not a LayerDrawable or
        // lacks that layer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            progress.progressTintList = ColorStateList.valueOf(color)
        } else {
            val mode = PorterDuff.Mode.SRC_ATOP
            progress.progressDrawable.let { drawable ->
                (drawable as? LayerDrawable)?.findDrawableByLayerId(android.R.id.progress)
            }?.setColorFilter(color, mode)
        }
    }
}
