/*
 * Drives the task details screen for the seeded "Shelf check" task in Robolectric.
 * SchedulePortal.start seeds the schedule, TaskScreens opens the details activity, and the test
 * reads its tabs, action buttons, status chip, description and place. A tap on the place must
 * start a map view intent, and a place stored without coordinates must not throw. A recreated
 * activity built from the same intent must show the task again. SchedulePortal.stop runs after
 * each test, so every test starts from a fresh seed.
 */
package com.motorola.ptt.schedule.task.view

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.motorola.ptt.R
import com.motorola.ptt.custom.SimpleChipView
import com.motorola.ptt.schedule.SchedulePortal
import com.motorola.ptt.schedule.task.model.Task
import com.motorola.ptt.schedule.workday.model.Location
import com.motorola.ptt.repository.SignedInRest.tap
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TaskDetailsActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    /**
     * Runs after every test, pass or fail, so the state that SchedulePortal.start set up does not
     * carry into the next test.
     */
    @After
    fun signOut() = SchedulePortal.stop()

    @Test
    fun aTaskShowsItsChecklistDetailsAndWayThere() {
        SchedulePortal.start()
        val details = TaskScreens().details("Shelf check")

        val tabs = details.findViewById<TabLayout>(R.id.tab_layout)!!
        // Both tab titles are compared in order, so a tab that is added, removed or moved fails
        // here.
        assertEquals(listOf("Activities", "Details"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        assertEquals(app.getString(R.string.task_action_start), details.findViewById<Button>(R.id.button_task_action)!!.text)
        // The report button stays hidden while the task has not started; TaskProgressActivityTest
        // taps it only once the task is working.
        assertEquals(View.GONE, details.findViewById<View>(R.id.button_task_report)!!.visibility)
        val chip = details.findViewById<SimpleChipView>(R.id.chip_status)!!
        assertEquals(app.getString(R.string.task_late_status), chip.findViewById<TextView>(R.id.textView_status)!!.text)
        assertEquals("Check the shelves of the central market",
            details.findViewById<TextView>(R.id.text_view_task_description)!!.text)
        assertEquals("Rua Augusta, 100 - Sao Paulo", details.findViewById<TextView>(R.id.text_view_location_description)!!.text)
        assertEquals(View.VISIBLE, details.findViewById<View>(R.id.text_view_location_mandatory)!!.visibility)

        tap(details.findViewById<View>(R.id.text_view_location_description)!!)
        // Robolectric opens nothing on the tap, so the intent is taken from the shadow's queue of
        // activities that the screen asked to start.
        val map = shadowOf(details).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, map.action)
        // The geo URI carries the same latitude and longitude twice, once as the point and once as
        // the query.
        assertEquals(Uri.parse("geo:-23.5535,-46.6520?q=-23.5535,-46.6520"), map.data)
        // A place saved without coordinates does not crash the screen.
        details.supportFragmentManager.fragments.filterIsInstance<TaskDetailsFragment>().single()
            .handleDirections(Task(location = Location("Market", "Rua Augusta, 100", "", "")))

        // Turned, the screen shows the task and its checklist again.
        val turned = Robolectric.buildActivity(TaskDetailsActivity::class.java, details.intent).setup().recreate().get()
        assertEquals("Check the shelves of the central market",
            turned.findViewById<TextView>(R.id.text_view_task_description)!!.text)
        // After recreation only a non-empty list is checked, not its items.
        assertTrue(turned.findViewById<RecyclerView>(R.id.recycler_view_task_activities)!!.adapter!!.itemCount > 0)
    }
}
