/*
 * Lists surveys for a form screen. setItems replaces the whole list and redraws it, and each row
 * shows a status-colored icon, a time or date label and a sync warning. Tapping a row opens the
 * survey activity with that survey and the constructor's form passed as JSON.
 */
package com.motorola.ptt.schedule.trade.survey.view

import android.content.Intent
import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.motorola.mototalk.R as MototalkR
import com.motorola.ptt.R
import com.motorola.ptt.analytics.AnalyticsWrapper
import com.motorola.ptt.schedule.trade.form.model.Form
import com.motorola.ptt.schedule.trade.form.view.FormActivity
import com.motorola.ptt.schedule.trade.survey.model.Survey
import com.motorola.ptt.util.DateUtils
import com.motorola.ptt.util.setSafeOnClickListener

class SurveyAdapter(val activity: FormActivity, form: Form? = null) :
    RecyclerView.Adapter<SurveyAdapter.SurveyViewHolder>() {
    /**
     * Replaced wholesale by setItems, and empty until then, so no rows show.
     */
    private var surveys: List<Survey> = emptyList()
    /**
     * May be null, in which case the opened survey gets null serialized as its form.
     */
    private var currentForm: Form? = form

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SurveyViewHolder {
        val view =
            LayoutInflater.from(activity).inflate(R.layout.item_survey, parent, false)
        return SurveyViewHolder(view)
    }

    override fun getItemCount(): Int = surveys.size

    override fun onBindViewHolder(holder: SurveyViewHolder, position: Int) {
        // The listener is set again on every bind, so a recycled row opens the survey it now shows
        // rather than an earlier one.
        holder.bind(surveys[position])
        val survey = surveys[position]
        holder.itemView.setSafeOnClickListener {
            // Drafts (isWorking) and sent surveys are logged under different states before
            // opening.
            when (survey.isWorking) {
                true -> AnalyticsWrapper.logOpenSurvey(AnalyticsWrapper.SurveyState.DRAFT)
                false -> AnalyticsWrapper.logOpenSurvey(AnalyticsWrapper.SurveyState.SENT)
            }
            // The outcome comes back to the form activity under this request code.
            activity.startActivityForResult(
                Intent(it.context, SurveyActivity::class.java).also {
                    it.putExtra("extra_survey_answers_value", Gson().toJson(survey))
                    it.putExtra("extra_form_value", Gson().toJson(currentForm))
                },
                1011
            )
        }
    }

    fun setItems(surveyList: List<Survey>) {
        surveys = surveyList
        // Redraws every row, since no difference between the lists is computed.
        notifyDataSetChanged()
    }

    inner class SurveyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val image = itemView.findViewById<ImageView>(R.id.image_view_icon)
        private val title = itemView.findViewById<TextView>(MototalkR.id.text_view_title)
        private val sync = itemView.findViewById<Group>(R.id.group_sync_error)
        private val syncText: TextView = itemView.findViewById(R.id.text_view_sync)

        /**
         * Safe calls skip views missing from the layout, but syncText is non-null and is set on
         * each bind.
         */
        fun bind(survey: Survey) {
            image?.setColorFilter(
                ContextCompat.getColor(
                    activity,
                    if (survey.isWorking) R.color.task_working else R.color.task_done
                ),
                PorterDuff.Mode.SRC_IN
            )
            // With no timestamp the title is set to null and shows empty; otherwise a survey from
            // today shows its clock time and an older one its date.
            title?.text = survey.timestamp?.run {
                activity.getString(
                    if (survey.isWorking) R.string.survey_changed_time
                    else R.string.small_sent_answers_label,
                    android.text.format.DateUtils.formatDateTime(
                        activity,
                        this,
                        if (DateUtils.isCurrentDay(this)) android.text.format.DateUtils.FORMAT_SHOW_TIME
                        else android.text.format.DateUtils.FORMAT_SHOW_DATE
                    )
                )
            }
            // GONE rather than INVISIBLE, so rows that are not pending take no space for the
            // warning.
            sync?.visibility =
                if (survey.isPending) View.VISIBLE else View.GONE
            syncText.text = activity.getString(R.string.not_synced)
        }
    }
}
