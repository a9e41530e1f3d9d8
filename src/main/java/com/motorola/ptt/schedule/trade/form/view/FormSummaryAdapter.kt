/*
 * Lists forms as RecyclerView rows and opens FormActivity for the tapped one. Each bind fills the
 * row from a Form through setViewItem and attaches a click listener that sends the form and the
 * optional task as JSON intent extras. The forms list is both the data source and the target of
 * setItems, which refills it in place and redraws every row.
 */
package com.motorola.ptt.schedule.trade.form.view

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.schedule.task.model.Task
import com.motorola.ptt.schedule.trade.form.model.Form
import com.motorola.ptt.util.setSafeOnClickListener

/**
 * setItems mutates forms, so the list object the caller passed in changes with it, and the same
 * task is sent with every form opened.
 */
class FormSummaryAdapter(
    private val context: Context,
    var forms: MutableList<Form>,
    var task: Task? = null
) : RecyclerView.Adapter<FormSummaryAdapter.ViewHolder>() {

    companion object {
        const val TAG = "FormSummaryAdapter"
        private val gson = Gson()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(context).inflate(R.layout.item_form, parent, false)
        )
    }

    override fun getItemCount() = forms.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        setViewItem(holder, forms[position])
        // The form is serialized when the row is tapped, reading forms at the bound position then;
        // a null task is written as the JSON text null.
        holder.itemView.setSafeOnClickListener {
            context.startActivity(
                Intent(context, FormActivity::class.java).apply {
                    putExtra("extra_form_value", gson.toJson(forms[position]))
                    putExtra("extra_task_value", gson.toJson(task))
                }
            )
        }
    }

    private fun setViewItem(holder: ViewHolder, form: Form) {
        holder.title.text = form.title

        // isMandatory is nullable, so null counts as not mandatory.
        holder.mandatoryGroup.visibility = if (form.isMandatory == true) View.VISIBLE else View.GONE

        // The goal section needs both the form's flag and the app-wide goal feature switch.
        holder.goalGroup.visibility = if (form.hasGoal && MainApp.isGoalFeatureOn()) View.VISIBLE else View.GONE

        // The answered label shows only for a sent single-answer form, which also greys the icon;
        // a sent form allowing multiple answers keeps the task_new colour and hides the label.
        holder.answered.visibility = if (form.allowsMultipleAnswers || form.isSent != true) {
            holder.icon.setBackgroundColor(ContextCompat.getColor(context, R.color.task_new))
            View.GONE
        } else {
            holder.icon.setBackgroundColor(ContextCompat.getColor(context, R.color.GREY))
            View.VISIBLE
        }
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var title: TextView = itemView.findViewById(com.motorola.mototalk.R.id.text_view_title)
        var icon: ImageView = itemView.findViewById(R.id.image_view_form_icon)
        var mandatory: TextView = itemView.findViewById(R.id.text_view_mandatory)
        var answered: TextView = itemView.findViewById(R.id.text_view_answered)
        var mandatoryGroup: Group = itemView.findViewById(R.id.group_form_mandatory)
        var goalGroup: Group = itemView.findViewById(R.id.group_form_goal)
    }

    /**
     * Replaces the contents without diffing, so every row is rebound.
     */
    fun setItems(newFormList: List<Form>) {
        forms.apply {
            clear()
            addAll(newFormList)
        }
        notifyDataSetChanged()
    }
}
