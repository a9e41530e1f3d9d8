/*
 * Fetches an aggregated report from the remote service for a report template, and stores each
 * template that got a server response in the local database. sendReportRequest builds a Retrofit
 * call from the template and enqueues it. It returns two LiveData holders, which the callback
 * fills with either the report or an error type. saveReportTemplate runs on a background thread
 * and inserts the template's form and question before the template, so their row ids can be
 * linked. getReports reads the stored templates back on a background thread and reattaches each
 * form and question by id.
 */
package com.motorola.ptt.report.repository

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.gson.Gson
import com.motorola.ptt.MainApp
import com.motorola.ptt.database.AppDatabase
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.report.api.ReportApi
import com.motorola.ptt.report.dao.ReportTemplateDao
import com.motorola.ptt.report.model.Report
import com.motorola.ptt.report.model.ReportErrorType
import com.motorola.ptt.report.model.ReportTemplate
import com.motorola.ptt.report.remote.ReportErrorBody
import com.motorola.ptt.report.remote.ReportResponse
import com.motorola.ptt.repository.BaseRepository
import com.motorola.ptt.schedule.trade.form.dao.FormDao
import com.motorola.ptt.schedule.trade.form.dao.FormQuestionDao
import com.motorola.ptt.util.UrlUtils
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import okhttp3.ResponseBody
import org.jetbrains.anko.doAsync
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class ReportRepository(application: Application) : BaseRepository(application) {

    companion object {
        private const val TAG = "ReportRepository"
    }

    private val reportTemplateDao: ReportTemplateDao =
        AppDatabase.getInstance(application).reportTemplateDao()
    private val formDao: FormDao = AppDatabase.getInstance(application).formDao()
    private val questionDao: FormQuestionDao = AppDatabase.getInstance(application).formQuestionDao()
    private val api: ReportApi = Retrofit.Builder()
        .baseUrl(UrlUtils.getTradeBaseUrl(application))
        .client(client)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(ReportApi::class.java)
    /**
     * Uses Locale.US so the request dates keep the same yyyy-MM-dd digits whatever the device
     * locale is.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)

    private fun Long.toDateString() = dateFormat.format(this)

    /**
     * Returns null when the template is not complete. No call is then enqueued, and neither
     * LiveData returned by sendReportRequest ever receives a value.
     */
    private fun ReportTemplate.requestReport(): Call<ReportResponse>? {

        return if (isComplete())
            api.getReport(
                startDate?.toDateString(),
                endDate?.toDateString(),
                question?.remoteId,
                aggregationType.name,
                mainAxis.name
            )
        else null
    }

    /**
     * Any failure while reading or parsing the body, such as a body that is not JSON, yields null.
     * string() consumes the body, so it can be read only once.
     */
    private fun ResponseBody.toReportErrorBody() = try {
        Gson().fromJson(string(), ReportErrorBody::class.java)
    } catch (e: Exception) {
        null
    }

    /**
     * A missing body, error or description falls back to UNDEFINED. Otherwise the description is
     * mapped by ReportErrorType's companion extension.
     */
    private fun ResponseBody.toReportErrorType() =
        toReportErrorBody()?.error?.description?.let {
            with(ReportErrorType) { it.toReportErrorType() }
        } ?: ReportErrorType.UNDEFINED

    /**
     * Returns (report, errorType). A completed call posts to only one of them, so callers should
     * observe both.
     */
    fun sendReportRequest(template: ReportTemplate): Pair<MutableLiveData<Report>, MutableLiveData<ReportErrorType>> {
        val report: MutableLiveData<Report> = MutableLiveData()
        val errorType: MutableLiveData<ReportErrorType> = MutableLiveData()

        val call = template.requestReport()

        OLog.d(TAG, "Requesting report by template: $template")
        OLog.d(TAG, "Request: ${call?.request()}")

        call?.enqueue(object : Callback<ReportResponse> {
            // For transport failures, the current connectivity decides between NO_CONNECTION and
            // UNDEFINED. The template is not saved on this path.
            override fun onFailure(call: Call<ReportResponse>, t: Throwable) {
                OLog.e(TAG, "Couldn't get report: ${t.message}")
                errorType.postValue(
                    if (MainApp.getInstance().isNetworkAvailable())
                        ReportErrorType.UNDEFINED
                    else ReportErrorType.NO_CONNECTION
                )
            }

            override fun onResponse(call: Call<ReportResponse>, response: Response<ReportResponse>) {
                OLog.d(TAG, "Response: $response")

                // The template is saved on every HTTP response, including error status codes.
                saveReportTemplate(template)
                if (response.isSuccessful) {
                    report.postValue(response.body()?.toReport())
                } else {
                    // A null error body posts null rather than UNDEFINED.
                    errorType.postValue(response.errorBody()?.toReportErrorType())
                    OLog.d(TAG, "Couldn't get report.")
                }
            }
        })

        return report to errorType
    }

    private fun saveReportTemplate(reportTemplate: ReportTemplate) {
        doAsync {
            with(reportTemplate) {
                // Order matters here. The form is inserted first and its returned row id becomes
                // formId. The question is then tagged with that formId before its own insert
                // supplies questionId.
                formId = form?.also { formRemoteId = it.remoteId }?.let { formDao.insert(it) }
                question?.also { it.formId = formId }
                questionId = question?.let { questionDao.insert(it) }
                creationTimestamp = Calendar.getInstance().timeInMillis
                creationDate = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                    .format(creationTimestamp)
            }
            // The id is cleared so the template is inserted without reusing its current id.
            reportTemplate.id = null

            reportTemplateDao.insert(reportTemplate)
            OLog.d(TAG, "ReportTemplate saved: $reportTemplate")
        }
    }

    fun getReports(): LiveData<List<ReportTemplate>> {
        val reports = MutableLiveData<List<ReportTemplate>>()
        doAsync {
            // Only the form and question ids live on the template row. The objects themselves are
            // loaded by id and set on each returned template.
            reports.postValue(reportTemplateDao.getSortedTemplates().map {
                it.also {
                    it.formId?.let { formId -> it.form = formDao.selectById(formId) }
                    it.questionId?.let { questionId -> it.question = questionDao.selectById(questionId) }
                }
            })
        }

        return reports
    }
}
