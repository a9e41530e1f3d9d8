/*
 * Checks that a workday start made without a working portal is stored as a pending event and sent
 * later. The tests go through WorkdayScreens: tapping the action button opens the progress screen,
 * whose text reports the outcome. The pending events are read from the database, and the resend
 * flag from preferences. resend stands in for the background service sending pending events. Each
 * test sets up a plan starting at 12:00 with a 60-minute tolerance, so tapping now counts as an
 * on-time start.
 */
package com.motorola.ptt.schedule.workday.repository

import android.content.Context
import android.net.ConnectivityManager
import android.view.View
import com.motorola.ptt.R
import com.motorola.ptt.database.AppDatabase
import com.motorola.ptt.schedule.RecordingServer
import com.motorola.ptt.schedule.SchedulePortal
import com.motorola.ptt.schedule.SchedulePortal.workdayPlan
import com.motorola.ptt.repository.SignedInRest.awaitUntil
import com.motorola.ptt.repository.SignedInRest.onWorker
import com.motorola.ptt.repository.SignedInRest.tap
import com.motorola.ptt.schedule.workday.view.WorkdayScreens
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WorkdayEventRepositoryTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Both getters re-read on every access; the database query runs through onWorker rather than
     * on the main thread.
     */
    private val pending get() = onWorker { AppDatabase.getInstance(app).workdayEventDao().selectPendingWorkdayEvents() }
    private val resendFlag get() = SchedulePortal.prefs.getBoolean("should_send_workday_to_server", false)

    @After
    fun signOut() = SchedulePortal.stop()

    /** What MainService does once the device is back in service and the flag is up. */
    private fun resend() = onWorker { WorkdayEventRepository(app).sendPendingWorkdayEvents() }

    @Test
    fun aStartMadeOfflineIsKeptAndSentOnceThePortalAnswers() {
        SchedulePortal.start { it.workdayPlan(start = "12:00:00", tolerance = 60) }
        val screens = WorkdayScreens()
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivity.activeNetworkInfo
        // The original network is kept so it can be restored later. Setting null makes the device
        // look offline.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        val portal = "preference_workday_server_address"
        // The port is closed as soon as it is picked, so the workday address points at a server
        // that does not answer.
        SchedulePortal.prefs.edit().putString(portal, "http://localhost:${ServerSocket(0).use { it.localPort }}/").commit()

        tap(screens.action)
        // The progress screen reports no connection, the event is stored as pending, and the flag
        // asks for a resend.
        assertEquals(app.getString(R.string.schedule_no_connection_title), screens.progress(screens.nextScreen()))
        assertEquals(1, pending.size)
        assertTrue(resendFlag)

        // A resend while still offline changes nothing: one event stays pending and the flag stays
        // up.
        resend()
        assertEquals(1, pending.size)
        assertTrue(resendFlag)

        // Restoring the network and removing the address override lets the next resend reach the
        // portal.
        shadowOf(connectivity).setActiveNetworkInfo(network)
        SchedulePortal.prefs.edit().remove(portal).commit()
        resend()
        // The resend is asynchronous; once the pending list is empty, the flag must be down.
        awaitUntil { pending.isEmpty() }
        assertFalse(resendFlag)
        // Back on the schedule, the action button now offers to start the break.
        screens.backToSchedule { it.visibility == View.VISIBLE && it.text == app.getString(R.string.workday_action_start_break) }
    }

    @Test
    fun aStartThePortalRefusesIsKeptAsPending() {
        SchedulePortal.start { it.workdayPlan(start = "12:00:00", tolerance = 60) }
        val screens = WorkdayScreens()
        // The server answers 500 to every request; use closes it when the block ends.
        RecordingServer(status = 500).use { server ->
            SchedulePortal.prefs.edit().putString("preference_workday_server_address", server.url).commit()
            tap(screens.action)
            // A refused start shows the error label, but the event is still kept as pending.
            assertEquals(app.getString(R.string.error_label), screens.progress(screens.nextScreen()))
            awaitUntil { pending.size == 1 }
        }
    }
}
