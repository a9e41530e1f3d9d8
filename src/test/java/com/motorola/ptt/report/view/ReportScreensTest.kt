/*
 * Drives the reports feature through its screens, from one recorded survey answer to the table on
 * the details screen. The schedule portal is started and a survey answer is sent. The reports list
 * is then opened in the main activity and a template is filled in on NewReportActivity. The
 * progress screen leads on to ReportDetailsActivity. Each later screen is built by Robolectric
 * from the intent the previous screen started, so the steps only work in this order.
 */
package com.motorola.ptt.report.view

import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.gson.JsonParser
import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.report.viewmodel.ReportViewModel
import com.motorola.ptt.repository.SignedInRest.awaitUntil
import com.motorola.ptt.repository.SignedInRest.tap
import com.motorola.ptt.schedule.SchedulePortal
import com.motorola.ptt.schedule.row
import com.motorola.ptt.schedule.trade.survey.repository.option
import com.motorola.ptt.schedule.trade.survey.repository.sendSurvey
import com.motorola.ptt.ui.NavigationDrawerManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class ReportScreensTest {

    @After
    fun signOut() = SchedulePortal.stop()

    /**
     * Selects the first adapter position whose item equals the label, and throws
     * NoSuchElementException if there is none. Idling the main looper afterwards lets the
     * selection callbacks queued there run before the test reads any view that depends on the
     * choice.
     */
    private fun Spinner.choose(label: String) {
        val position = (0 until adapter.count).first { adapter.getItem(it) == label }
        setSelection(position)
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    /**
     * A shelf survey counted 12 facings at the Capital's point of sale today; a template made on
     * the reports list's create button runs through the progress screen to the details screen.
     */
    @Test
    fun aNewTemplateIsRunAndItsReportOpens() {
        SchedulePortal.start()
        val main = SchedulePortal.openSchedule().first
        // The test goes on only once sign-in has produced an employee id other than -1 and the
        // report feature flag is on.
        awaitUntil { MainApp.getInstance().myEmployeeId != -1L && MainApp.isReportFeatureOn() }
        val app = RuntimeEnvironment.getApplication()
        // The lambda answers question 100 with "12" and question 101 with the option labelled
        // "Gondola", and returns null for every other question. The server must reply 200.
        assertEquals(200, sendSurvey(app, 10, 1) {
            when (it.remoteId) {
                100L -> "12"
                101L -> it.option("Gondola")
                else -> null
            }
        }.statusCode)

        // What the drawer's Reports item does once the drawer closes.
        main.get().replaceListFragment(NavigationDrawerManager.DrawerAction.REPORTS.id)
        // This is a lambda rather than a value, so each call queries the fragment manager again
        // while the list fragment is still being attached.
        val reports = { main.get().supportFragmentManager.fragments.filterIsInstance<ReportListFragment>() }
        awaitUntil { reports().any { it.view != null } }
        val list = reports().single()
        val create = list.requireView().findViewById<FloatingActionButton>(R.id.fab_create_template)!!
        // The create button is tapped again and again until a started activity shows up.
        awaitUntil {
            tap(create)
            shadowOf(main.get()).nextStartedActivity != null
        }
        // Robolectric's nextStartedActivity removes the intent it returns, so the check in the
        // wait loop used up the first intent. One more tap queues a fresh intent for building
        // NewReportActivity.
        tap(create)
        val template = Robolectric.buildActivity(NewReportActivity::class.java,
            shadowOf(main.get()).nextStartedActivity).setup().get()
        val forms = template.findViewById<Spinner>(R.id.spinner_form)!!
        val choose = app.getString(R.string.choose_an_option)
        // The form spinner must hold exactly one "choose an option" placeholder entry.
        assertEquals(1, (0 until forms.adapter.count).count { forms.adapter.getItem(it) == choose })
        val send = template.findViewById<Button>(R.id.send_btn)!!
        // Sending stays disabled until a form and a question are chosen and a name is entered; the
        // test then asserts it is enabled.
        assertFalse(send.isEnabled)
        forms.choose("Shelf survey")
        val question = template.findViewById<Spinner>(R.id.spinner_question)!!
        // The question spinner fills only after a form is chosen, so the test waits until
        // "Facings" appears before selecting it.
        awaitUntil { (0 until question.adapter.count).any { question.adapter.getItem(it) == "Facings" } }
        question.choose("Facings")
        template.findViewById<EditText>(R.id.edit_text_report_name)!!.setText("Facings by region")
        assertTrue(send.isEnabled)
        tap(send)

        val progress = Robolectric.buildActivity(ReportProgressActivity::class.java,
            shadowOf(template).nextStartedActivity).setup().get()
        val understand = progress.findViewById<Button>(R.id.btn_understand)!!
        awaitUntil { understand.visibility == android.view.View.VISIBLE }
        tap(understand)
        val details = shadowOf(progress).nextStartedActivity
        assertEquals(ReportDetailsActivity::class.java.name, details.component?.className)
        // The report reaches the details screen as JSON in the extra_report_value extra. It counts
        // the one answer sent above and carries the name typed into the template.
        val report = JsonParser.parseString(details.getStringExtra("extra_report_value")).asJsonObject
        assertEquals(1L, report["numberOfAnswers"].asLong)
        assertEquals("Facings by region", report["template"].asJsonObject["name"].asString)
        val screen = Robolectric.buildActivity(ReportDetailsActivity::class.java, details).setup().get()
        val table = screen.findViewById<RecyclerView>(R.id.recycler_view_report)!!
        assertEquals(1, table.adapter!!.itemCount)
        // The single table row has the title Capital and the value 12, which is the answer sent
        // earlier.
        assertEquals(listOf("Capital", "12"), listOf(R.id.text_view_report_item_title, R.id.text_view_report_item_value)
            .map { table.row(0).findViewById<TextView>(it)!!.text.toString() })

        // Opening the options again leaves the order rows watching the chosen order no more often.
        val viewModel = ViewModelProvider(screen).get(ReportViewModel::class.java)
        // Each call opens a new options drawer on the same screen and view model and fetches row 1
        // of the order list. It then reads, through reflection, the size of the private mObservers
        // map of the reportOrder LiveData. Two equal results mean the second opening added no
        // observers.
        val watchers = {
            ReportOptionsDrawerManager(screen, viewModel).openDrawer()
            screen.findViewById<RecyclerView>(R.id.recycler_view_order)!!.row(1)
            ReflectionHelpers.callInstanceMethod<Int>(ReflectionHelpers.getField<Any>(viewModel.reportOrder, "mObservers"), "size")
        }
        assertEquals(watchers(), watchers())
    }
}
