/*
 * Runs the monitoring list against the SchedulePortal server. An employee fetches his only task
 * for today through the REST API and posts a Working event on it. The supervisor's main screen
 * then swaps in the monitoring fragment. The test waits for the monitoring feature flag and for a
 * two-row list, then maps each row's employee name to its task name and status text. stop after
 * the test shuts the portal down.
 */
package com.motorola.ptt.monitoring.view

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonParser
import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.repository.SignedInRest
import com.motorola.ptt.repository.SignedInRest.awaitUntil
import com.motorola.ptt.schedule.SchedulePortal
import com.motorola.ptt.schedule.row
import com.motorola.ptt.ui.NavigationDrawerManager
import java.time.LocalDate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MonitoringFragmentTest {

    @After
    fun signOut() = SchedulePortal.stop()

    /** Alice (55*100*1) monitors Bruno and Carla; Bruno starts his late task on his own phone. */
    @Test
    fun aSupervisorSeesTheStatusOfTheTaskHerEmployeeStarted() {
        SchedulePortal.start()
        val today = LocalDate.now()
        val bruno = "55*100*2"
        // Today is used as both the start and end date; single throws unless exactly one task
        // comes back.
        val task = JsonParser.parseString(SignedInRest.callAs(bruno, "GET",
            "task/employee/$bruno?startDate=$today&endDate=$today", null)).asJsonArray.single().asJsonObject
        SignedInRest.callAs(bruno, "POST", "task/${task["id"].asLong}/event",
            """{"status":"Working","date":${System.currentTimeMillis()}}""")

        val main = SchedulePortal.openSchedule().first
        // The fragment is swapped in only once the monitoring feature flag is on.
        awaitUntil { MainApp.isMonitoringFeatureOn() }
        // What the drawer's Monitoring item does once the drawer closes.
        main.get().replaceListFragment(NavigationDrawerManager.DrawerAction.MONITORING.id)
        // A lambda, so the fragment and its list are looked up again on every call rather than
        // held from one moment.
        val employees = { main.get().supportFragmentManager.fragments.filterIsInstance<MonitoringFragment>()
            .single().requireView().findViewById<RecyclerView>(R.id.recycler_view_employees)!! }
        awaitUntil { employees().adapter?.itemCount == 2 }
        val rows = (0 until 2).map { employees().row(it) }
        // The rows are keyed by displayed name, so duplicate names would collapse; the keys
        // assertion below checks both names are there.
        val shown = rows.associate {
            it.findViewById<TextView>(R.id.text_view_employee_name)!!.text.toString() to
                (it.findViewById<TextView>(R.id.text_view_task_name)!!.text.toString() to
                    it.findViewById<TextView>(R.id.text_view_task_status)!!.text.toString())
        }
        // The status is compared with the resource string, so the check holds in any locale.
        assertEquals("Display setup" to main.get().getString(R.string.task_working_status), shown["Bruno Bravo"])
        assertEquals(setOf("Bruno Bravo", "Carla Charlie"), shown.keys)
    }
}
