package com.motorola.ptt.schedule.workday.view

import android.os.Looper
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import com.motorola.ptt.R
import com.motorola.ptt.schedule.ScheduleTestApp
import com.motorola.ptt.schedule.task.model.Schedule
import com.motorola.ptt.schedule.viewmodel.ScheduleViewModel
import com.motorola.ptt.schedule.workday.model.Workday
import com.motorola.ptt.schedule.workday.model.WorkdayEventCategory
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = ScheduleTestApp::class)
class WorkdayFragmentTest {

    /**
     * Shows today's workday planned to start `startOffset` ms from now and taps its start button.
     */
    private fun tapStart(startOffset: Long): android.content.Intent? {
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val scheduleViewModel = ViewModelProvider(host).get(ScheduleViewModel::class.java)
        val fragment = WorkdayFragment(scheduleViewModel)
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        val now = System.currentTimeMillis()
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(now)
        scheduleViewModel.selectedSchedule.value = Schedule(now, workday = Workday(id = 1, date = today,
            startTime = now + startOffset, startTimeTolerance = 15, endTime = now + 8 * HOUR).apply { events = emptyList() })
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

        val start = fragment.requireView().findViewById<Button>(R.id.button_workday_action)!!
        assertEquals(fragment.getString(R.string.workday_action_start), start.text.toString())
        start.performClick()
        return shadowOf(host).nextStartedActivity
    }

    @Test
    fun anOnTimeStartGoesStraightToTheProgressScreen() {
        val intent = tapStart(-5 * MINUTE)!!
        assertEquals(WorkdayProgressActivity::class.java.name, intent.component?.className)
        assertEquals(WorkdayEventCategory.Start.ordinal, intent.getIntExtra("extra_workday_category", -1))
    }

    @Test
    fun anEarlyStartAsksForAJustificationFirst() {
        val intent = tapStart(HOUR)!!
        assertEquals(OutOfToleranceWorkdayActivity::class.java.name, intent.component?.className)
        assertEquals(WorkdayEventCategory.StartOutOfTolerance.ordinal, intent.getIntExtra("extra_workday_event", -1))
    }

    companion object {
        private const val MINUTE = 60_000L
        private const val HOUR = 60 * MINUTE
    }
}
