/*
 * Checks how workdays travel to and from the signed-in REST test server. todaysWorkday observes
 * the repository's LiveData until today's workday appears with a server id and an exact number of
 * events. The first test adds a start and an end event, waiting for each update's 200 status on
 * RxBus. It then clears the database and reads the day back from the server. The second test
 * restarts the server with its default data switched to the UTC zone and checks the workday's
 * hours as epoch milliseconds.
 */
package com.motorola.ptt.schedule.workday.repository

import androidx.lifecycle.LiveData
import com.google.gson.JsonParser
import com.motorola.ptt.bus.RxBus
import com.motorola.ptt.bus.event.WorkdayRxEvent
import com.motorola.ptt.database.AppDatabase
import com.motorola.ptt.repository.SignedInRest
import com.motorola.ptt.repository.SignedInRest.awaitUntil
import com.motorola.ptt.repository.SignedInRest.onWorker
import com.motorola.ptt.schedule.workday.model.Workday
import com.motorola.ptt.schedule.workday.model.WorkdayEvent
import com.motorola.ptt.schedule.workday.model.WorkdayEventCategory
import java.io.File
import java.time.Instant
import java.time.LocalDate
import localserver.RestServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class WorkdayRepositoryTest {

    private val app = RuntimeEnvironment.getApplication()
    private val today = LocalDate.now().toString()

    @Before
    fun signIn() = SignedInRest.start(SignedInRest.USER)

    @After
    fun stop() = SignedInRest.stop()

    /**
     * The observer is never removed, and a later emission can replace found. A non-null remoteId
     * means the workday came from the server.
     */
    private fun todaysWorkday(workdays: LiveData<List<Workday>>, events: Int): Workday {
        var found: Workday? = null
        workdays.observeForever { list ->
            found = list.firstOrNull { it.date == today && it.remoteId != null && (it.events?.size ?: 0) == events }
        }
        awaitUntil { found != null }
        return found!!
    }

    @Test
    fun aWorkdayStartedAndEndedIsKeptByTheServer() {
        val workday = todaysWorkday(WorkdayRepository(app).getWorkdays(today, today), 0)
        val updates = mutableListOf<Int>()
        // The listener subscribes before any event is added so no status is missed.
        val subscription = RxBus.listen(WorkdayRxEvent.EventUpdateWorkday::class.java).subscribe { updates += it.statusCode }
        val events = WorkdayEventRepository(app)
        val start = workday.startTime!!
        val end = workday.endTime!!

        // The start and end events use the planned start and end times, so the read-back can
        // compare timestamps exactly.
        events.addWorkdayEvent(workday, WorkdayEvent(category = WorkdayEventCategory.Start.ordinal, timestamp = start,
            workdayId = workday.id))
        // The first update must finish before the end event is added, which keeps the order of the
        // statuses fixed.
        awaitUntil { updates == listOf(200) }
        events.addWorkdayEvent(workday, WorkdayEvent(category = WorkdayEventCategory.End.ordinal, timestamp = end,
            workdayId = workday.id))
        awaitUntil { updates == listOf(200, 200) }
        subscription.dispose()

        // Another device (an empty database) reads the day back from the server.
        onWorker { AppDatabase.getInstance(app).clearAllTables() }
        val again = todaysWorkday(WorkdayRepository(app).getWorkdays(today, today), 2)
        assertEquals(workday.remoteId, again.remoteId)
        // Categories and timestamps come back in the order they were added.
        assertEquals(listOf(WorkdayEventCategory.Start.ordinal to start, WorkdayEventCategory.End.ordinal to end),
            again.events!!.map { it.category to it.timestamp })
    }

    /** The company's zone is UTC; the day's workday keeps the hours the server gives (08:00 to 17:00). */
    @Test
    fun aWorkdayInUtcKeepsItsHours() {
        // The default data is copied with its timezone set to UTC and written to a temporary file,
        // which is removed when the JVM exits.
        val data = JsonParser.parseString(File(RestServer.DEFAULT_DATA).readText()).asJsonObject
        data.addProperty("timezone", "UTC")
        val dataFile = File.createTempFile("rest-data", ".json").apply {
            deleteOnExit()
            writeText(data.toString())
        }.path
        // The server started by @Before is stopped first, so the restart serves the changed data.
        SignedInRest.stop()
        SignedInRest.start(SignedInRest.USER, dataFile)
        val workday = todaysWorkday(WorkdayRepository(app).getWorkdays(today, today), 0)
        // For example, 08:00 on today's date in UTC, as epoch milliseconds.
        assertEquals(Instant.parse("${today}T08:00:00Z").toEpochMilli(), workday.startTime)
        assertEquals(Instant.parse("${today}T17:00:00Z").toEpochMilli(), workday.endTime)
    }
}
