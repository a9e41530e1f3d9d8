/*
 * Drives the workday report screens under Robolectric from the user's side. Each test calls
 * SchedulePortal.start with a workday plan before building a WorkdayScreens, whose construction
 * opens the schedule and waits for the workday tab's action button. A report screen is reached
 * either through the report sheet or by tapping the action button. The test fills it in and sends
 * it, then reads the line the progress screen shows before going back to the schedule. The helpers
 * pickTime and send act on whichever activity they are called on. Both rely on the main looper
 * being idled and on the shadow's queue of started activities.
 */
package com.motorola.ptt.schedule.workday.view

import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import com.motorola.ptt.BaseActivity
import com.motorola.ptt.R
import com.motorola.ptt.database.AppDatabase
import com.motorola.ptt.schedule.SchedulePortal
import com.motorola.ptt.schedule.SchedulePortal.workdayPlan
import com.motorola.ptt.repository.SignedInRest.awaitUntil
import com.motorola.ptt.repository.SignedInRest.onWorker
import com.motorola.ptt.repository.SignedInRest.tap
import com.motorola.ptt.schedule.workday.model.WorkdayEventCategory
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * The workday's report screens, opened from the workday tab's report sheet or its start button.
 */
@RunWith(RobolectricTestRunner::class)
class WorkdayReportScreensTest {

    private val app = RuntimeEnvironment.getApplication()

    /**
     * Stopping the portal after every test, whether it passed or failed, keeps one test's plan
     * from carrying over into the next.
     */
    @After
    fun signOut() = SchedulePortal.stop()

    /**
     * Checking the intent's target class first makes a tap that opened the wrong screen fail here,
     * instead of building an activity from an unrelated intent; setup then takes the activity
     * through create, start and resume.
     */
    private fun <T : BaseActivity> open(screen: Class<T>, intent: Intent): T {
        assertEquals(screen.name, intent.component?.className)
        return Robolectric.buildActivity(screen, intent).setup().get()
    }

    /** Picks a time of today in the screen's time picker. */
    private fun BaseActivity.pickTime(hour: Int) {
        // The picker is opened by tapping the estimated time value, and the latest dialog is cast
        // to a TimePickerDialog, so no other dialog may appear between the tap and the cast or the
        // cast throws.
        tap(findViewById<View>(R.id.text_view_estimated_time_value)!!)
        val picker = ShadowDialog.getLatestDialog() as TimePickerDialog
        picker.updateTime(hour, 0)
        // Only the hour is chosen and the minutes are always zero; idling the main looper
        // afterwards runs what the positive button queued, so the screen holds the new time before
        // the caller goes on.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Sends the screen's report; returns what the progress screen it opens says. */
    private fun WorkdayScreens.send(screen: BaseActivity): String {
        val send = screen.findViewById<Button>(R.id.button_send)!!
        // Tapping a disabled button would do nothing and the test would fail later with a less
        // clear message, so the enabled state is asserted first.
        assertTrue("the send button is enabled", send.isEnabled)
        tap(send)
        assertTrue(screen.isFinishing)
        // substringBeforeLast drops the last space-separated word of the progress line, for
        // example a line "Skipped day 12:00" becomes "Skipped day", so tests compare only the
        // event name and not the time; a line with no space is returned whole.
        return progress(shadowOf(screen).nextStartedActivity).substringBeforeLast(' ')
    }

    @Test
    fun aDayIsSkippedWithARequiredNoteAndAPhoto() {
        SchedulePortal.start { it.workdayPlan(start = "12:00:00", tolerance = 60) }
        // The camera is installed before the screen opens so that the attach button has a camera
        // to hand the photo request to.
        SchedulePortal.installCamera()
        val screens = WorkdayScreens()
        val skip = open(SkipWorkdayActivity::class.java, screens.report(R.string.workday_skip_activity_title))

        // With neither note nor photo the send button is disabled; send() later asserts it is
        // enabled once both are present.
        assertFalse(skip.findViewById<Button>(R.id.button_send)!!.isEnabled)
        skip.findViewById<EditText>(R.id.edit_text_report)!!.setText("At the doctor")
        tap(skip.findViewById<View>(R.id.button_attach_photo)!!)
        SchedulePortal.takePhoto(skip)
        assertTrue(skip.findViewById<ImageView>(R.id.image_view_evidence)!!.drawable != null)
        assertEquals(app.getString(R.string.workday_event_skip_event_name), screens.send(skip))

        // The pending queue is read after progress() has returned, so an empty result shows the
        // skip was delivered rather than left waiting; onWorker runs the query off the main thread
        // and returns its list.
        val skipped = onWorker { AppDatabase.getInstance(app).workdayEventDao().selectPendingWorkdayEvents() }
        assertTrue(skipped.isEmpty())
        // After a skipped day the schedule hides the action button altogether, so the wait is for
        // GONE rather than for a label.
        screens.backToSchedule { it.visibility == View.GONE }
        val event = onWorker { AppDatabase.getInstance(app).workdayEventDao().selectByWorkday(1) }
            .single { it.category == WorkdayEventCategory.Skip.ordinal }
        assertEquals("At the doctor", event.notes)
        // A non-zero file length shows the photo was actually written to the stored path and not
        // just referenced.
        assertTrue(File(event.evidencePath!!).length() > 0)
    }

    @Test
    fun aDelayedStartIsATimeAfterThePlannedStart() {
        SchedulePortal.start { it.workdayPlan(start = "12:00:00", tolerance = 60) }
        val screens = WorkdayScreens()
        val delay = open(WorkdayDelayActivity::class.java, screens.report(R.string.workday_delay_title))

        // The plan starts at 12:00, so 11:00 lies before it; the send is refused with a toast and
        // no progress screen is started, as the two asserts check.
        delay.pickTime(11)
        tap(delay.findViewById<Button>(R.id.button_send)!!)
        assertEquals(app.getString(R.string.workday_delay_offset_too_early_error), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(delay).nextStartedActivity)
        // 14:00 lies after the planned start, so this second pick is accepted and the screen
        // sends.
        delay.pickTime(14)
        assertEquals(app.getString(R.string.workday_delay_title), screens.send(delay))
        // A delay report does not start the day, so the action button still offers to start.
        screens.backToSchedule { it.text == app.getString(R.string.workday_action_start) }
    }

    @Test
    fun aStartedDayEndsEarlierAtAChosenTime() {
        SchedulePortal.start { it.workdayPlan(start = "12:00:00", tolerance = 60) }
        val screens = WorkdayScreens()
        // With this plan, tapping the action opens the progress screen directly, and the button
        // then offers a break, which shows that the day has started; an early end is only reported
        // for a started day.
        tap(screens.action)
        screens.progress(screens.nextScreen())
        screens.backToSchedule { it.text == app.getString(R.string.workday_action_start_break) }
        val endEarlier = open(WorkdayEndEarlierActivity::class.java, screens.report(R.string.workday_end_earlier_title))

        endEarlier.pickTime(16)
        endEarlier.findViewById<EditText>(R.id.edit_text_report)!!.setText("Leaving at four")
        assertEquals(app.getString(R.string.workday_end_earlier_title), screens.send(endEarlier))
    }

    @Test
    fun aLateStartIsJustifiedBeforeItIsSent() {
        // With an 08:00 start and a tolerance of 10, unlike the plan above, the start tap opens
        // the justification screen instead of progress; open() asserts that class.
        SchedulePortal.start { it.workdayPlan(start = "08:00:00", tolerance = 10) }
        val screens = WorkdayScreens()
        tap(screens.action)
        val justify = open(OutOfToleranceWorkdayActivity::class.java, screens.nextScreen())
        // The default of -1 makes a missing extra fail the comparison instead of matching by
        // chance.
        assertEquals(WorkdayEventCategory.StartOutOfTolerance.ordinal,
            justify.intent.getIntExtra("extra_workday_event", -1))

        // The note is required here, so send stays disabled until text is entered.
        assertFalse(justify.findViewById<Button>(R.id.button_send)!!.isEnabled)
        justify.findViewById<EditText>(R.id.edit_text_report)!!.setText("Traffic")
        // The progress line names the started event, so a justified late start is still recorded
        // as a start.
        assertEquals(app.getString(R.string.workday_event_started_event_name), screens.send(justify))
        screens.backToSchedule { it.text == app.getString(R.string.workday_action_start_break) }
    }
}
