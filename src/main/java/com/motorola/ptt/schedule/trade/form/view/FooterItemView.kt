/*
 * Renders the footer row of a survey question list by inflating the footer layout into the view
 * itself. Each bind hides the progress text and shows the divider only when the current question
 * carries a theme.
 */
package com.motorola.ptt.schedule.trade.form.view

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.motorola.ptt.R
import com.motorola.ptt.schedule.trade.form.model.FormQuestion
import com.motorola.ptt.schedule.trade.survey.viewmodel.SurveyViewModel

class FooterItemView(context: Context, surveyViewModel: SurveyViewModel) : SurveyItemView(context, surveyViewModel) {

    init {
        // Because a root is passed, inflate attaches the layout to this view and returns this
        // view, so the params below are set on the row itself.
        val view = LayoutInflater.from(context).inflate(R.layout.item_question_footer, this)
        // RecyclerView needs its own LayoutParams type on item views: full width, height wrapped
        // to the footer content.
        view.layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT)
    }

    override fun bind(questions: List<FormQuestion>, position: Int) {
        super.bind(questions, position)
        // This is read after super.bind, so it reflects the state that call leaves behind; a null
        // currentQuestion and a null theme both give GONE.
        findViewById<View>(R.id.view_divider).visibility = if (currentQuestion?.theme == null) View.GONE else View.VISIBLE

        findViewById<TextView>(R.id.text_view_progress)?.apply {
            visibility = View.GONE
        }
    }

    companion object {
        const val TAG = "FooterItemView"
    }
}
