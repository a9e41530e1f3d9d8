/*
 * Drives the three screens for choosing a new task's place by hand. Each screen is built from the
 * intent its predecessor started, read from the Robolectric shadow. Each result is handed back
 * with receiveResult, from details to selector to creation, until the creation screen shows the
 * chosen point of sale.
 */
package com.motorola.ptt.schedule.task.management.view

import android.app.Activity
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.motorola.mototalk.R as MototalkR
import com.motorola.ptt.R
import com.motorola.ptt.repository.SignedInRest.awaitUntil
import com.motorola.ptt.repository.SignedInRest.tap
import com.motorola.ptt.schedule.SchedulePortal
import com.motorola.ptt.schedule.row
import com.motorola.ptt.schedule.task.view.TaskScreens
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PointOfSaleSelectorActivityTest {

    @After
    fun signOut() = SchedulePortal.stop()

    /** The new task's place: the portal's points of sale, one looked at on its details screen and confirmed. */
    @Test
    fun aPointOfSaleChosenFromThePortalsListBecomesTheNewTasksPlace() {
        SchedulePortal.start()
        val screens = TaskScreens()
        tap(screens.tab.requireView().findViewById<View>(R.id.fab_create_task)!!)
        // The creation screen is built from the intent the create button started.
        val creation = Robolectric.buildActivity(TaskCreationActivity::class.java, screens.nextScreen()).setup().get()
        val place = creation.findViewById<TextView>(R.id.text_view_point_of_sale)!!
        tap(place)

        val toSelector = shadowOf(creation).nextStartedActivityForResult
        val selector = Robolectric.buildActivity(PointOfSaleSelectorActivity::class.java, toSelector.intent).setup().get()
        val list = selector.findViewById<RecyclerView>(R.id.recycler_view_point_of_sales)!!
        // The portal's list loads asynchronously; more than one row means it has arrived.
        awaitUntil { (list.adapter?.itemCount ?: 0) > 1 }
        // row lays out each position on a 1080 x 1920 screen; single fails unless exactly one row
        // is titled Central Market.
        val central = (0 until list.adapter!!.itemCount).map { list.row(it) }
            .single { it.findViewById<TextView>(MototalkR.id.text_view_title)!!.text == "Central Market" }
        tap(central)

        val toDetails = shadowOf(selector).nextStartedActivityForResult
        val details = Robolectric.buildActivity(PointOfSaleDetailsActivity::class.java, toDetails.intent).setup().get()
        assertEquals("Central Market", details.findViewById<TextView>(R.id.text_view_location_title)!!.text)
        tap(details.findViewById<View>(R.id.btn_choose_location)!!)
        // Confirming finishes the details screen with its result set.
        assertTrue(details.isFinishing)
        val chosen = shadowOf(details).resultIntent
        shadowOf(selector).receiveResult(toDetails.intent, Activity.RESULT_OK, chosen)
        assertTrue(selector.isFinishing)
        // The selector's result goes back under the intent that creation started, as Android would
        // return it.
        shadowOf(creation).receiveResult(toSelector.intent, Activity.RESULT_OK, shadowOf(selector).resultIntent)

        assertEquals("Central Market", place.text)
    }
}
