/*
 * Checks the day's forms screen reached through the task tab's forms card. The first test expects
 * two forms in order, then opens the mandatory one in FormActivity, which shows its goal, an empty
 * answers state and an answer button that starts SurveyActivity for a result. The second test
 * recreates the screen, as a configuration change does, and expects the list to fill again with
 * exactly one FormListFragment attached. Both build their screen from daysFormsScreen, which
 * starts the portal and taps the card.
 */
package com.motorola.ptt.schedule.trade.form.view

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.motorola.mototalk.R as MototalkR
import com.motorola.ptt.R
import com.motorola.ptt.repository.SignedInRest.awaitUntil
import com.motorola.ptt.repository.SignedInRest.tap
import com.motorola.ptt.schedule.SchedulePortal
import com.motorola.ptt.schedule.row
import com.motorola.ptt.schedule.task.view.TaskScreens
import com.motorola.ptt.schedule.trade.survey.view.SurveyActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// FormListActivity is marked with the opt-in it uses.
@ExperimentalStdlibApi
@RunWith(RobolectricTestRunner::class)
class FormListActivityTest {

    @After
    fun signOut() = SchedulePortal.stop()

    /** Signs in, and taps the task tab's forms card: the screen it opens. */
    private fun daysFormsScreen(): Intent {
        // Starts the portal itself, so a test calls this once and does not call start on its own.
        SchedulePortal.start()
        val screens = TaskScreens()
        val card = screens.tab.requireView().findViewById<View>(R.id.day_survey)!!
        // The card is tapped only once it shows.
        awaitUntil { card.visibility == View.VISIBLE }
        tap(card)
        return screens.nextScreen()
    }

    /**
     * The task tab's forms card lists the day's active forms; the mandatory one, which Alice's
     * goal counts, opens with no answers yet and a button to answer it.
     */
    @Test
    fun theDaysFormsOpenAFormWithItsGoalAndNoAnswersYet() {
        val daysForms = Robolectric.buildActivity(FormListActivity::class.java, daysFormsScreen()).setup().get()
        // A lambda, so each call finds the list view anew.
        val formRows = { daysForms.findViewById<RecyclerView>(R.id.recycler_view_forms)!! }
        // Exactly two rows; any other count keeps the wait going.
        awaitUntil { formRows().adapter?.itemCount == 2 }
        val rows = (0 until 2).map { formRows().row(it) }
        assertEquals(listOf("Shelf survey", "Price check"),
            rows.map { it.findViewById<TextView>(MototalkR.id.text_view_title)!!.text.toString() })
        assertEquals(View.VISIBLE, rows[0].findViewById<View>(R.id.group_form_mandatory)!!.visibility)

        tap(rows[0])
        val form = Robolectric.buildActivity(FormActivity::class.java, shadowOf(daysForms).nextStartedActivity).setup().get()
        // The empty group shows once the form has loaded without answers, so it is what the test
        // awaits.
        awaitUntil { form.findViewById<View>(R.id.group_survey_empty)!!.visibility == View.VISIBLE }
        assertEquals("Shelf survey", form.findViewById<TextView>(R.id.text_view_survey_title)!!.text)
        assertEquals(View.VISIBLE, form.findViewById<View>(R.id.group_goal)!!.visibility)
        val answer = form.findViewById<Button>(R.id.btn_open_survey)!!
        assertEquals(form.getString(R.string.answer_survey), answer.text)
        tap(answer)
        // The answer button starts the survey for a result, so the intent is read from the
        // for-result queue.
        assertEquals(SurveyActivity::class.java.name, shadowOf(form).nextStartedActivityForResult.intent.component?.className)
    }

    /** Turned, the day's forms screen still holds one list, and it shows the day's forms. */
    @Test
    fun theDaysFormsAreStillListedOnceAfterTheScreenIsRecreated() {
        val controller = Robolectric.buildActivity(FormListActivity::class.java, daysFormsScreen()).setup()
        // The ?. chain keeps the wait polling while the list or its adapter is still missing.
        awaitUntil { controller.get().findViewById<RecyclerView>(R.id.recycler_view_forms)?.adapter?.itemCount == 2 }

        // recreate runs the controller through destroy and a new create, as a configuration change
        // would.
        controller.recreate()

        val daysForms = controller.get()
        awaitUntil { daysForms.findViewById<RecyclerView>(R.id.recycler_view_forms)?.adapter?.itemCount == 2 }
        // A list added again on recreation beside the restored one would make this count 2.
        assertEquals(1, daysForms.supportFragmentManager.fragments.count { it is FormListFragment })
    }
}
