/*
 * Lists report templates in a RecyclerView, shows each with its creation date and time, and opens
 * NewReportActivity for a tapped template when the report feature is on. setCache holds the full
 * list that filter searches, and setItems replaces what is displayed. The forms from setFormList
 * are looked up only when an item is tapped, to attach the matching form to the template before it
 * is sent as JSON.
 */
package com.motorola.ptt.report.view

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.report.model.ReportTemplate
import com.motorola.ptt.schedule.trade.form.model.Form
import com.motorola.ptt.util.DateUtils
import com.motorola.ptt.util.StringUtils
import com.motorola.ptt.util.setSafeOnClickListener
import java.text.SimpleDateFormat
import java.util.Locale

class ReportTemplateAdapter(private val context: Context) :
    RecyclerView.Adapter<ReportTemplateAdapter.ReportTemplateViewHolder>() {

    /**
     * The rows currently displayed, which setItems replaces and filter narrows.
     */
    private var templateItems = listOf<ReportTemplate>()
    /**
     * The full list that filter searches. Setting it alone does not redraw the list; filter or
     * setItems must follow.
     */
    private var cacheTemplateItems = listOf<ReportTemplate>()
    private var latestForms: List<Form> = listOf()
    private var filteredList: List<ReportTemplate> = listOf()

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): ReportTemplateViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_report_template, parent, false)
        return ReportTemplateViewHolder(
            itemView
        )
    }

    override fun onBindViewHolder(
        holder: ReportTemplateViewHolder,
        position: Int
    ) {
        val reportTemplate = templateItems[position]
        holder.bind(reportTemplate)
        holder.itemView.setSafeOnClickListener {
            if (MainApp.isReportFeatureOn()) {
                val intent = Intent(
                    context,
                    NewReportActivity::class.java
                ).apply {
                    flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                    // The matched form is assigned on the stored template object itself, and it
                    // becomes null when no form's remoteId equals formRemoteId.
                    templateItems[position].apply {
                        form =
                            latestForms.find { it.remoteId == templateItems[position].formRemoteId }
                    }.also { template ->
                        putExtra(
                            "extra_report_template_value", Gson().toJson(template)
                        )
                    }
                }
                context.startActivity(intent)
            }
        }
    }

    override fun getItemCount(): Int {
        return templateItems.size
    }

    fun setItems(newItems: List<ReportTemplate>) {
        templateItems = newItems
        // Rebinds every row, since no per-item changes are computed.
        notifyDataSetChanged()
    }

    fun setCache(newItems: List<ReportTemplate>) {
        cacheTemplateItems = newItems
    }

    fun setFormList(forms: List<Form>) {
        this.latestForms = forms
    }

    fun filter(query: String?) {
        // An empty query restores the whole cache. A null query becomes an empty search text,
        // which every name contains, so it also keeps everything.
        filteredList = if (query == "") {
            cacheTemplateItems
        } else {
            val newSimpleText = query?.let { simplify(it) } ?: ""
            // Templates without a name are always kept. Other names must contain the query after
            // both go through simplify, so "  Sales " is first reduced to "sales".
            cacheTemplateItems.filter { reportTemplate ->
                reportTemplate.name == null ||
                    simplify(reportTemplate.name!!).contains(newSimpleText)
            }
        }
        setItems(filteredList)
    }

    private fun simplify(text: String): String {
        // Lowercasing uses Locale.ROOT so the result does not depend on the device language.
        return StringUtils.getNormalizedString(text.toLowerCase(Locale.ROOT).trim())
    }

    inner class ReportTemplateViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        private val reportName: TextView? =
            itemView.findViewById(R.id.text_view_report_template_name)
        private val time: TextView? = itemView.findViewById(R.id.text_view_report_template_time)

        fun bind(reportTemplate: ReportTemplate) {
            val simpleDateFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
            // A template without a creation timestamp is shown with the current time, formatted as
            // the DateUtils date followed by " - HH:mm".
            val now = reportTemplate.creationTimestamp ?: System.currentTimeMillis()
            val text = "${DateUtils.getFormattedDate(
                context,
                now
            )} - ${simpleDateFormat.format(now)}"

            // The views are nullable, so a layout without these ids leaves the row blank instead
            // of crashing.
            reportName?.text = reportTemplate.name
            time?.text = text
        }
    }
}
