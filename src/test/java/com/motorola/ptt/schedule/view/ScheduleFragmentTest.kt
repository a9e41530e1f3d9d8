/*
 * Checks the schedule screen's clock warning against the network time reported by SntpResponder.
 * openScheduleAndStepADay opens the schedule with the given time host. It waits for MainActivity's
 * TrueTime log line, whether success or failure, confirms the two tabs, and steps a day forward.
 * Each test then inspects the clock group. The portal is started before each test and stopped
 * after.
 */
package com.motorola.ptt.schedule.view

import android.view.View
import android.widget.ImageView
import android.widget.TextClock
import com.google.android.material.tabs.TabLayout
import com.motorola.ptt.R
import com.motorola.ptt.schedule.SchedulePortal
import com.motorola.ptt.schedule.SntpResponder
import com.motorola.ptt.repository.SignedInRest.awaitUntil
import com.motorola.ptt.repository.SignedInRest.tap
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ScheduleFragmentTest {

    @Before
    fun signIn() = SchedulePortal.start()

    @After
    fun signOut() = SchedulePortal.stop()

    /**
     * Opens the schedule as the workday notification does, waits for the week and for the time
     * server's answer (or its absence), then steps to the next day, which checks the clock again.
     */
    private fun openScheduleAndStepADay(ntpHost: String, trueTimeLog: String): View {
        // openSchedule returns a pair; its second element is the fragment whose view is inspected.
        val view = SchedulePortal.openSchedule(ntpHost).second.requireView()
        // The log line marks that TrueTime initialization finished, whichever way it ended, so the
        // clock check below has a result to use.
        awaitUntil { ShadowLog.getLogsForTag("MainActivity").any { it.msg.contains(trueTimeLog) } }
        val tabs = view.findViewById<TabLayout>(R.id.tab_layout)!!
        assertEquals(listOf("Workday", "Tasks"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        tap(view.findViewById<ImageView>(R.id.image_view_icon_next)!!)
        return view
    }

    @Test
    fun aNetworkTimeAnHourAheadWarnsOfTheWrongClock() {
        // The offset is 3,600,000 ms, one hour ahead of the device. use closes the responder even
        // if an assertion fails.
        SntpResponder(offset = 3_600_000).use { ntp ->
            val view = openScheduleAndStepADay(ntp.host, "Success initialized TrueTime")

            assertEquals(View.VISIBLE, view.findViewById<View>(R.id.group_clock)!!.visibility)
            assertEquals(View.GONE, view.findViewById<View>(R.id.text_view_timezone)!!.visibility)
            // Tapping the UTC clock opens the alert dialog, whose title must be the wrong-time
            // title.
            tap(view.findViewById<TextClock>(R.id.text_clock_utc)!!)
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            assertEquals(view.context.getString(R.string.workday_wrong_time_title),
                org.robolectric.Shadows.shadowOf(dialog).title.toString())
        }
    }

    @Test
    fun withNoTimeServerAnsweringTheDeviceClockCounts() {
        // silentHost never answers, so TrueTime logs its failure message instead.
        val view = openScheduleAndStepADay(SntpResponder.silentHost, "went wrong when trying to initializeRx TrueTime")

        // With no network time, the device clock is trusted and the clock group stays hidden.
        assertEquals(View.GONE, view.findViewById<View>(R.id.group_clock)!!.visibility)
    }
}
