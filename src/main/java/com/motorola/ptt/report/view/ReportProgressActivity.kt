/*
 * Shows a waiting screen while a report is built from a template passed in the launching intent,
 * then switches it to a success or an error state. onCreate parses the template JSON. Only if that
 * yields a template does bind ask the ReportViewModel to create the report and observe its report
 * and error LiveData. Each report received goes through validate, which switches the screen to the
 * error state through show at its first failed check. A report whose isOk holds gets the success
 * state and a button that opens ReportDetailsActivity with the report as JSON.
 */
package com.motorola.ptt.report.view

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModelProvider
import com.google.gson.Gson
import com.motorola.ptt.BaseActivity
import com.motorola.ptt.R
import com.motorola.ptt.report.model.Report
import com.motorola.ptt.report.model.ReportErrorType
import com.motorola.ptt.report.model.ReportTemplate
import com.motorola.ptt.report.viewmodel.ReportViewModel
import com.motorola.ptt.util.setSafeOnClickListener

class ReportProgressActivity : BaseActivity() {

    /**
     * Stays null when the intent carries no template or its JSON fails to parse, and then bind is
     * never called.
     */
    private var reportTemplate: ReportTemplate? = null
    private var reportViewModel: ReportViewModel? = null
    /**
     * Shared by getExtras for parsing the template and by the success button for serializing the
     * report.
     */
    val gson = Gson()

    companion object {

        private const val TAG = "ReportProgressActivity"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.schedule_progress_screen)
        reportViewModel = ViewModelProvider(this).get(ReportViewModel::class.java)

        // The waiting state is set before any observer can fire, so a later success or error state
        // overwrites it.
        findViewById<Button>(R.id.btn_understand).visibility = View.GONE
        findViewById<ProgressBar>(R.id.progress_bar).visibility = View.VISIBLE
        findViewById<TextView>(R.id.text_view_event).text =
            getString(R.string.report_being_retrieved)

        intent.extras?.let { getExtras(it) }

        reportTemplate?.let { reportTemplate ->
            reportViewModel?.let { viewModel -> bind(viewModel, reportTemplate) }
        }
    }

    private fun bind(viewModel: ReportViewModel, reportTemplate: ReportTemplate) {
        // Observers are registered after the request, and LiveData still delivers a value set
        // before observation once the activity is active.
        viewModel.createReport(reportTemplate)
        observe(viewModel.reportMediator) { report ->
            report.template = reportTemplate
            // validate returns nothing; it only switches the screen to the error state, and the
            // isOk check below is evaluated separately.
            validate(report)
            if (report.isOk()) {
                report.values?.sort()
                findViewById<TextView>(R.id.text_view_event).visibility = View.VISIBLE
                findViewById<TextView>(R.id.text_view_event).text =
                    getString(R.string.report_retrieved_successfully)
                findViewById<ImageView>(R.id.image_view_check).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.image_view_check).setImageResource(R.drawable.ic_circle_check)
                findViewById<ProgressBar>(R.id.progress_bar).visibility = View.INVISIBLE
                findViewById<Button>(R.id.btn_understand).apply {
                    visibility = View.VISIBLE

                    setSafeOnClickListener {
                        Intent(
                            context,
                            ReportDetailsActivity::class.java
                        ).apply {
                            putExtra("extra_report_value", gson.toJson(report))
                            startActivity(this)
                        }
                    }
                }
            }
        }
        observe(viewModel.reportError) { reportErrorType ->
            show(reportErrorType)
        }
    }

    /**
     * Stops at the first failed check, so only one error is shown. A positive answer count needs a
     * matrix whose row count equals the main-axis header size and whose rows each match the
     * cross-axis header size. For example, headers of 3 and 2 entries need 3 rows of 2 values
     * each.
     */
    fun validate(report: Report) {
        val numberOfAnswers = report.numberOfAnswers
        when {
            // A null count is inconsistent, zero means empty and a negative count is inconsistent.
            // The order matters because the comparison below needs the null case removed first.
            numberOfAnswers == null ->
                show(ReportErrorType.REPORT_INCONSISTENT)
            numberOfAnswers == 0L ->
                show(ReportErrorType.REPORT_EMPTY)
            numberOfAnswers < 0L ->
                show(ReportErrorType.REPORT_INCONSISTENT)
            else -> report.values.let { matrix ->
                if (matrix == null) {
                    show(ReportErrorType.REPORT_INCONSISTENT)
                    return
                }
                matrix.mainAxisHeader.let { mainAxisHeader ->
                    if (mainAxisHeader == null || mainAxisHeader.isEmpty()) {
                        show(
                            ReportErrorType.REPORT_MAIN_AXIS_HEADER_EMPTY
                        )
                        return
                    }

                    matrix.crossAxisHeader.let { crossAxisHeader ->

                        if (crossAxisHeader == null ||
                            crossAxisHeader.isEmpty()
                        ) {
                            show(ReportErrorType.REPORT_CROSS_AXIS_HEADER_EMPTY)
                            return
                        }
                        // Null values give null, which never equals the header size, so a missing
                        // value list is reported as inconsistent here.
                        if (matrix.values?.size != mainAxisHeader.size) {
                            show(ReportErrorType.REPORT_INCONSISTENT)
                            return
                        }
                        if (matrix.values.orEmpty().any { row ->
                                row.size != crossAxisHeader.size
                            }
                        ) {
                            show(ReportErrorType.REPORT_INCONSISTENT)
                            return
                        }
                    }
                }
            }
        }
    }

    /**
     * Reached from validate and from the view model's error LiveData. It replaces the waiting or
     * success state with the error icon and the message resource carried by errorType, and the
     * button then only leaves the screen.
     */
    fun show(errorType: ReportErrorType) {
        findViewById<Button>(R.id.btn_understand).apply {
            visibility = View.VISIBLE
            setSafeOnClickListener {
                onBackPressed()
            }
        }
        findViewById<ProgressBar>(R.id.progress_bar).visibility = View.INVISIBLE
        findViewById<ImageView>(R.id.image_view_check).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.image_view_check).setImageResource(R.drawable.ic_schedule_error)
        findViewById<TextView>(R.id.text_view_event).visibility = View.GONE
        findViewById<TextView>(R.id.text_view_error).visibility = View.VISIBLE
        findViewById<TextView>(R.id.text_view_error).text =
            getString(errorType.stringResource)
        findViewById<TextView>(R.id.text_view_error).setTextColor(
            ContextCompat.getColor(this, R.color.error)
        )
    }

    private fun getExtras(extras: Bundle) {
        try {
            // Any exception is swallowed, so a malformed extra leaves reportTemplate null and the
            // screen is never bound.
            reportTemplate = gson.fromJson(
                extras.getString("extra_report_template_value"),
                ReportTemplate::class.java
            )
        } catch (e: Exception) {
            // GSON Exception
        }
    }

    /**
     * Ties the observation to this activity's lifecycle and drops null emissions, so callbacks
     * only ever get non-null values.
     */
    private fun <A> observe(liveData: LiveData<A>, onChange: (A) -> Unit) {
        liveData.observe(this) { it?.let { t -> onChange(t) } }
    }
}
