/*
 * Walks through a task's checklist on the details screen. The shelf check task is started through
 * TaskScreens, and each row is then completed its own way: a plain tap, a text sent from the
 * report bottom sheet, or a photo from the installed camera. The ticks are checked again after
 * going back to the schedule. A second test builds PhotoPreviewActivity alone and confirms that
 * asking for a new photo starts no activity when no camera has been installed. The portal is
 * stopped after each test.
 */
package com.motorola.ptt.schedule.task.view

import android.Manifest
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.motorola.ptt.R
import com.motorola.ptt.schedule.SchedulePortal
import com.motorola.ptt.schedule.SchedulePortal.task
import com.motorola.ptt.repository.SignedInRest.awaitUntil
import com.motorola.ptt.schedule.row
import com.motorola.ptt.repository.SignedInRest.tap
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class TaskActivitiesFragmentTest {

    @After
    fun signOut() = SchedulePortal.stop()

    /**
     * Fetches every row of the activities list and returns the one whose description equals the
     * given text; single throws if no row or more than one row matches.
     */
    private fun TaskDetailsActivity.activity(description: String): View {
        val list = findViewById<RecyclerView>(R.id.recycler_view_task_activities)!!
        return (0 until list.adapter!!.itemCount).map { list.row(it) }.single {
            it.findViewById<TextView>(com.motorola.mototalk.R.id.text_view_description)!!.text == description
        }
    }

    /**
     * A row counts as ticked when its checked image is VISIBLE.
     */
    private fun TaskDetailsActivity.isChecked(description: String) =
        activity(description).findViewById<View>(R.id.image_view_checked)!!.visibility == View.VISIBLE

    /** The shelf check's checklist: a text, a photo and a plain tick. */
    @Test
    fun aStartedTasksChecklistTakesATickATextAndAPhoto() {
        // Location events are turned off in this task's data before the portal starts.
        SchedulePortal.start { it.task("Shelf check").addProperty("isLocationEventEnabled", false) }
        SchedulePortal.installCamera()
        val screens = TaskScreens()
        val new = screens.details("Shelf check")
        tap(new.findViewById<Button>(R.id.button_task_action)!!)
        // Tapping the action starts the progress screen. Closing it and going back to the schedule
        // should show the task as working.
        screens.close(screens.progress(shadowOf(new).nextStartedActivity).second)
        screens.backToSchedule("Shelf check", R.string.task_working_status)
        // The details screen is opened again so the checklist reflects the working task.
        val details = screens.details("Shelf check")

        tap(details.activity("Check the prices"))
        // The tick appears asynchronously, so the test waits for it.
        awaitUntil { details.isChecked("Check the prices") }

        tap(details.activity("Count the facings"))
        // Tapping the text row opens exactly one TaskReportBottomSheet, where the text is entered
        // and sent.
        val sheet = details.supportFragmentManager.fragments.filterIsInstance<TaskReportBottomSheet>().single()
        sheet.requireView().findViewById<EditText>(R.id.edit_text_report)!!.setText("12 facings")
        tap(sheet.requireView().findViewById<View>(R.id.button_send)!!)
        awaitUntil { details.isChecked("Count the facings") }

        tap(details.activity("Photograph the shelf"))
        SchedulePortal.takePhoto(details)
        awaitUntil { details.isChecked("Photograph the shelf") }
        // Tapping the photo row again once it is ticked opens PhotoPreviewActivity.
        tap(details.activity("Photograph the shelf"))
        val preview = shadowOf(details).nextStartedActivity
        assertEquals(PhotoPreviewActivity::class.java.name, preview.component?.className)

        screens.backToSchedule("Shelf check", R.string.task_working_status)
        val again = screens.details("Shelf check")
        listOf("Check the prices", "Count the facings", "Photograph the shelf").forEach {
            // The row text is the assertion message, so a failure names the row that lost its
            // tick.
            assertEquals(it, true, again.isChecked(it))
        }
    }

    /** On a device with no camera app, taking a new photo from the preview starts nothing. */
    @Test
    fun thePreviewStartsNoCameraWhereThereIsNone() {
        // Both permissions are granted here, but unlike the first test no camera is installed.
        shadowOf(RuntimeEnvironment.getApplication())
            .grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val preview = Robolectric.buildActivity(PhotoPreviewActivity::class.java).setup().get()
        shadowOf(preview).clickMenuItem(R.id.menu_update_photo)
        // The positive button of the latest dialog is tapped, and the test then expects that no
        // activity was started.
        tap((ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE))
        assertNull(shadowOf(preview).nextStartedActivity)
    }
}
