/*
 * Shows progress while a survey is sent, then shows the outcome. onCreate reads the survey JSON
 * from the launching intent, asks the SurveyViewModel to send it, and listens on RxBus for the
 * send result, whose status code picks one of three handlers. Each handler fills the screen, sets
 * progressState and reveals the hidden confirm button. Pressing that button logs progressState and
 * returns RESULT_OK with errorDescription under extra_survey_result. The RxBus subscription lasts
 * from onCreate until onDestroy disposes it.
 */
package com.motorola.ptt.schedule.trade.form.view

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.google.gson.Gson
import com.motorola.ptt.R
import com.motorola.ptt.analytics.AnalyticsWrapper
import com.motorola.ptt.bus.RxBus
import com.motorola.ptt.bus.event.SurveyRxEvent
import com.motorola.ptt.schedule.trade.form.remote.SurveyErrorBody
import com.motorola.ptt.schedule.trade.survey.model.Survey
import com.motorola.ptt.schedule.trade.survey.viewmodel.SurveyViewModel
import com.motorola.ptt.schedule.view.BaseProgressActivity
import com.motorola.ptt.util.setSafeOnClickListener
import io.reactivex.disposables.Disposable
import java.text.SimpleDateFormat
import java.util.Locale

class SurveyProgressActivity : BaseProgressActivity() {

    companion object {
        const val TAG = "SurveyProgressActivity"

        /**
         * Negative codes are local send failures; the four network ones lead to the no-connection
         * screen, while GENERIC_ERROR and any other status besides 200 go to handleError.
         */
        const val NO_INTERNET = -1
        const val GENERIC_ERROR = -2

        const val UNKNOWN_HOST = -3
        const val TIMEOUT = -4
        const val CONNECT_ERROR = -5

        /**
         * Compared against the error description in the server's error body by getErrorMessage.
         */
        const val FORM_ALREADY_ANSWERED = "formAlreadyAnswered"
        const val FORM_VERSION_MISMATCH = "formVersionMismatch"
        const val ANSWER_MISSING_PARENT = "missingParentQuestionAnswer"
    }

    private var survey: Survey? = null
    private var disposable: Disposable? = null
    private var surveyViewModel: SurveyViewModel? = null

    /**
     * Stays empty unless handleError runs, so success and no-connection results return an empty
     * extra.
     */
    private var errorDescription: String = ""
    /**
     * Starts as GENERIC_ERROR; each handler overwrites it before the button becomes visible, so
     * the logged value matches the screen that was shown.
     */
    private var progressState = AnalyticsWrapper.SurveyProgressState.GENERIC_ERROR

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.schedule_progress_screen)

        surveyViewModel = ViewModelProvider(this).get(SurveyViewModel::class.java)

        // Without extras no survey is sent, but the screen still waits for an event.
        survey = intent?.extras?.let { Gson().fromJson(it.getString("extra_survey_answers_value"), Survey::class.java) }
        survey?.let { surveyViewModel?.sendSurvey(it) }

        // The handlers post their view updates through runOnUiThread, so they work on whichever
        // thread delivers the event.
        disposable = RxBus.listen(SurveyRxEvent.EventSendSurvey::class.java).subscribe {
            when (it.statusCode) {
                CONNECT_ERROR, TIMEOUT, UNKNOWN_HOST, NO_INTERNET -> handleStatusNoInternet()
                200 -> handleStatusOK()
                else -> handleError(it.surveyError)
            }
        }
        findViewById<TextView>(R.id.text_view_event).text = getString(R.string.sending_answers_label)
        findViewById<Button>(R.id.btn_understand).setSafeOnClickListener {
            AnalyticsWrapper.logSurveyProgressState(progressState)
            val intent = Intent().apply {
                putExtra("extra_survey_result", errorDescription)
            }
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
        // Hidden until a result arrives, so the result can't be confirmed before the send
        // finishes.
        findViewById<Button>(R.id.btn_understand).visibility = View.INVISIBLE
    }

    override fun onDestroy() {
        disposable?.dispose()
        super.onDestroy()
    }

    private fun handleStatusOK() {
        progressState = AnalyticsWrapper.SurveyProgressState.OK
        runOnUiThread {
            findViewById<ProgressBar>(R.id.progress_bar).progress = 100
            findViewById<ImageView>(R.id.image_view_check).visibility = View.VISIBLE
            findViewById<Button>(R.id.btn_understand).visibility = View.VISIBLE
            findViewById<TextView>(R.id.text_view_event).text = getString(R.string.sent_answers_label, getEventTime())
        }
    }

    private fun handleStatusNoInternet() {
        progressState = AnalyticsWrapper.SurveyProgressState.NO_INTERNET
        runOnUiThread {
            findViewById<ProgressBar>(R.id.progress_bar).progress = 100
            findViewById<TextView>(R.id.text_view_error).text = getString(R.string.schedule_no_connection_title)
            findViewById<TextView>(R.id.text_view_error_description).text = getString(R.string.schedule_no_connection_description)
            findViewById<ImageView>(R.id.image_view_check).setImageResource(R.drawable.ic_circle_no_connection)
            findViewById<ImageView>(R.id.image_view_check).visibility = View.VISIBLE
            findViewById<Button>(R.id.btn_understand).visibility = View.VISIBLE
            findViewById<TextView>(R.id.text_view_error).visibility = View.VISIBLE
            findViewById<TextView>(R.id.text_view_error_description).visibility = View.VISIBLE
            findViewById<TextView>(R.id.text_view_event).text = getString(R.string.sent_answers_label, getEventTime())
        }
    }

    private fun handleError(surveyErrorBody: SurveyErrorBody?) {
        // Keeps the raw description for the caller, such as formAlreadyAnswered, while the screen
        // shows a resource message chosen by getErrorMessage.
        errorDescription = surveyErrorBody?.error?.description ?: ""
        runOnUiThread {
            findViewById<ProgressBar>(R.id.progress_bar).progress = 100
            findViewById<TextView>(R.id.text_view_error).text = getString(R.string.form_generic_error_send_title)
            findViewById<TextView>(R.id.text_view_error_description).text = getErrorMessage(surveyErrorBody?.error?.description)
            findViewById<ImageView>(R.id.image_view_check).setImageResource(R.drawable.ic_circle_generic_error)
            findViewById<ImageView>(R.id.image_view_check).visibility = View.VISIBLE
            findViewById<Button>(R.id.btn_understand).visibility = View.VISIBLE
            findViewById<TextView>(R.id.text_view_error).visibility = View.VISIBLE
            findViewById<TextView>(R.id.text_view_error_description).visibility = View.VISIBLE
            // Error results hide the event line instead of showing a sent time.
            findViewById<TextView>(R.id.text_view_event).visibility = View.GONE
        }
    }

    /**
     * Formats the current time as hours and minutes in the device locale, for example 14:05.
     */
    private fun getEventTime(): String = SimpleDateFormat("HH:mm", Locale.getDefault()).format(System.currentTimeMillis())

    /**
     * Besides choosing the message, this sets progressState; a null or unrecognized description,
     * including missingParentQuestionAnswer, falls through to the generic message and
     * GENERIC_ERROR.
     */
    private fun getErrorMessage(error: String?): String {
        return when (error) {
            FORM_ALREADY_ANSWERED -> {
                progressState = AnalyticsWrapper.SurveyProgressState.FORM_ALREADY_ANSWERED
                getString(R.string.error_survey_already_answered)
            }
            FORM_VERSION_MISMATCH -> {
                progressState = AnalyticsWrapper.SurveyProgressState.FORM_VERSION_MISMATCH
                getString(R.string.error_survey_version_mismatch)
            }
            else -> {
                progressState = AnalyticsWrapper.SurveyProgressState.GENERIC_ERROR
                getString(R.string.form_generic_error_send_description)
            }
        }
    }
}
