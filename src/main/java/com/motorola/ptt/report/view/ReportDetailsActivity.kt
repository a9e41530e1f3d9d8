/*
 * Reads one report as JSON from the launching intent, stores it in ReportViewModel with a list of
 * colors per axis, and renders it through a table adapter or a graph adapter. Every option the
 * user can change lives in view model LiveData. The drawer, spinner and header dialog only write
 * those values, and the activity rebuilds the rows with reportRows whenever one of the observed
 * values changes. restoreState runs once every observer is attached, and saveState runs on each
 * pause.
 */
package com.motorola.ptt.report.view

import android.app.AlertDialog
import android.graphics.Color
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.motorola.ptt.BaseActivity
import com.motorola.ptt.R
import com.motorola.ptt.dialogs.ReportHeaderAdapter
import com.motorola.ptt.report.model.OrderType
import com.motorola.ptt.report.model.Report
import com.motorola.ptt.report.model.ReportAxisSelected
import com.motorola.ptt.report.model.ReportExhibition
import com.motorola.ptt.report.model.ReportOperation
import com.motorola.ptt.report.model.ReportOptions
import com.motorola.ptt.report.model.ReportOrder
import com.motorola.ptt.report.viewmodel.ReportViewModel
import com.motorola.ptt.util.averageOrNull
import com.motorola.ptt.util.mode
import com.motorola.ptt.util.setSafeOnClickListener

/**
 * Shows a report run: one row per header of the chosen axis, holding the operation (sum, average
 * or mode) over that header's values, ordered and shown as a table or a bar graph as the options
 * drawer sets.
 */
class ReportDetailsActivity : BaseActivity() {

    private lateinit var viewModel: ReportViewModel
    private lateinit var drawerManager: ReportOptionsDrawerManager
    private lateinit var graphAdapter: ReportNumberGraphAdapter
    private val tableAdapter = ReportNumberTableAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_report_details)
        setSupportActionBar(findViewById<Toolbar>(R.id.tool_bar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        viewModel = ViewModelProvider(this).get(ReportViewModel::class.java)
        val report = try {
            // A missing extra makes Gson return null, and malformed JSON throws. Both leave report
            // null, so the title and answer count stay empty and render shows nothing.
            Gson().fromJson(intent?.extras?.getString("extra_report_value"), Report::class.java)
        } catch (e: Exception) {
            null
        }
        viewModel.setReport(report)
        title = report?.template?.name
        findViewById<TextView>(R.id.text_view_report_answers).text = report?.numberOfAnswers?.toString()
        viewModel.setMainAxisColorList(palette(report?.values?.mainAxisHeader?.size ?: 0))
        viewModel.setCrossAxisColorList(palette(report?.values?.crossAxisHeader?.size ?: 0))

        graphAdapter = ReportNumberGraphAdapter(this, viewModel)
        drawerManager = ReportOptionsDrawerManager(this, viewModel)
        findViewById<RecyclerView>(R.id.recycler_view_report).layoutManager = LinearLayoutManager(this)

        setupAxisSpinner(report)
        findViewById<Button>(R.id.button_report_options).setSafeOnClickListener { drawerManager.openDrawer() }
        findViewById<Button>(R.id.button_report_headers).setSafeOnClickListener { showHeaderDialog() }

        // A new axis starts with all its headers chosen.
        var keepSelection = savedInstanceState != null && viewModel.spinnerItems.value != null
        viewModel.spinnerItems.observe(this, Observer {
            if (keepSelection) keepSelection = false else viewModel.selectAllHeaders()
        })
        // One observer serves all five values, so a change to the operation, order, direction,
        // display or chosen headers rebuilds the whole list.
        val render = Observer<Any?> { render() }
        listOf(viewModel.reportOperation, viewModel.reportOrder, viewModel.orderType,
            viewModel.reportExhibition, viewModel.headerPositions).forEach { it.observe(this, render) }
        viewModel.restoreState()
    }

    private fun setupAxisSpinner(report: Report?) {
        // Position 0 is the main axis, labeled from the template, or empty when that is unknown.
        // Position 1 is the cross axis. The listener below maps each position through
        // ReportAxisSelected.values().
        val labels = listOf(
            report?.template?.mainAxis?.let { getString(it.stringResource) } ?: "",
            getString(R.string.report_cross_axis_label)
        )
        findViewById<Spinner>(R.id.spinner_report_axis).apply {
            adapter = ArrayAdapter(this@ReportDetailsActivity, android.R.layout.simple_spinner_dropdown_item, labels)
            onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    val axis = ReportAxisSelected.values()[position]
                    // LiveData notifies observers even when the value is equal, and a Spinner
                    // reports its first selection on layout. The check keeps that first callback
                    // from publishing the current axis again.
                    if (viewModel.reportAxis.value != axis) viewModel.reportAxis.value = axis
                }

                override fun onNothingSelected(parent: AdapterView<*>?) = Unit
            }
        }
    }

    private fun showHeaderDialog() {
        // ReportHeaderAdapter edits the header choice directly in the view model, and OK only
        // closes the dialog.
        val list = RecyclerView(this).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = ReportHeaderAdapter(context, viewModel)
        }
        AlertDialog.Builder(this)
            .setView(list)
            .setPositiveButton(R.string.ok_label, null)
            .show()
    }

    private fun options() = ReportOptions(
        viewModel.reportOperation.value ?: ReportOperation.SUM,
        viewModel.reportOrder.value ?: ReportOrder.VALUE,
        viewModel.orderType.value ?: OrderType.DESCENDANT,
        viewModel.reportExhibition.value ?: ReportExhibition.TABLE
    )

    private fun render() {
        // Without a parsed report there is nothing to show, and the list keeps whatever adapter it
        // had.
        val values = viewModel.getReport()?.values ?: return
        val axis = viewModel.reportAxis.value ?: ReportAxisSelected.MAIN
        val headers = viewModel.spinnerItems.value.orEmpty()
        val rows = reportRows(values.values.orEmpty(), headers, axis,
            viewModel.headerPositions.value.orEmpty(), options())
        val recyclerView = findViewById<RecyclerView>(R.id.recycler_view_report)
        // The adapter is set on every render, so a switch between table and graph shows on the
        // next change.
        if (options().reportExhibition == ReportExhibition.GRAPH) {
            recyclerView.adapter = graphAdapter
            graphAdapter.setItems(rows)
        } else {
            recyclerView.adapter = tableAdapter
            tableAdapter.setItems(rows)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean =
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            true
        } else {
            super.onOptionsItemSelected(item)
        }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back first closes an open options drawer; only a second press leaves the screen.
        if (drawerManager.isOpenDrawer()) drawerManager.closeDrawer() else super.onBackPressed()
    }

    override fun onPause() {
        viewModel.saveState()
        super.onPause()
    }

    private fun palette(size: Int): List<Int> =
        (0 until size).map { Color.HSVToColor(floatArrayOf(it * 360f / size, 0.6f, 0.8f)) }

    companion object {
        private const val TAG = "ReportDetailsActivity"

        /**
         * The chosen headers of one axis with the operation over their values: a main-axis header
         * takes its row, a cross-axis header its column. Rows are ordered by value or name.
         */
        fun reportRows(
            values: List<List<Double>>,
            headers: List<String>,
            axis: ReportAxisSelected,
            positions: List<Int>,
            options: ReportOptions
        ): List<Pair<String, Double>> {
            // Positions are sorted, and those outside the headers are dropped. Example: values
            // [[1,2],[3,4],[5,6]], headers A, B, C, positions [2,0], MAIN and SUM give A=3.0 and
            // C=11.0. Ordered by value and descending, the result is C then A.
            val rows = positions.sorted().mapNotNull { index ->
                val title = headers.getOrNull(index) ?: return@mapNotNull null
                val cells = when (axis) {
                    ReportAxisSelected.MAIN -> values.getOrNull(index).orEmpty()
                    // A cross-axis header takes its index from every row and skips rows that are
                    // too short. Header 1 of the values above gets [2,4,6], whose average is 4.0.
                    ReportAxisSelected.CROSS -> values.mapNotNull { it.getOrNull(index) }
                }
                title to when (options.reportOperation) {
                    // An empty cell list sums to 0.0, and average and mode fall back to 0.0 when
                    // they give null.
                    ReportOperation.SUM -> cells.sum()
                    ReportOperation.AVERAGE -> cells.averageOrNull() ?: 0.0
                    ReportOperation.MODE -> cells.mode() ?: 0.0
                }
            }
            val ordered = when (options.reportOrder) {
                ReportOrder.VALUE -> rows.sortedBy { it.second }
                ReportOrder.NAME -> rows.sortedBy { it.first }
            }
            // DESCENDANT reverses the ascending list, so rows with equal keys also come out in
            // reverse position order.
            return if (options.orderType == OrderType.DESCENDANT) ordered.reversed() else ordered
        }
    }
}
