/*
 * Steps through the day's actions on the workday screen: start, start break, end break. Each tap
 * opens WorkdayProgressActivity, whose text names the event sent. backToSchedule then waits until
 * the action button shows the next action. The plan set before each test starts at 12:00 with a
 * 60-minute tolerance, and the portal is stopped after.
 */
package com.motorola.ptt.schedule.workday.view

import android.view.View
import com.motorola.ptt.R
import com.motorola.ptt.schedule.SchedulePortal
import com.motorola.ptt.schedule.SchedulePortal.workdayPlan
import com.motorola.ptt.repository.SignedInRest.tap
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class WorkdayFragmentTest {

    /** Today's plan starts at 12:00 with an hour's tolerance: now (12:xx) is on time. */
    @Before
    fun signIn() = SchedulePortal.start { it.workdayPlan(start = "12:00:00", tolerance = 60) }

    @After
    fun signOut() = SchedulePortal.stop()

    @Test
    fun theDayStartsBreaksAndResumesThroughTheProgressScreen() {
        val app = RuntimeEnvironment.getApplication()
        val screens = WorkdayScreens()
        // Each triple holds the button label expected, the event name the progress screen shows,
        // and the label expected next. The next label of one step is the action of the following
        // step.
        for ((action, sent, next) in listOf(
            Triple(R.string.workday_action_start, R.string.workday_event_started_event_name, R.string.workday_action_start_break),
            Triple(R.string.workday_action_start_break, R.string.workday_event_started_break_event_name, R.string.workday_action_end_break),
            Triple(R.string.workday_action_end_break, R.string.workday_timeline_ended_break, R.string.workday_action_end)
        )) {
            assertEquals(app.getString(action), screens.action.text)
            tap(screens.action)
            val progress = screens.nextScreen()
            assertEquals(WorkdayProgressActivity::class.java.name, progress.component?.className)
            // Everything after the last space of the progress text is dropped before comparing.
            assertEquals(app.getString(sent), screens.progress(progress).substringBeforeLast(' '))
            // The schedule reads as updated only when the button is visible with the next action's
            // label.
            screens.backToSchedule { it.visibility == View.VISIBLE && it.text == app.getString(next) }
        }
    }
}
