package com.motorola.ptt.schedule.workday.repository

import androidx.preference.PreferenceManager
import com.google.gson.JsonParser
import com.motorola.ptt.database.AppDatabase
import com.motorola.ptt.schedule.RecordingServer
import com.motorola.ptt.schedule.ScheduleTestApp
import com.motorola.ptt.schedule.awaitUntil
import com.motorola.ptt.schedule.onWorker
import com.motorola.ptt.schedule.workday.model.Workday
import com.motorola.ptt.schedule.workday.model.WorkdayEvent
import com.motorola.ptt.schedule.workday.model.WorkdayEventCategory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = ScheduleTestApp::class)
class WorkdayEventRepositoryTest {

    private val app = RuntimeEnvironment.getApplication()
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(app)
    private val eventDao get() = AppDatabase.getInstance(app).workdayEventDao()

    /**
     * A workday (remote id 7) with one start event that could not be sent.
     */
    private fun storePendingStart(server: RecordingServer): WorkdayEventRepository {
        prefs.edit().putString("preference_workday_server_address", server.url).commit()
        onWorker {
            val workdayId = AppDatabase.getInstance(app).workdayDao().insert(Workday(date = "2024-05-02", remoteId = 7))
            eventDao.insert(WorkdayEvent(category = WorkdayEventCategory.Start.ordinal, timestamp = 1000,
                workdayId = workdayId, isPending = true))
        }
        return WorkdayEventRepository(app)
    }

    @Test
    fun pendingEventsAreSentAndMarkedSent() {
        RecordingServer().use { server ->
            storePendingStart(server).let { onWorker { it.sendPendingWorkdayEvents() } }

            val (request, body) = server.requests.single()
            assertEquals("POST /workday/7/event", request)
            val json = JsonParser.parseString(body).asJsonObject
            assertEquals("startJourney", json["operation"].asString)
            assertEquals("2024-05-02", json["data"].asJsonObject["workdayDate"].asString)
            awaitUntil { onWorker { eventDao.selectPendingWorkdayEvents() }.isEmpty() }
            assertFalse(prefs.getBoolean("should_send_workday_to_server", true))
        }
    }

    @Test
    fun refusedEventsStayPendingForTheNextRun() {
        RecordingServer(status = 500).use { server ->
            storePendingStart(server).let { onWorker { it.sendPendingWorkdayEvents() } }

            assertEquals(1, server.requests.size)
            assertEquals(1, onWorker { eventDao.selectPendingWorkdayEvents() }.size)
            assertTrue(prefs.getBoolean("should_send_workday_to_server", false))
        }
    }
}
