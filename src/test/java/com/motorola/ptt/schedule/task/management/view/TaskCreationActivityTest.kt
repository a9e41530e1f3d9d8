/*
 * Drives creating a task from the task tab through to the server. The tab's create button yields
 * an intent, which is built into TaskCreationActivity. A title and one activity description enable
 * its create button, and the request that button starts for a result is built into
 * TaskCreationProgressActivity and run until its check mark shows. The new task is then read back
 * over REST for today, and the same request intent is replayed to show that a second identical
 * task is refused as a time conflict.
 */
package com.motorola.ptt.schedule.task.management.view

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonParser
import com.motorola.mototalk.R as MototalkR
import com.motorola.ptt.R
import com.motorola.ptt.repository.SignedInRest
import com.motorola.ptt.repository.SignedInRest.awaitUntil
import com.motorola.ptt.repository.SignedInRest.tap
import com.motorola.ptt.schedule.SchedulePortal
import com.motorola.ptt.schedule.row
import com.motorola.ptt.schedule.task.view.TaskScreens
import java.time.LocalDate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TaskCreationActivityTest {

    /**
     * Stops the portal after every test, passed or failed, so the next test begins from its own
     * start call.
     */
    @After
    fun signOut() = SchedulePortal.stop()

    /** The task tab's create button, a title and one activity: the portal keeps the new task for today. */
    @Test
    fun aTaskCreatedFromTheTaskTabReachesThePortal() {
        SchedulePortal.start()
        val screens = TaskScreens()
        tap(screens.tab.requireView().findViewById<View>(R.id.fab_create_task)!!)
        val creation = Robolectric.buildActivity(TaskCreationActivity::class.java, screens.nextScreen()).setup().get()
        val create = creation.findViewById<Button>(R.id.button_create)!!
        assertFalse(create.isEnabled)

        creation.findViewById<EditText>(R.id.edit_text_title)!!.setText("Restock the shelf")
        tap(creation.findViewById<View>(R.id.button_add_activity)!!)
        val activities = creation.findViewById<RecyclerView>(R.id.recycler_view_activities)!!
        // The activity row is added asynchronously, so the wait for exactly one row comes before
        // row(0) reaches into it.
        awaitUntil { activities.adapter?.itemCount == 1 }
        activities.row(0).findViewById<EditText>(MototalkR.id.edit_text_description)!!.setText("Fill the gaps")
        assertTrue(create.isEnabled)
        tap(create)
        // Robolectric only records activities started for a result, so the progress screen is
        // built here from that recorded intent.
        val request = shadowOf(creation).nextStartedActivityForResult
        val progress = Robolectric.buildActivity(TaskCreationProgressActivity::class.java, request.intent).setup().get()
        // The check image marks the end of the sending; with the error text hidden, the sending
        // succeeded.
        awaitUntil { progress.findViewById<View>(R.id.image_view_check)!!.visibility == View.VISIBLE }
        assertEquals(View.GONE, progress.findViewById<TextView>(R.id.text_view_error)!!.visibility)

        // Another of Alice's devices reads her day from the portal.
        val user = SignedInRest.USER
        val today = LocalDate.now()
        // The range is today only, the date the creation screen was given, and single fails if the
        // title is absent or repeated.
        val created = JsonParser.parseString(SignedInRest.callAs(user, "GET",
            "task/employee/$user?startDate=$today&endDate=$today", null)).asJsonArray
            .map { it.asJsonObject }.single { it["title"].asString == "Restock the shelf" }
        assertEquals(listOf("Fill the gaps"), created["activities"].asJsonArray.map { it.asJsonObject["description"].asString })

        // The same task again overlaps the one just created.
        val again = Robolectric.buildActivity(TaskCreationProgressActivity::class.java, request.intent).setup().get()
        // Replaying the recorded intent submits an identical task for the same time, and the
        // screen again runs until its check image shows.
        awaitUntil { again.findViewById<View>(R.id.image_view_check)!!.visibility == View.VISIBLE }
        val conflict = again.findViewById<TextView>(R.id.text_view_error_description)!!.text.toString()
        // Only the start of the message is compared, since its end carries the other task's end
        // time.
        assertTrue(conflict, conflict.startsWith("This time conflicts with the task Restock the shelf, which ends at "))
    }
}
