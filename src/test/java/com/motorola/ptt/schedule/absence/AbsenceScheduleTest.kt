/*
 * One test moves the schedule to an absent day and checks that the absence panel replaces the
 * tabs. It then sends a remove-absence push to the notification service with no screen open and
 * waits until that day's stored absence is gone. The other test checks that turning an absence
 * response into one entry per day keeps every day across both clock changes of a New York year.
 */
package com.motorola.ptt.schedule.absence

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.google.firebase.messaging.RemoteMessage
import com.motorola.ptt.R
import com.motorola.ptt.database.AppDatabase
import com.motorola.ptt.firebase.PushNotificationService
import com.motorola.ptt.schedule.SchedulePortal
import com.motorola.ptt.schedule.absence.api.AbsenceResponse
import com.motorola.ptt.repository.SignedInRest.awaitUntil
import com.motorola.ptt.repository.SignedInRest.onWorker
import com.motorola.ptt.repository.SignedInRest.tap
import java.text.SimpleDateFormat
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AbsenceScheduleTest {

    private val app = RuntimeEnvironment.getApplication()

    @After
    fun signOut() = SchedulePortal.stop()

    /**
     * The seed gives Bruno (55*100*2) a medical appointment the day after tomorrow, here lasting to
     * the week's last day, where the next arrow goes.
     */
    @Test
    fun anAbsenceTakesThePlaceOfTheTabsUntilAPushRemovesIt() {
        // The seed is changed so Bruno's absence runs to the sixth day ahead, the week's last.
        SchedulePortal.start(user = "55*100*2") { seed ->
            seed.getAsJsonArray("absences").map { it.asJsonObject }.single { it["ufmi"].asString == "55*100*2" }
                .addProperty("toDay", 6)
        }
        val (main, schedule) = SchedulePortal.openSchedule()
        val view = schedule.requireView()
        // Two taps move from today to the day after tomorrow, where the absence starts.
        repeat(2) { tap(view.findViewById<View>(R.id.image_view_icon_next)!!) }

        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.group_absence)!!.visibility)
        assertEquals(View.GONE, view.findViewById<View>(R.id.tab_layout)!!.visibility)
        assertEquals(app.getString(R.string.out_of_office),
            view.findViewById<TextView>(R.id.text_view_absence_title)!!.text.toString())
        assertEquals("Medical appointment", view.findViewById<TextView>(R.id.text_view_absence_reason_details)!!.text)
        // Four more taps reach the week's last day, where the next arrow turns INVISIBLE.
        repeat(4) { tap(view.findViewById<View>(R.id.image_view_icon_next)!!) }
        assertEquals(View.INVISIBLE, view.findViewById<View>(R.id.image_view_icon_next)!!.visibility)

        // Two days of 86,400,000 ms each, formatted in the zone that start set as default.
        val day = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(System.currentTimeMillis() + 2 * 86_400_000L)
        // A lambda, so each call queries again, on a worker thread rather than the main one.
        val absences = { onWorker { AppDatabase.getInstance(app).absenceDao().selectByRange(day, day) } }
        val remoteId = absences().single().remoteId
        main.pause().stop().destroy()
        val push = Robolectric.buildService(PushNotificationService::class.java).create().get()
        push.onMessageReceived(RemoteMessage(Bundle().apply {
            putString("from", "YOUR_FCM_SENDER_ID")
            putString("message", """{"operation":"remove-absence","id":$remoteId}""")
        }))
        // The service removes the row asynchronously, so the test polls.
        awaitUntil { absences().isEmpty() }
    }

    /** An absence over a change of clocks still has one entry for each of its days. */
    @Test
    fun anAbsenceOverAClockChangeKeepsEachOfItsDays() {
        fun days(from: String, to: String) =
            AbsenceResponse(1, 2, "VACATION", "Trip", from, to, "America/New_York").toAbsences().map { it.date }
        // Each range spans a clock change, spring then autumn, and must still give three
        // consecutive dates with none lost or repeated.
        assertEquals(listOf("2024-03-09", "2024-03-10", "2024-03-11"), days("2024-03-09", "2024-03-11"))
        assertEquals(listOf("2024-11-02", "2024-11-03", "2024-11-04"), days("2024-11-02", "2024-11-04"))
    }
}
