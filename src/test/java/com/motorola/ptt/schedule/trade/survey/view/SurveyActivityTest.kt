/*
 * Walks the day's survey flow through its screens under Robolectric. The survey card on the tasks
 * tab leads to the day's form list, a row leads to the form, and the form's button leads to the
 * survey. Each screen is built from the intent its predecessor recorded as started. A price is
 * typed into the survey and saved from its menu. A fresh form screen built from the same intent
 * must then offer to resume the survey and show its in-progress group.
 */
package com.motorola.ptt.schedule.trade.survey.view

import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputEditText
import com.motorola.mototalk.R as MototalkR
import com.motorola.ptt.R
import com.motorola.ptt.repository.SignedInRest.awaitUntil
import com.motorola.ptt.repository.SignedInRest.tap
import com.motorola.ptt.schedule.SchedulePortal
import com.motorola.ptt.schedule.row
import com.motorola.ptt.schedule.task.view.TaskScreens
import com.motorola.ptt.schedule.trade.form.view.FormActivity
import com.motorola.ptt.schedule.trade.form.view.FormListActivity
import com.motorola.ptt.schedule.trade.form.view.NumberItemView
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
class SurveyActivityTest {

    @After
    fun signOut() = SchedulePortal.stop()

    /** A price typed into the day's price check and saved from the menu: the form then offers to resume it. */
    @Test
    fun aSurveySavedFromItsMenuIsADraftToResume() {
        SchedulePortal.start()
        val screens = TaskScreens()
        val card = screens.tab.requireView().findViewById<View>(R.id.day_survey)!!
        // The card only becomes visible once the day's data has loaded.
        awaitUntil { card.visibility == View.VISIBLE }
        tap(card)
        // nextScreen supplies the intent the tap started, which builds the form list.
        val daysForms = Robolectric.buildActivity(FormListActivity::class.java, screens.nextScreen()).setup().get()
        // The RecyclerView is looked up again on every call.
        val formRows = { daysForms.findViewById<RecyclerView>(R.id.recycler_view_forms)!! }
        awaitUntil { formRows().adapter?.itemCount == 2 }
        // Two forms are listed, and the row is chosen by its "Price check" title rather than by
        // its position.
        tap((0 until 2).map { formRows().row(it) }
            .single { it.findViewById<TextView>(MototalkR.id.text_view_title)!!.text == "Price check" })
        val toForm = shadowOf(daysForms).nextStartedActivity
        val form = Robolectric.buildActivity(FormActivity::class.java, toForm).setup().get()
        val open = form.findViewById<Button>(R.id.btn_open_survey)!!
        // The label is answer_survey while nothing has been saved; the test later expects it to
        // change to resume_survey.
        awaitUntil { open.text == form.getString(R.string.answer_survey) }
        tap(open)

        // The form starts the survey for a result, so its intent comes from
        // nextStartedActivityForResult.
        val survey = Robolectric.buildActivity(SurveyActivity::class.java,
            shadowOf(form).nextStartedActivityForResult.intent).setup().get()
        val questions = survey.findViewById<RecyclerView>(R.id.recycler_view_form_question)!!
        awaitUntil { (questions.adapter?.itemCount ?: 0) > 1 }
        // Only the first five rows, or fewer if the list is shorter, are searched for the numeric
        // question that takes the price.
        val price = (0 until minOf(questions.adapter!!.itemCount, 5)).map { questions.row(it) }
            .first { it is NumberItemView }
        price.findViewById<TextInputEditText>(R.id.edit_text_answer)!!.setText("4.50")
        shadowOf(survey).clickMenuItem(R.id.menu_save_survey)

        // Back on the form, as the survey screen's back arrow leads.
        val again = Robolectric.buildActivity(FormActivity::class.java, toForm).setup().get()
        // The label switches to resume_survey once the saved draft is loaded, and the in-progress
        // group is then shown.
        awaitUntil { again.findViewById<Button>(R.id.btn_open_survey)!!.text == again.getString(R.string.resume_survey) }
        assertEquals(View.VISIBLE, again.findViewById<View>(R.id.group_in_progress_items)!!.visibility)
    }
}
