/*
 * Checks the workday rules without a server. Workday.getStatus derives a status from the day's
 * date and its events. WorkdayViewModel.workdayTolerance classifies an event time against the
 * planned start or end and its tolerance in minutes. All times are offsets from one captured now,
 * so every expectation within a test uses the same instant. The helpers build days, events and
 * workdays around that instant.
 */
package com.motorola.ptt.schedule.workday

import org.robolectric.RuntimeEnvironment
import com.motorola.ptt.schedule.workday.model.Workday
import com.motorola.ptt.schedule.workday.model.WorkdayEvent
import com.motorola.ptt.schedule.workday.model.WorkdayEventCategory
import com.motorola.ptt.schedule.workday.model.WorkdayStatus
import com.motorola.ptt.schedule.workday.viewmodel.WorkdayViewModel
import java.text.SimpleDateFormat
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WorkdayRulesTest {

    private val now = System.currentTimeMillis()
    /**
     * Formats now shifted by whole days in the default locale, so day(-1) is yesterday's
     * yyyy-MM-dd date and day(1) is tomorrow's.
     */
    private fun day(offset: Int) = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(now + offset * DAY)
    private fun event(category: WorkdayEventCategory, at: Long = now) =
        WorkdayEvent(id = at + category.ordinal, category = category.ordinal, timestamp = at)
    /**
     * The planned day runs from an hour ago to eight hours ahead with a 60-minute interval. Events
     * are assigned after construction.
     */
    private fun workday(date: String = day(0), vararg events: WorkdayEvent) =
        Workday(id = 1, date = date, startTime = now - HOUR, endTime = now + 8 * HOUR, interval = 60)
            .apply { this.events = events.toList() }

    @Test
    fun statusFollowsTheEventsOfTheDay() {
        val start = event(WorkdayEventCategory.Start)
        val breakStart = event(WorkdayEventCategory.StartInterval, now + 1)
        val breakEnd = event(WorkdayEventCategory.EndInterval, now + 2)
        val end = event(WorkdayEventCategory.End, now + 3)
        // Each added event moves the status one step: none, start, break start, break end, end.
        assertEquals(WorkdayStatus.NotStarted, workday().getStatus())
        assertEquals(WorkdayStatus.BeforeBreak, workday(day(0), start).getStatus())
        assertEquals(WorkdayStatus.InBreak, workday(day(0), start, breakStart).getStatus())
        assertEquals(WorkdayStatus.AfterBreak, workday(day(0), start, breakStart, breakEnd).getStatus())
        assertEquals(WorkdayStatus.Ended, workday(day(0), start, breakStart, breakEnd, end).getStatus())
    }

    @Test
    fun skipsDelaysAndOtherDaysOverrideTheTimeline() {
        assertEquals(WorkdayStatus.Skipped,
            workday(day(0), event(WorkdayEventCategory.Start), event(WorkdayEventCategory.Skip)).getStatus())
        assertEquals(WorkdayStatus.Delayed, workday(day(0), event(WorkdayEventCategory.DelayedStart)).getStatus())
        // With the interval cleared, a start outside tolerance reads as Started.
        assertEquals(WorkdayStatus.Started,
            workday(day(0), event(WorkdayEventCategory.StartOutOfTolerance)).apply { interval = null }.getStatus())
        // With no events, tomorrow is ImpossibleToStart, yesterday is Ended, and a workday holding
        // only a date is Empty.
        assertEquals(WorkdayStatus.ImpossibleToStart, workday(day(1)).getStatus())
        assertEquals(WorkdayStatus.Ended, workday(day(-1)).getStatus())
        assertEquals(WorkdayStatus.Empty, Workday(date = day(0)).getStatus())
    }

    @Test
    fun toleranceTellsEarlyLateAndOnTimeStartsAndEnds() {
        val viewModel = WorkdayViewModel(RuntimeEnvironment.getApplication())
        // The start is planned at now plus the offset, with a 15-minute tolerance.
        fun start(offset: Long) = Workday(date = day(0), startTime = now + offset, startTimeTolerance = 15)
        // A start planned 30 minutes ahead means acting now is 30 minutes early, beyond 15, so it
        // is BEFORE. Minus 30 minutes is AFTER, and plus 10 minutes falls within tolerance, so it
        // is NOTHING.
        assertEquals(WorkdayViewModel.WorkdayEventTiming.BEFORE.value,
            viewModel.workdayTolerance(start(30 * MINUTE), WorkdayEventCategory.Start))
        assertEquals(WorkdayViewModel.WorkdayEventTiming.AFTER.value,
            viewModel.workdayTolerance(start(-30 * MINUTE), WorkdayEventCategory.Start))
        assertEquals(WorkdayViewModel.WorkdayEventTiming.NOTHING.value,
            viewModel.workdayTolerance(start(10 * MINUTE), WorkdayEventCategory.Start))
        // The end was planned 20 minutes ago, which exceeds the 10-minute tolerance, so it is
        // AFTER.
        val end = Workday(date = day(0), endTime = now - 20 * MINUTE, endTimeTolerance = 10)
        assertEquals(WorkdayViewModel.WorkdayEventTiming.AFTER.value, viewModel.workdayTolerance(end, WorkdayEventCategory.End))
        assertEquals(WorkdayViewModel.WorkdayEventTiming.NOTHING.value,
            viewModel.workdayTolerance(end.apply { endTimeTolerance = null }, WorkdayEventCategory.End))
    }

    companion object {
        private const val MINUTE = 60_000L
        private const val HOUR = 60 * MINUTE
        /**
         * 24 × 60 × 60,000 = 86,400,000 ms.
         */
        private const val DAY = 24 * HOUR
    }
}
