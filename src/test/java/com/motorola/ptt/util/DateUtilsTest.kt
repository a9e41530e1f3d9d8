package com.motorola.ptt.util

import java.util.Calendar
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
     * a day of last year is past and a day of next year is future, whatever their month.
     */
    @Test
    fun tomorrowIsTheNextDayAndTheYearDecidesPastOrFuture() {
        assertTrue(DateUtils.isTomorrow(fromNow(Calendar.DATE to 1)))
        assertFalse(DateUtils.isTomorrow(fromNow(Calendar.DATE to 40)))
        assertFalse(DateUtils.isTomorrowOrAfter(fromNow(Calendar.YEAR to -1, Calendar.DATE to 1)))
        assertFalse(DateUtils.isYesterdayOrBefore(fromNow(Calendar.YEAR to 1, Calendar.DATE to -1)))
    }
}
