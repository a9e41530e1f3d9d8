/*
 * Controls the end-side options drawer of the report details screen and routes its choices to the
 * view model. Views are looked up once, when the manager is constructed, so the activity's layout
 * must already be set; any view not found stays null and its steps are skipped. openDrawer opens
 * the drawer and then wires the operation and exhibition radio groups and a fresh order list.
 * closeDrawer and isOpenDrawer act on the same end-side drawer.
 */
package com.motorola.ptt.report.view

import android.view.MenuItem
import android.widget.RadioGroup
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import com.motorola.ptt.R
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.report.model.ReportExhibition
import com.motorola.ptt.report.model.ReportOperation
import com.motorola.ptt.report.model.ReportOrder
import com.motorola.ptt.report.viewmodel.ReportViewModel

class ReportOptionsDrawerManager(val activity: ReportDetailsActivity,
                                 val viewModel: ReportViewModel) :
    NavigationView.OnNavigationItemSelectedListener {

    companion object {
        private const val TAG = "ReportOptionsDrawerManager"
    }

    private val reportDrawer: DrawerLayout? = activity.findViewById(R.id.report_filter)
    private val recyclerViewOrder: RecyclerView? = activity.findViewById(R.id.recycler_view_order)
    private val radioGroupOperation: RadioGroup? = activity.findViewById(R.id.radio_group_operation)
    private val radioGroupExhibition: RadioGroup? = activity.findViewById(R.id.radio_group_exhibition)

    fun openDrawer() {
        OLog.d(TAG, "Opening right drawer in report details.")

        reportDrawer?.openDrawer(GravityCompat.END, true)

        radioGroupOperation?.let {
            // Listeners are set again on each opening and replace the previous ones; the checked
            // button id is mapped through the ReportOperation extension and posted to the view
            // model.
            it.setOnCheckedChangeListener { _, radioButtonId ->
                viewModel.reportOperation.postValue(with(ReportOperation) { radioButtonId.toReportOperation() })
            }
        }

        recyclerViewOrder?.let {
            it.layoutManager = LinearLayoutManager(it.context)
            // A new adapter is built on every opening and filled with all ReportOrder values in
            // declaration order.
            it.adapter = ReportOrderAdapter(activity, viewModel).apply {
                setItems(ReportOrder.values().toList())
            }
        }

        radioGroupExhibition?.let {
            it.setOnCheckedChangeListener { _, radioButtonId ->
                viewModel.reportExhibition.postValue(with(ReportExhibition) { radioButtonId.toReportExhibition() })
            }
        }
    }

    fun closeDrawer() {
        OLog.d(TAG, "Closing right drawer in report details.")
        reportDrawer?.closeDrawer(GravityCompat.END, true)
    }

    /**
     * Reports false when the drawer view was not found.
     */
    fun isOpenDrawer() = reportDrawer?.isDrawerOpen(GravityCompat.END) ?: false

    /**
     * Every navigation item counts as handled, and nothing else happens on selection.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean = true
}
