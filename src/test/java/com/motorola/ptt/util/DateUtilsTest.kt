package com.motorola.ptt.util

import java.util.Calendar
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DateUtilsTest {
    private fun fromNow(vararg steps: Pair<Int, Int>) =
        Calendar.getInstance().apply { steps.forEach { (field, amount) -> add(field, amount) } }.timeInMillis

    /**
     * Tomorrow is the next calendar day alone, and the year decides before the month and the day:
     * a day of last year is past and a day of next year is future, whatever their month. Days
     * between two dates count calendar days.
     */
    @Test
    fun dayRulesFollowTheCalendar() {
        assertTrue(DateUtils.isTomorrow(fromNow(Calendar.DATE to 1)))
        assertFalse(DateUtils.isTomorrow(fromNow(Calendar.DATE to 40)))
        assertFalse(DateUtils.isTomorrowOrAfter(fromNow(Calendar.YEAR to -1, Calendar.DATE to 1)))
        assertFalse(DateUtils.isYesterdayOrBefore(fromNow(Calendar.YEAR to 1, Calendar.DATE to -1)))

        // The night summer time starts is an hour short, and still one day.
        val zone = TimeZone.getDefault()
        val newYork = TimeZone.getTimeZone("America/New_York")
        TimeZone.setDefault(newYork)
        try {
            assertEquals(1L, DateUtils.differenceInDays(DateUtils.buildDate("2026-03-08", "23:59:00", newYork),
                DateUtils.buildDate("2026-03-09", "00:01:00", newYork)))
        } finally {
            TimeZone.setDefault(zone)
        }
    }
}
