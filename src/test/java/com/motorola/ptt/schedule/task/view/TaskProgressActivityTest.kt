/*
 * Walks the seeded "Shelf check" task through start, end, report and restart on its progress
 * screen. Each test changes one flag on the seed task in the block given to SchedulePortal.start,
 * opens the details with TaskScreens and taps the action button. It then hands the next started
 * intent to screens.progress, which yields the shown message and the progress activity. The
 * message is matched against a string resource by event. After the progress screen is closed,
 * backToSchedule checks the status that the schedule shows for the task.
 */
package com.motorola.ptt.schedule.task.view

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.EditText
import com.motorola.ptt.R
import com.motorola.ptt.schedule.SchedulePortal
import com.motorola.ptt.schedule.SchedulePortal.task
import com.motorola.ptt.repository.SignedInRest.awaitUntil
import com.motorola.ptt.repository.SignedInRest.tap
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * A task's steps through its progress screen. The seed's shelf check is at the central market,
 * -23.5535,-46.6520, with 100 m of tolerance.
 */
@RunWith(RobolectricTestRunner::class)
class TaskProgressActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    @After
    fun signOut() = SchedulePortal.stop()

    /**
     * Each test reads the one action button through this property; its label moves from start to
     * end to restart.
     */
    private val TaskDetailsActivity.action get() = findViewById<Button>(R.id.button_task_action)!!

    /**
     * Compares both texts only up to the first " at ", so whatever follows it in either text is
     * ignored. When neither text contains " at ", substringBefore returns the whole text and the
     * full strings are compared.
     */
    private fun String.event(name: Int) = substringBefore(" at ") == app.getString(name).substringBefore(" at ")

    @Test
    fun aTaskStartsWithASelfieAtItsPlaceAndEnds() {
        // Evidence is required in this run, so a camera is installed, and after the tap a photo is
        // taken on the details screen before the progress screen is read.
        SchedulePortal.start { it.task("Shelf check").addProperty("isEvidenceMandatory", true) }
        SchedulePortal.installCamera()
        val screens = TaskScreens()
        val details = screens.details("Shelf check")
        tap(details.action)
        SchedulePortal.takePhoto(details)

        val (started, progress) = screens.progress(shadowOf(details).nextStartedActivity) {
            // This fix is 0.0001 degrees off the task's place on each axis, about 11 m north-south
            // and 10 m east-west. That puts it about 15 m away, well inside the 100 m tolerance.
            SchedulePortal.deliverLocation(it, -23.5536, -46.6521)
        }
        assertTrue(started, started.event(R.string.task_started))
        // The start sets the geofence flag; the default of false makes a missing key fail.
        assertTrue(SchedulePortal.prefs.getBoolean("preference_location_geofence_enabled", false))
        screens.close(progress)
        screens.backToSchedule("Shelf check", R.string.task_working_status)

        val working = screens.details("Shelf check")
        assertEquals(app.getString(R.string.task_action_end), working.action.text)
        tap(working.action)
        val ended = screens.progress(shadowOf(working).nextStartedActivity).first
        assertTrue(ended, ended.event(R.string.task_ended))
        // The end clears the flag again; the default here is true, so only a stored false passes.
        assertFalse(SchedulePortal.prefs.getBoolean("preference_location_geofence_enabled", true))
    }

    @Test
    fun aStartFarFromAMandatoryPlaceIsReportedWithAPhoto() {
        // Only the start place is made mandatory here, not evidence, so no photo is taken before
        // the progress screen.
        SchedulePortal.start { it.task("Shelf check").addProperty("isStartLocationMandatory", true) }
        SchedulePortal.installCamera()
        val screens = TaskScreens()
        val details = screens.details("Shelf check")
        tap(details.action)
        val (outOfRange, progress) = screens.progress(shadowOf(details).nextStartedActivity) {
            // This fix lies 0.0079 degrees south and 0.0039 degrees west of the task's place:
            // about 878 m and, at this latitude, about 398 m. Together they give the roughly 964 m
            // in the message, far past the 100 m tolerance.
            SchedulePortal.deliverLocation(it, -23.5614, -46.6559)
        }
        // The distance is written with two decimals and the metre unit.
        assertEquals(app.getString(R.string.out_of_range_location, "964.20 m"), outOfRange)

        tap(progress.findViewById<View>(R.id.btn_report)!!)
        val request = shadowOf(progress).nextStartedActivityForResult
        val report = Robolectric.buildActivity(ReportTaskActivity::class.java, request.intent).setup().get()
        val send = report.findViewById<Button>(R.id.button_send)!!
        // The out-of-range report text is written after a background address lookup.
        awaitUntil { report.findViewById<EditText>(R.id.edit_text_report)!!.text.isNotBlank() }
        // This check runs after the report text is filled, so it shows that Send stays disabled
        // until a photo is attached.
        assertFalse(send.isEnabled)
        tap(report.findViewById<View>(R.id.button_attach_photo)!!)
        SchedulePortal.takePhoto(report)
        tap(send)
        // The report's result code is handed back to the progress screen by hand, because
        // Robolectric does not pass results between activities; the progress screen then finishes.
        shadowOf(progress).receiveResult(request.intent, shadowOf(report).resultCode, null)
        assertTrue(progress.isFinishing)
        // The reported state shows on a new progress screen that the report activity starts.
        val reported = screens.progress(shadowOf(report).nextStartedActivity).first
        assertTrue(reported, reported.event(R.string.task_reported))
    }

    @Test
    fun aTaskEndedWithAReportIsPendingUntilRestarted() {
        // With location events off, no camera or location fix is needed, and the start goes
        // straight to the progress screen.
        SchedulePortal.start { it.task("Shelf check").addProperty("isLocationEventEnabled", false) }
        val screens = TaskScreens()
        var details = screens.details("Shelf check")
        tap(details.action)
        // The progress activity is closed unread, since only the working status it leads to
        // matters here.
        screens.close(screens.progress(shadowOf(details).nextStartedActivity).second)
        screens.backToSchedule("Shelf check", R.string.task_working_status)

        details = screens.details("Shelf check")
        // The report button, hidden before the start, is usable once the task is working.
        tap(details.findViewById<View>(R.id.button_task_report)!!)
        val report = Robolectric.buildActivity(EndTaskReportActivity::class.java, shadowOf(details).nextStartedActivity)
            .setup().get()
        report.findViewById<EditText>(R.id.edit_text_description)!!.setText("The shelf is being rebuilt")
        tap(report.findViewById<View>(R.id.btn_send)!!)
        val (pending, progress) = screens.progress(shadowOf(report).nextStartedActivity)
        // Besides the pending event, the message must end with "(0/3)".
        assertTrue(pending, pending.event(R.string.task_pending) && pending.endsWith("(0/3)"))
        screens.close(progress)
        screens.backToSchedule("Shelf check", R.string.task_pending_status)

        details = screens.details("Shelf check")
        // A pending task offers restart on the action button in place of end.
        assertEquals(app.getString(R.string.task_action_restart), details.action.text)
        tap(details.action)
        val restarted = screens.progress(shadowOf(details).nextStartedActivity).first
        assertTrue(restarted, restarted.event(R.string.task_restarted))
    }
}
