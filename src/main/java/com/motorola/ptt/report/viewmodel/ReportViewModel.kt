/*
 * Holds the state of a report screen: the fetched report and its error, the user's display
 * choices, and which axis headers are selected. createReport sends a template through the
 * repository and forwards both halves of the result. saveState copies the display choices into
 * private fallbacks, and restoreState posts them back, so the choices survive a rebuilt view while
 * this view model lives. Each reportAxis change rebuilds spinnerItems from the stored report and
 * clears the header selection. updateHeaders and selectAllHeaders edit that selection by index.
 * Color lists and maps are set by callers and read back for the axis opposite the selected one.
 */
package com.motorola.ptt.report.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import com.motorola.ptt.report.model.OrderType
import com.motorola.ptt.report.model.Report
import com.motorola.ptt.report.model.ReportAxisSelected
import com.motorola.ptt.report.model.ReportErrorType
import com.motorola.ptt.report.model.ReportExhibition
import com.motorola.ptt.report.model.ReportOperation
import com.motorola.ptt.report.model.ReportOrder
import com.motorola.ptt.report.model.ReportTemplate
import com.motorola.ptt.report.repository.ReportRepository
import com.motorola.ptt.util.map
import com.motorola.ptt.util.plusAssign
import com.motorola.ptt.util.updateWith

class ReportViewModel(application: Application): AndroidViewModel(application) {

    private val reportRepository = ReportRepository(application)

    val reportMediator = MediatorLiveData<Report>()
    val reportError = MediatorLiveData<ReportErrorType>()

    val reportOperation = MutableLiveData<ReportOperation>()
    val reportOrder = MutableLiveData<ReportOrder>()
    val orderType = MutableLiveData<OrderType>()
    val reportExhibition = MutableLiveData<ReportExhibition>()
    val reportAxis = MutableLiveData<ReportAxisSelected>()
    val searchQuery = MutableLiveData<String>()
    val headerPositions = MutableLiveData<List<Int>>()

    private var mainAxisColorList : List<Int> = emptyList()
    private var crossAxisColorList : List<Int> = emptyList()

    private var mainAxisColorMap : MutableMap<String, Int>? = null
    private var crossAxisColorMap : MutableMap<String, Int>? = null

    /**
     * Source for spinnerItems; only setReport assigns it, since createReport's report is a local
     * value.
     */
    private var report : Report? = null

    private var headerSearchFilter : String? = null

    /**
     * Defaults until saveState runs, so an early restoreState posts MAIN, SUM, VALUE, DESCENDANT,
     * TABLE and an empty query.
     */
    private var reportAxisValue : ReportAxisSelected = ReportAxisSelected.MAIN

    private var reportOperationValue : ReportOperation = ReportOperation.SUM

    private var reportOrderValue : ReportOrder = ReportOrder.VALUE

    private var orderTypeValue : OrderType = OrderType.DESCENDANT

    private var reportExhibitionValue : ReportExhibition = ReportExhibition.TABLE

    private var searchQueryValue : String = ""

    private var headerPositionsValue : List<Int>? = null

    /**
     * On each axis change the headers are emptied first, then the chosen axis's header names are
     * taken from the stored report, or null when no report is set.
     */
    val spinnerItems: MutableLiveData<List<String>?> = reportAxis.map { axis ->
        clearAllHeaders()
        report?.values?.let { data ->
            when (axis) {
                ReportAxisSelected.MAIN -> data.mainAxisHeader
                ReportAxisSelected.CROSS -> data.crossAxisHeader
                else -> null
            }
        }
    }

    fun getMainAxisColorList(): List<Int> {
        return mainAxisColorList
    }

    fun setMainAxisColorList(list: List<Int>) {
        this.mainAxisColorList = list
    }

    fun getCrossAxisColorList(): List<Int> {
        return crossAxisColorList
    }

    fun setCrossAxisColorList(list: List<Int>) {
        this.crossAxisColorList = list
    }

    fun getMainAxisColorMap(): MutableMap<String, Int>? {
        return mainAxisColorMap
    }

    fun setMainAxisColorMap(map: MutableMap<String, Int>?) {
        this.mainAxisColorMap = map
    }

    fun getCrossAxisColorMap(): MutableMap<String, Int>? {
        return crossAxisColorMap
    }

    fun setCrossAxisColorMap(map: MutableMap<String, Int>?) {
        this.crossAxisColorMap = map
    }

    fun getReport(): Report? {
        return report
    }

    fun setReport(report: Report?) {
        this.report = report
    }

    fun getHeaderSearchFilter(): String? {
        return headerSearchFilter
    }

    fun setHeaderSearchFilter(filter: String?) {
        this.headerSearchFilter = filter
    }

    fun createReport(template : ReportTemplate) {
        // The repository returns the report and the error together; each goes to its own mediator.
        val (report, error) = reportRepository.sendReportRequest(template)
        reportMediator.updateWith(report)
        reportError.updateWith(error)
    }

    fun saveState() {
        // A LiveData with no value yet keeps the earlier saved value rather than storing null.
        reportAxisValue = reportAxis.value ?: reportAxisValue
        reportOperationValue = reportOperation.value ?: reportOperationValue
        reportOrderValue = reportOrder.value ?: reportOrderValue
        orderTypeValue = orderType.value ?: orderTypeValue
        reportExhibitionValue = reportExhibition.value ?: reportExhibitionValue
        searchQueryValue = searchQuery.value ?: searchQueryValue
        headerPositionsValue = headerPositions.value ?: headerPositionsValue
    }

    /**
     * postValue applies these later on the main thread. A saved headerPositions is posted after
     * reportAxis, so the restored selection lands after the axis change has cleared the headers;
     * with none saved yet, the selection the new axis got stays.
     */
    fun restoreState() {
        reportAxis.postValue(reportAxisValue)
        reportOperation.postValue(reportOperationValue)
        reportOrder.postValue(reportOrderValue)
        orderType.postValue(orderTypeValue)
        reportExhibition.postValue(reportExhibitionValue)
        searchQuery.postValue(searchQueryValue)
        headerPositionsValue?.let { headerPositions.postValue(it) }
    }

    // Colors belong to the axis opposite to the selected one
    fun getColorsOfCurrentAxis() = when (reportAxis.value) {
        ReportAxisSelected.CROSS -> mainAxisColorList
        ReportAxisSelected.MAIN -> crossAxisColorList
        else -> null
    }

    /**
     * Same axis swap as the color lists, applied to the title-to-color maps.
     */
    fun getColorFromTitleMap() = when (reportAxis.value) {
        ReportAxisSelected.CROSS -> mainAxisColorMap
        ReportAxisSelected.MAIN -> crossAxisColorMap
        else -> null
    }

    /**
     * With no selection yet, both branches yield null. minus drops only the first matching index,
     * e.g. [2, 5] without 5 becomes [2].
     */
    fun updateHeaders(position: Int, isChecked: Boolean) {
        headerPositions.value = if (isChecked) {
            headerPositions.value?.plusAssign(position)
        } else {
            headerPositions.value?.minus(position)
        }
    }

    /**
     * The spinnerItems mapping calls this, so a selection does not carry over to the newly chosen
     * axis.
     */
    fun clearAllHeaders() {
        headerPositions.value = emptyList()
    }

    fun selectAllHeaders() {
        // Three spinner items give [0, 1, 2]; with no items the selection becomes empty.
        headerPositions.value = spinnerItems.value?.indices?.toList() ?: emptyList()
    }

    companion object {

        private const val TAG = "ReportViewModel"
    }
}
