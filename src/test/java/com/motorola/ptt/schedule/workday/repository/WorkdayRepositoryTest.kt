package com.motorola.ptt.schedule.workday.repository

import androidx.lifecycle.LiveData
import com.motorola.ptt.bus.RxBus
import com.motorola.ptt.bus.event.WorkdayRxEvent
import com.motorola.ptt.database.AppDatabase
import com.motorola.ptt.repository.SignedInRest
import com.motorola.ptt.repository.SignedInRest.awaitUntil
import com.motorola.ptt.repository.SignedInRest.onWorker
import com.motorola.ptt.schedule.workday.model.Workday
import com.motorola.ptt.schedule.workday.model.WorkdayEvent
import com.motorola.ptt.schedule.workday.model.WorkdayEventCategory
import java.time.LocalDate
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
        val subscription = RxBus.listen(WorkdayRxEvent.EventUpdateWorkday::class.java).subscribe { updates += it.statusCode }
        val events = WorkdayEventRepository(app)
        val start = workday.startTime!!
        val end = workday.endTime!!

        events.addWorkdayEvent(workday, WorkdayEvent(category = WorkdayEventCategory.Start.ordinal, timestamp = start,
            workdayId = workday.id))
        awaitUntil { updates == listOf(200) }
        events.addWorkdayEvent(workday, WorkdayEvent(category = WorkdayEventCategory.End.ordinal, timestamp = end,
            workdayId = workday.id))
        awaitUntil { updates == listOf(200, 200) }
        subscription.dispose()

        // Another device (an empty database) reads the day back from the server.
        onWorker { AppDatabase.getInstance(app).clearAllTables() }
        val again = todaysWorkday(WorkdayRepository(app).getWorkdays(today, today), 2)
        assertEquals(workday.remoteId, again.remoteId)
        assertEquals(listOf(WorkdayEventCategory.Start.ordinal to start, WorkdayEventCategory.End.ordinal to end),
            again.events!!.map { it.category to it.timestamp })
    }
}
