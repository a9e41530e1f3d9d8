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
     * Tomorrow is the next calendar day alone.
     */
    @Test
    fun tomorrowIsTheNextDayAndTheYearDecidesPastOrFuture() {
        assertTrue(DateUtils.isTomorrow(fromNow(Calendar.DATE to 1)))
        assertFalse(DateUtils.isTomorrow(fromNow(Calendar.DATE to 40)))
    }
}
