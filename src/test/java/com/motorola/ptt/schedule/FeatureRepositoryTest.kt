/*
 * Opens the schedule screen for a user of the seed's company and checks what the app then holds
 * about that user's features, read both through MainApp's flags and straight from the shared
 * preferences; stop restores the server, time zone and caches after the test.
 */
package com.motorola.ptt.schedule

import com.motorola.ptt.MainApp
import com.motorola.ptt.repository.SignedInRest.awaitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FeatureRepositoryTest {

    @After
    fun signOut() = SchedulePortal.stop()

    /** The seed's company gives Davi (55*100*4) only the workday and the tasks. */
    @Test
    fun theMainScreenStoresTheFeaturesTheUserHas() {
        SchedulePortal.start(user = "55*100*4")
        SchedulePortal.openSchedule()
        val prefs = SchedulePortal.prefs
        // The features are stored asynchronously, so the test polls until both keys exist before
        // reading anything.
        awaitUntil { prefs.contains("preference_evidence_activity_url") && prefs.contains("preference_track_location_enabled") }

        assertTrue(MainApp.isWorkDayFeatureOn() && MainApp.isTaskFeatureOn())
        assertFalse(MainApp.isMonitoringFeatureOn() || MainApp.isReportFeatureOn() || MainApp.isGoalFeatureOn())
        // The state is stored as the enum's ordinal, and the -1 default makes a missing key fail.
        assertEquals(FeatureRepository.TaskCreationState.DISABLED.ordinal, prefs.getInt("preference_task_creation_status", -1))
        assertFalse(prefs.getBoolean("preference_track_location_enabled", true))
        assertEquals(104L, prefs.getLong("preference_employee_id", 0))
        assertEquals("http://localhost:8080/portal/evidence/task/:taskId/", prefs.getString("preference_evidence_task_url", null))
    }
}
