/*
 * Shows a vertical list of goals supplied by GoalViewModel. onCreate sets up the toolbar, the
 * adapter and an observer on myGoals. Both onResume and pull-to-refresh call getGoals. Each value
 * myGoals emits hides the loading group, stops the swipe spinner, switches between the empty and
 * non-empty groups and hands the list to the adapter.
 */
package com.motorola.ptt.schedule.trade.goal.view

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.Group
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.motorola.ptt.BaseActivity
import com.motorola.ptt.R
import com.motorola.ptt.analytics.AnalyticsWrapper
import com.motorola.ptt.schedule.trade.goal.viewmodel.GoalViewModel

class MyGoalActivity : BaseActivity() {

    private var goalAdapter: GoalAdapter? = null
    private var goalViewModel: GoalViewModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_goal)

        val toolBar: Toolbar = findViewById(R.id.tool_bar)
        setSupportActionBar(toolBar)

        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            title = getString(R.string.goals_label)
        }

        // ViewModelProvider ties the view model to this activity, so myGoals survives
        // configuration changes.
        goalViewModel = ViewModelProvider(this).get(GoalViewModel::class.java)

        val goalsRecyclerView: RecyclerView = findViewById(R.id.recycler_view_goals)
        goalsRecyclerView.apply {
            goalAdapter = GoalAdapter(this.context)
            adapter = goalAdapter
            layoutManager = LinearLayoutManager(this.context, RecyclerView.VERTICAL, false)
        }

        // This is the only place the loading views are reset, whether the reload came from
        // onResume or a swipe.
        goalViewModel?.myGoals?.observe(this) { goals ->
            findViewById<Group>(R.id.group_progress_loading).visibility = View.GONE
            findViewById<SwipeRefreshLayout>(R.id.activity_my_goal).isRefreshing = false
            // A null or empty list shows the empty group, but the adapter still receives the value
            // below.
            if (goals.isNullOrEmpty()) {
                findViewById<Group>(R.id.group_empty).visibility = View.VISIBLE
                findViewById<Group>(R.id.group_not_empty).visibility = View.GONE
            } else {
                findViewById<Group>(R.id.group_empty).visibility = View.GONE
                findViewById<Group>(R.id.group_not_empty).visibility = View.VISIBLE
            }

            goalAdapter?.setItems(goals)
        }

        // isRefreshing is cleared in the myGoals observer, not here.
        findViewById<SwipeRefreshLayout>(R.id.activity_my_goal).setOnRefreshListener {
            AnalyticsWrapper.logRefresh(AnalyticsWrapper.RefreshedScreen.GOAL)
            goalViewModel?.getGoals()
        }

    }

    /**
     * This also runs right after onCreate, so the first load comes from here.
     */
    override fun onResume() {
        goalViewModel?.getGoals()
        super.onResume()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    companion object {
        const val TAG = "MyGoalActivity"
    }

}
