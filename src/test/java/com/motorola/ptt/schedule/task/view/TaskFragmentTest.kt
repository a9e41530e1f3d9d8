/*
 * Checks the task tab for today. Its first row shows the seeded task with status and location. The
 * forms card counts the day's surveys and opens the form list for today, and the create button
 * opens task creation starting today. Dates are checked with DateUtils.isCurrentDay rather than
 * against a fixed time, so the test holds on any day.
 */
package com.motorola.ptt.schedule.task.view

import android.view.View
import android.widget.TextView
import com.motorola.ptt.R
import com.motorola.ptt.schedule.SchedulePortal
import com.motorola.ptt.repository.SignedInRest.awaitUntil
import com.motorola.ptt.schedule.row
import com.motorola.ptt.repository.SignedInRest.tap
import com.motorola.ptt.schedule.task.management.view.TaskCreationActivity
import com.motorola.ptt.util.DateUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TaskFragmentTest {

    private val app = RuntimeEnvironment.getApplication()

    @After
    fun signOut() = SchedulePortal.stop()

    /** Today Alice has the shelf check (09:00, so late by now) and the two forms of the seed. */
    @Test
    fun theDaysTasksShowWithTheFormsCardAndTheCreateButton() {
        SchedulePortal.start()
        val screens = TaskScreens()
        // TaskScreens has already waited for a non-empty list, so row 0 exists.
        val task = screens.tasks.row(0)
        assertEquals("Shelf check", task.findViewById<TextView>(R.id.text_view_task_title)!!.text)
        assertEquals(app.getString(R.string.task_late_status), task.findViewById<TextView>(R.id.text_view_task_status)!!.text)
        assertEquals("Rua Augusta, 100 - Sao Paulo", task.findViewById<TextView>(R.id.text_view_task_location)!!.text)

        val card = screens.tab.requireView().findViewById<View>(R.id.day_survey)!!
        // The forms card shows up asynchronously, so it is awaited before being read.
        awaitUntil { card.visibility == View.VISIBLE }
        // Only the start of the text is compared; what follows the mandatory count is not checked.
        assertTrue(card.findViewById<TextView>(R.id.text_view_survey_amount)!!.text.startsWith("2 surveys available (1 mandatory"))
        tap(card)
        val forms = screens.nextScreen()
        // The form list class is compared by its name as a string.
        assertEquals("com.motorola.ptt.schedule.trade.form.view.FormListActivity", forms.component?.className)
        // A missing extra falls back to 0, which is not today, so the check fails.
        assertTrue(DateUtils.isCurrentDay(forms.getLongExtra("extra_schedule_date", 0)))

        tap(screens.tab.requireView().findViewById<View>(R.id.fab_create_task)!!)
        val creation = screens.nextScreen()
        assertEquals(TaskCreationActivity::class.java.name, creation.component?.className)
        assertTrue(DateUtils.isCurrentDay(creation.getLongExtra("extra_task_start_date", 0)))
    }
}
