/*
 * Checks that ReportViewModel sums survey answers by region. Three price answers are sent to form
 * 11, and a template covering the present moment is created that sums question 110 along the
 * region axis. The report published on reportMediator is then awaited and its counts, headers,
 * cells and sums are compared. Sign-in with features runs before the test, and the signed-in REST
 * layer is stopped after it.
 */
package com.motorola.ptt.report.viewmodel

import com.motorola.ptt.report.model.AggregationType
import com.motorola.ptt.report.model.AxisType
import com.motorola.ptt.report.model.ReportTemplate
import com.motorola.ptt.repository.SignedInRest
import com.motorola.ptt.schedule.trade.form.model.Form
import com.motorola.ptt.schedule.trade.form.model.FormQuestion
import com.motorola.ptt.schedule.trade.survey.repository.awaitValue
import com.motorola.ptt.schedule.trade.survey.repository.sendSurvey
import com.motorola.ptt.schedule.trade.survey.repository.signInWithFeatures
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ReportViewModelTest {

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun signIn() = signInWithFeatures()

    @After
    fun stop() = SignedInRest.stop()

    @Test
    fun aReportAddsUpTodaysAnswersByRegion() {
        // Price check (form 11) at Central Market and Corner Store (region Capital), Coastal Supermarket (Coast).
        listOf(1L to "2.5", 2L to "1.5", 3L to "3").forEach { (pos, price) ->
            assertEquals(200, sendSurvey(app, 11, pos) { if (it.remoteId == 110L) price else null }.statusCode)
        }
        val now = System.currentTimeMillis()
        val viewModel = ReportViewModel(app)

        // The start and end dates are the same instant, taken after all three answers were sent.
        viewModel.createReport(ReportTemplate(name = "Prices", startDate = now, endDate = now,
            form = Form(remoteId = 11), question = FormQuestion(remoteId = 110),
            aggregationType = AggregationType.SUM, mainAxis = AxisType.REGION))

        val report = viewModel.reportMediator.awaitValue()
        assertEquals(3L, report.numberOfAnswers)
        assertEquals(listOf("Capital", "Coast"), report.values?.mainAxisHeader)
        assertEquals(listOf("Price"), report.values?.crossAxisHeader)
        // The Capital cell is 2.5 + 1.5 = 4.0 and the Coast cell is 3.0. So the Capital row sums
        // to 4.0 and the Price column sums to 4.0 + 3.0 = 7.0.
        assertEquals(listOf(listOf(4.0), listOf(3.0)), report.values?.values)
        // A region's row total and the price column over both regions.
        assertEquals(listOf(4.0, 7.0), listOf("Capital", "Price").map { report.values!!.getSum(it) })
    }
}
