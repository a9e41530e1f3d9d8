package com.motorola.ptt.schedule.task.view

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.motorola.ptt.R
import com.motorola.ptt.schedule.SignedInPortal
import com.motorola.ptt.schedule.SignedInPortal.task
import com.motorola.ptt.schedule.awaitUntil
import com.motorola.ptt.schedule.row
import com.motorola.ptt.schedule.tap
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TaskActivitiesFragmentTest {

    @After
    fun signOut() = SignedInPortal.stop()

    private fun TaskDetailsActivity.activity(description: String): View {
        val list = findViewById<RecyclerView>(R.id.recycler_view_task_activities)!!
        return (0 until list.adapter!!.itemCount).map { list.row(it) }.single {
            it.findViewById<TextView>(com.motorola.mototalk.R.id.text_view_description)!!.text == description
        }
    }

    private fun TaskDetailsActivity.isChecked(description: String) =
        activity(description).findViewById<View>(R.id.image_view_checked)!!.visibility == View.VISIBLE

    /** The shelf check's checklist: a text, a photo and a plain tick. */
    @Test
    fun aStartedTasksChecklistTakesATickATextAndAPhoto() {
        SignedInPortal.start { it.task("Shelf check").addProperty("isLocationEventEnabled", false) }
        SignedInPortal.installCamera()
        val screens = TaskScreens()
        val new = screens.details("Shelf check")
        new.findViewById<Button>(R.id.button_task_action)!!.tap()
        screens.close(screens.progress(shadowOf(new).nextStartedActivity).second)
        screens.backToSchedule("Shelf check", R.string.task_working_status)
        val details = screens.details("Shelf check")

        details.activity("Check the prices").tap()
        awaitUntil { details.isChecked("Check the prices") }

        details.activity("Count the facings").tap()
        val sheet = details.supportFragmentManager.fragments.filterIsInstance<TaskReportBottomSheet>().single()
        sheet.requireView().findViewById<EditText>(R.id.edit_text_report)!!.setText("12 facings")
        sheet.requireView().findViewById<View>(R.id.button_send)!!.tap()
        awaitUntil { details.isChecked("Count the facings") }

        details.activity("Photograph the shelf").tap()
        SignedInPortal.takePhoto(details)
        awaitUntil { details.isChecked("Photograph the shelf") }
        details.activity("Photograph the shelf").tap()
        val preview = shadowOf(details).nextStartedActivity
        assertEquals(PhotoPreviewActivity::class.java.name, preview.component?.className)

        screens.backToSchedule("Shelf check", R.string.task_working_status)
        val again = screens.details("Shelf check")
        listOf("Check the prices", "Count the facings", "Photograph the shelf").forEach {
            assertEquals(it, true, again.isChecked(it))
        }
    }
}
