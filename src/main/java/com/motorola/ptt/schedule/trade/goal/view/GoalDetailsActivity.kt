/*
 * Shows one goal in full, decoded from the JSON that GoalAdapter puts in the intent. From the
 * start date, the deadline and the current points it derives the days remaining, the average
 * reached per day so far, the points per day still needed and a projected total. It then fills the
 * detail texts and the progress bar. The toolbar's up arrow goes back like the Back key.
 */
package com.motorola.ptt.schedule.trade.goal.view

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.google.gson.Gson
import com.motorola.ptt.BaseActivity
import com.motorola.ptt.R
import com.motorola.ptt.schedule.trade.goal.response.GoalResponse
import com.motorola.ptt.util.DateUtils
import java.util.Calendar

class GoalDetailsActivity : BaseActivity() {

    companion object {
        private const val TAG = "GoalDetailsActivity"
        /**
         * Also selects the plural form of the information text, since formatedAvg is passed as the
         * quantity.
         */
        private const val MIN_AVG = 1
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_goal_details)

        val toolbar = findViewById<View>(R.id.tool_bar) as Toolbar
        setSupportActionBar(toolbar)
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.title = getString(R.string.goal_details)
        }

        // Uses the same extra key GoalAdapter writes; the goal is null only when the intent
        // carries no extras at all.
        val goal: GoalResponse? = intent?.extras?.let { extras ->
            Gson().fromJson(extras.getString("extra_goals_value"), GoalResponse::class.java) as GoalResponse
        }

        if (goal != null) {

            val startDate = DateUtils.buildDate(goal.startDate, null)
            val endDate = DateUtils.buildDate(goal.endDate, null)

            val actualDate = Calendar.getInstance().time
            // remainingDays runs from now to the deadline, and daysToStart from the start date to
            // now.
            val remainingDays = DateUtils.differenceInDays(actualDate, endDate).toInt()
            val daysToStart = DateUtils.differenceInDays(startDate, actualDate).toInt()

            // Integer division truncates: 25 points over 10 days since the start gives 2. On the
            // start day (0 days) the whole current total counts as the average.
            val avg = if (daysToStart != 0) goal.currentPoints / daysToStart else goal.currentPoints
            // A daily average of zero is shown as the minimum average
            val formatedAvg = avg.takeIf { it != 0 } ?: MIN_AVG

            // Points per day still needed, rounded up: target 100, current 25 and 10 days left
            // give ceil(7.5) = 8. With no days left it is the whole shortfall, which is zero or
            // negative once the target is reached.
            val goalAverageDaily = if (remainingDays > 0) {
                val remaining = goal.targetPoints - goal.currentPoints
                Math.ceil((remaining.toDouble() / remainingDays.toDouble())).toInt()
            } else {
                (goal.targetPoints - goal.currentPoints)
            }

            // Projected total if the current average continues: average 2, 10 days left and 25
            // points give 2*10+25 = 45. With no days left, one more day's average is added to the
            // current points.
            val currentAvarage = if (remainingDays > 0) (formatedAvg * remainingDays + goal.currentPoints) else (goal.currentPoints + formatedAvg)

            val title = findViewById<TextView>(R.id.text_view_title_value)
            title.text = goal.title

            val description = goal.description
            val descriptionView = findViewById<TextView>(R.id.text_view_description_value)
            descriptionView.text = description

            val surveyRelated = findViewById<TextView>(R.id.text_view_survey_related_value)
            surveyRelated.text = goal.formName

            val questionRelated = findViewById<TextView>(R.id.text_view_question_related_value)
            questionRelated.text = goal.questionTitle

            val highlightedTitle = findViewById<TextView>(R.id.text_view_highlighted_title)
            highlightedTitle.text = goal.title

            val deadline = findViewById<TextView>(R.id.text_view_deadline)
            deadline.text = if (remainingDays > 0) resources.getQuantityString(R.plurals.goals_days_left, remainingDays, remainingDays) else getString(R.string.goal_end_today)

            val information = findViewById<TextView>(R.id.text_view_goal_information)
            // A positive goalAverageDaily means points are still missing, so the text shows the
            // average, the daily rate needed and the projection. Otherwise the goal-reached text
            // shows only the average and the projection.
            information.text = if (goalAverageDaily > 0) resources.getQuantityString(R.plurals.goals_information_details, formatedAvg, formatedAvg, goalAverageDaily, currentAvarage) else resources.getQuantityString(R.plurals.goal_reached_information_details, formatedAvg, formatedAvg, currentAvarage)

            val currentProgress = findViewById<TextView>(R.id.text_view_current_progress)
            currentProgress.text = goal.currentPoints.toString()

            val objectiveProgress = findViewById<TextView>(R.id.text_view_objective_progress)
            // Shown beside the current points, so 25 and 100 read as 25/100.
            objectiveProgress.text = "/${goal.targetPoints}"

            val progressBar = findViewById<View>(R.id.progress_bar_goal) as ProgressBar
            // Set max before progress, because progress is clamped to the max in effect at that
            // moment.
            progressBar.max = goal.targetPoints
            progressBar.progress = goal.currentPoints
        }
    }

    /**
     * The up arrow in the toolbar behaves like Back; all other items go to the base class.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean =
            when (item.itemId) {
                android.R.id.home -> {
                    onBackPressed()
                    true
                }
                else -> {
                    super.onOptionsItemSelected(item)
                }
            }

}
