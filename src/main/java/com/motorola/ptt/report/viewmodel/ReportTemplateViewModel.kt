/*
 * Fetches forms, one form's full content and report templates for views that observe the public
 * mediators. getForms and getQuestions each attach a fresh repository LiveData as the only source
 * of their mediator and detach the previous one, so a repeated call replaces the old feed instead
 * of adding a second. A fixed observer copies each emission into the mediator. getReportTemplates
 * hands the repository's report list to reportTemplatesMediator through updateWith.
 */
package com.motorola.ptt.report.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.motorola.ptt.report.model.ReportTemplate
import com.motorola.ptt.report.repository.ReportRepository
import com.motorola.ptt.schedule.trade.form.model.Form
import com.motorola.ptt.schedule.trade.form.model.FormTheme
import com.motorola.ptt.schedule.trade.form.repository.FormRepository
import com.motorola.ptt.util.updateWith
import java.util.Calendar

class ReportTemplateViewModel(application: Application): AndroidViewModel(application) {

    private val formRepository = FormRepository(application)

    private val reportRepository = ReportRepository(application)

    val formsMediator = MediatorLiveData<List<Form>>()
    val currentFormMediator = MediatorLiveData<Form>()

    val reportTemplatesMediator = MediatorLiveData<List<ReportTemplate>>()

    /**
     * The LiveData now attached to each mediator, kept so the next call can detach it; null before
     * the first call.
     */
    private var formsSource: LiveData<*>? = null
    private var currentFormSource: LiveData<*>? = null

    /**
     * postValue stores the current time later on the main thread, so value is still null right
     * after construction.
     */
    val startDate = MutableLiveData<Long>().apply { val calendar = Calendar.getInstance(); postValue(calendar.timeInMillis) }
    val endDate = MutableLiveData<Long>().apply { val calendar = Calendar.getInstance(); postValue(calendar.timeInMillis) }

    private val formSummaryMediatorObserver = object : Observer<List<Form>> {
        override fun onChanged(forms: List<Form>) {
            formsMediator.value = forms
        }
    }

    private val currentFormMediatorObserver = object : Observer<Form?> {
        override fun onChanged(form: Form?) {
            currentFormMediator.value = form
        }
    }

    fun getForms(theme : FormTheme, isActive : Boolean) {
        // Active forms are requested with status 1; otherwise null is passed as the status.
        val status = if (isActive) { 1 } else  { null }
        val forms = formRepository.getForms(theme.name, status)
        // The previous call's LiveData is removed, so only the latest one feeds formsMediator.
        formsSource?.let { formsMediator.removeSource(it) }
        formsSource = forms
        formsMediator.addSource(forms, formSummaryMediatorObserver)
    }

    fun getQuestions(form: Form) {
        // Detaching first stops a late emission for the previous form from overwriting the newly
        // requested one.
        currentFormSource?.let { currentFormMediator.removeSource(it) }
        // A form without a remoteId is looked up with id 0.
        val completeForm = formRepository.getCompleteForm(form.remoteId ?: 0L)
        currentFormSource = completeForm
        currentFormMediator.addSource(completeForm, currentFormMediatorObserver)
    }

    fun getReportTemplates() {
        reportTemplatesMediator.updateWith(reportRepository.getReports())
    }



    companion object {

        private const val TAG = "ReportTemplateViewModel"
    }
}
