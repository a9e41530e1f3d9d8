/*
 * Renders a survey list header that shows the current question's theme name. The layout is
 * inflated into the view itself at construction, and the background's original height is captured
 * right after so bind can restore it. bind collapses the header when the question has no theme and
 * expands it again otherwise, so a view reused for either kind of question ends up in the right
 * state.
 */
package com.motorola.ptt.schedule.trade.form.view

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.motorola.ptt.R
import com.motorola.ptt.schedule.trade.form.model.FormQuestion
import com.motorola.ptt.schedule.trade.survey.viewmodel.SurveyViewModel

class HeaderItemView(
    context: Context,
    surveyViewModel: SurveyViewModel
) : SurveyItemView(context, surveyViewModel) {

    companion object {
        const val TAG = "HeaderItemView"
        const val UP_ROTATION = 270f
        const val DOWN_ROTATION = 90f
    }

    /**
     * This init must stay above backgroundHeight, because property initializers and init blocks
     * run in declaration order and that lookup needs the layout already inflated.
     */
    init {
        val view =
            LayoutInflater.from(context).inflate(
                R.layout.item_question_header,
                this
            )
        view.layoutParams = RecyclerView.LayoutParams(
            RecyclerView.LayoutParams.MATCH_PARENT,
            RecyclerView.LayoutParams.WRAP_CONTENT
        )
    }

    private val backgroundHeight: Int? =
        findViewById<View>(R.id.item_background)?.layoutParams?.height

    override fun bind(questions: List<FormQuestion>, position: Int) {
        super.bind(questions, position)
        findViewById<TextView>(R.id.text_view_theme)?.apply {
            text = currentQuestion?.theme?.name
        }

        val show = if (currentQuestion?.theme?.id == null) {
            // Without a theme the header is collapsed to a minimal height
            val viewById = findViewById<View>(R.id.item_background)
            viewById?.layoutParams?.height = 1
            View.GONE
        } else {
            // Restores the height captured at construction, undoing an earlier collapse to a
            // height of 1.
            backgroundHeight?.let { height ->
                findViewById<View>(R.id.item_background)?.layoutParams?.height = height
            }
            View.VISIBLE
        }

        // The chevron is hidden for every header, whether or not it has a theme.
        findViewById<ImageView>(R.id.image_view_chevron)?.apply {
            visibility = View.GONE
        }

        findViewById<TextView>(R.id.text_view_theme)?.apply {
            visibility = show
        }
    }
}
