/*
 * Lists goals in a RecyclerView. setItems replaces the whole list, and each row shows the title,
 * the days left and the points progress. Tapping a row turns that goal into JSON and opens
 * GoalDetailsActivity, which parses it back.
 */
package com.motorola.ptt.schedule.trade.goal.view

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.motorola.ptt.R
import com.motorola.ptt.schedule.trade.goal.response.GoalResponse
import com.motorola.ptt.util.DateUtils
import com.motorola.ptt.util.setSafeOnClickListener
import java.util.Calendar

class GoalAdapter(val context: Context) :
        RecyclerView.Adapter<GoalAdapter.GoalViewHolder>() {

    /**
     * Starts empty, so no rows appear until setItems is called.
     */
    private var goals: List<GoalResponse> = emptyList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GoalViewHolder {
        return GoalViewHolder(LayoutInflater.from(context).inflate(R.layout.item_goal, parent, false))
    }

    override fun getItemCount() = goals.size

    override fun onBindViewHolder(holder: GoalViewHolder, position: Int) {
        holder.bind(goals[position])

        holder.itemView.setSafeOnClickListener {
            val intent = Intent(context, GoalDetailsActivity::class.java )
            // The extra key must match the one GoalDetailsActivity reads, or the details screen
            // gets no goal.
            intent.putExtra("extra_goals_value", Gson().toJson(goals[position]))
            context.startActivity(intent)
        }
    }

    fun setItems(newGoals: List<GoalResponse>){
        goals = newGoals
        // No diff is computed, so every visible row is rebound.
        notifyDataSetChanged()
    }

    inner class GoalViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        /**
         * Views are looked up once per holder, using IDs from the com.motorola.mototalk R class;
         * the null-safe calls in bind skip any view the inflated layout lacks.
         */
        private val title = itemView.findViewById<TextView>(com.motorola.mototalk.R.id.text_view_title)
        private val deadline = itemView.findViewById<TextView>(com.motorola.mototalk.R.id.text_view_time)
        private val progressText = itemView.findViewById<TextView>(com.motorola.mototalk.R.id.text_view_progress)
        private val progressBar = itemView.findViewById<ProgressBar>(com.motorola.mototalk.R.id.progress_bar)

        fun bind(goal: GoalResponse) {
            title?.text = goal.title

            val endDate = DateUtils.buildDate(goal.endDate, null)
            val actualDate = Calendar.getInstance()
            // Any day count of zero or less shows the end-today text; a positive count selects the
            // plural days-left text, e.g. 5 gives the five-days form.
            val totalDays = DateUtils.differenceInDays(actualDate.time, endDate).toInt()
            deadline?.text = if (totalDays > 0) context.resources.getQuantityString(R.plurals.goals_days_left, totalDays, totalDays) else context.getString(R.string.goal_end_today)

            progressText?.text = context.getString(R.string.form_progress, goal.currentPoints, goal.targetPoints)

            // max is set before progress because ProgressBar clamps progress to the current max,
            // which may still be the previous goal's target.
            progressBar?.max = goal.targetPoints
            progressBar?.progress = goal.currentPoints
        }

    }
}
