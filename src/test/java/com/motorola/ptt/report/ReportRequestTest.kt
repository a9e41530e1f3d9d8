/*
 * Covers two report pieces without the UI. The first is the repository's request sending, checked
 * against a RecordingServer whose address is written into the trade-server preference. The second
 * is the pure row computation of ReportDetailsActivity.reportRows. template() builds a May-long
 * SUM-by-region template for form 50, question 102, with the given name. date() parses yyyy-MM-dd
 * as midnight in the default time zone and returns its milliseconds.
 */
package com.motorola.ptt.report

import androidx.preference.PreferenceManager
import com.motorola.ptt.report.model.AggregationType
import com.motorola.ptt.report.model.AxisType
import com.motorola.ptt.report.model.OrderType
import com.motorola.ptt.report.model.ReportAxisSelected
import com.motorola.ptt.report.model.ReportExhibition
import com.motorola.ptt.report.model.ReportOperation
import com.motorola.ptt.report.model.ReportOptions
import com.motorola.ptt.report.model.ReportOrder
import com.motorola.ptt.report.model.ReportTemplate
import com.motorola.ptt.report.repository.ReportRepository
import com.motorola.ptt.report.view.ReportDetailsActivity
import com.motorola.ptt.schedule.RecordingServer
import com.motorola.ptt.schedule.trade.form.model.Form
import com.motorola.ptt.schedule.trade.form.model.FormQuestion
import java.text.SimpleDateFormat
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ReportRequestTest {

    private val app = RuntimeEnvironment.getApplication()
    private fun date(text: String) = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(text)!!.time
    private fun template(name: String?) = ReportTemplate(name = name, startDate = date("2024-05-01"),
        endDate = date("2024-05-31"), form = Form(remoteId = 50), question = FormQuestion(remoteId = 102),
        aggregationType = AggregationType.SUM, mainAxis = AxisType.REGION)

    @Test
    fun anIncompleteTemplateAsksForNothing() {
        RecordingServer().use { server ->
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("preference_trade_server_address", server.url).commit()

            // A template without a name counts as incomplete, and no request at all may reach the
            // server.
            ReportRepository(app).sendReportRequest(template(null))

            assertTrue(server.requests.isEmpty())
        }
    }

    @Test
    fun rowsFollowTheChosenAxisOperationAndOrder() {
        // Rows are the main-axis regions N, S and W; columns are the cross-axis labels A and B.
        // Sums per row are N 1+2=3, S 3+5=8 and W 3+9=12, so descending by value gives W, S, N.
        val values = listOf(listOf(1.0, 2.0), listOf(3.0, 5.0), listOf(3.0, 9.0))
        fun rows(axis: ReportAxisSelected, positions: List<Int>, operation: ReportOperation, order: ReportOrder, type: OrderType) =
            ReportDetailsActivity.reportRows(values, if (axis == ReportAxisSelected.MAIN) listOf("N", "S", "W") else listOf("A", "B"),
                axis, positions, ReportOptions(operation, order, type, ReportExhibition.TABLE))

        assertEquals(listOf("W" to 12.0, "S" to 8.0, "N" to 3.0),
            rows(ReportAxisSelected.MAIN, listOf(0, 1, 2), ReportOperation.SUM, ReportOrder.VALUE, OrderType.DESCENDANT))
        // Only positions 2 and 0 are kept. Ordering by name puts N before W whatever order the
        // positions came in.
        assertEquals(listOf("N" to 3.0, "W" to 12.0),
            rows(ReportAxisSelected.MAIN, listOf(2, 0), ReportOperation.SUM, ReportOrder.NAME, OrderType.ASCENDANT))
        // On the cross axis each column is reduced. A holds 1, 3, 3, whose mode is 3. B holds 2,
        // 5, 9 with no repeat and yields 2, so ascending by value puts B first.
        assertEquals(listOf("B" to 2.0, "A" to 3.0),
            rows(ReportAxisSelected.CROSS, listOf(0, 1), ReportOperation.MODE, ReportOrder.VALUE, OrderType.ASCENDANT))
        // Column B averaged is (2 + 5 + 9) / 3 = 16/3, compared within 1e-9 since the division is
        // inexact.
        assertEquals(16.0 / 3, rows(ReportAxisSelected.CROSS, listOf(1), ReportOperation.AVERAGE,
            ReportOrder.VALUE, OrderType.ASCENDANT).single().second, 1e-9)
    }
}
