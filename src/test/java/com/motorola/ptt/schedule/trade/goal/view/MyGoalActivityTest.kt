/*
 * Drives the goal screens under Robolectric against the schedule test portal. The first test
 * follows the main screen's goal menu to the month's goal list and then to a goal's details. The
 * second builds the details screen directly from a goal serialized with Gson, with no list in
 * between. Each test starts the portal itself, and the shared @After stops it, so sign-in state
 * does not carry over between tests. Waits go through awaitUntil because the feature flag and the
 * list both fill in asynchronously.
 */
package com.motorola.ptt.schedule.trade.goal.view

import android.content.Intent
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.motorola.mototalk.R as MototalkR
import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.repository.SignedInRest.awaitUntil
import com.motorola.ptt.repository.SignedInRest.tap
import com.google.gson.Gson
import com.motorola.ptt.schedule.SchedulePortal
import com.motorola.ptt.schedule.row
import com.motorola.ptt.schedule.trade.goal.response.GoalResponse
import java.time.LocalDate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MyGoalActivityTest {

    /**
     * Runs after every test, including failed ones, so the next test starts signed out.
     */
    @After
    fun signOut() = SchedulePortal.stop()

    /** The seed gives Alice (55*100*1) this month's facings goal of 500 points. */
    @Test
    fun theScheduleMenuOpensTheMonthsGoalsAndAGoalsDetails() {
        SchedulePortal.start()
        val (main, _) = SchedulePortal.openSchedule()
        // The menu is rebuilt only once the goal feature reads on, so the rebuilt menu is made
        // with the feature enabled.
        awaitUntil { MainApp.isGoalFeatureOn() }
        main.get().invalidateOptionsMenu()
        // Idling the main looper lets the invalidated menu be recreated before the click looks for
        // the goal item.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        shadowOf(main.get()).clickMenuItem(R.id.menu_goal)
        // Under Robolectric the click only records the intent, so the same intent is used to build
        // the goals activity with whatever extras the main screen put in it.
        val intent = shadowOf(main.get()).nextStartedActivity
        assertEquals(MyGoalActivity::class.java.name, intent.component?.className)

        val goals = Robolectric.buildActivity(MyGoalActivity::class.java, intent).setup().get()
        val list = goals.findViewById<RecyclerView>(R.id.recycler_view_goals)!!
        // The list loads asynchronously; exactly one row is expected from the seeded goals.
        awaitUntil { list.adapter?.itemCount == 1 }
        val goal = list.row(0)
        assertEquals("Facings target", goal.findViewById<TextView>(MototalkR.id.text_view_title)!!.text)
        // Progress reads as current over target, here 0 points of 500.
        assertEquals("0/500", goal.findViewById<TextView>(MototalkR.id.text_view_progress)!!.text)
        tap(goal)
        assertEquals(GoalDetailsActivity::class.java.name, shadowOf(goals).nextStartedActivity.component?.className)
    }

    /** A goal that starts today has no past day to average over; its details still open. */
    @Test
    fun theDetailsOfAGoalStartingTodayOpen() {
        SchedulePortal.start()
        // The goal's start date is today and its end date is ten days later.
        val today = LocalDate.now()
        // The 12 and 500 are what the details screen shows below, as "12" and "/500".
        val goal = GoalResponse("Facings target", "Facings counted this month", 10, "Shelf survey", "Facings",
            12, 500, today.toString(), today.plusDays(10).toString())
        val intent = Intent(RuntimeEnvironment.getApplication(), GoalDetailsActivity::class.java)
            .putExtra("extra_goals_value", Gson().toJson(goal))

        val details = Robolectric.buildActivity(GoalDetailsActivity::class.java, intent).setup().get()

        assertEquals("12", details.findViewById<TextView>(R.id.text_view_current_progress)!!.text.toString())
        assertEquals("/500", details.findViewById<TextView>(R.id.text_view_objective_progress)!!.text.toString())
    }
}
