/*
 * Shows one form's details together with its surveys: a draft still being answered and the ones
 * already sent. The form and an optional task arrive as JSON extras. updateView fills the header
 * and builds fresh adapters, and the surveys observer then sorts incoming surveys into those
 * adapters and sets group visibility and the button label. The survey list is reloaded on every
 * resume and after each successful send event. The button opens SurveyActivity for a result, and
 * that result may swap in a new form or close this screen.
 */
package com.motorola.ptt.schedule.trade.form.view

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.Group
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.motorola.ptt.BaseActivity
import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.analytics.AnalyticsWrapper
import com.motorola.ptt.bus.RxBus
import com.motorola.ptt.bus.event.SurveyRxEvent
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.schedule.task.model.Task
import com.motorola.ptt.schedule.task.model.TaskStatus
import com.motorola.ptt.schedule.trade.form.model.Form
import com.motorola.ptt.schedule.trade.survey.model.Survey
import com.motorola.ptt.schedule.trade.survey.view.SurveyActivity
import com.motorola.ptt.schedule.trade.survey.view.SurveyAdapter
import com.motorola.ptt.schedule.trade.survey.viewmodel.SurveyViewModel
import com.motorola.ptt.util.DateUtils
import com.motorola.ptt.util.setSafeOnClickListener
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer

class FormActivity : BaseActivity() {

    /**
     * The same instance parses the incoming extras and serializes the form and draft for
     * SurveyActivity.
     */
    private val gson = Gson()
    /**
     * This holds the RxBus send-event subscription until onDestroy.
     */
    private var disposable: Disposable? = null
    /**
     * Both adapters are replaced on every updateView call, and the observer fills whichever
     * instances are current.
     */
    private var surveysAdapter: SurveyAdapter? = null
    private var workingSurveyAdapter: SurveyAdapter? = null
    private var sentSurveysAdapter: Survey? = null
    /**
     * The observer changes this in place (isSent becomes true once sent surveys exist), and
     * onActivityResult may replace it.
     */
    private var currentForm: Form? = null
    /**
     * This is the working draft handed to SurveyActivity; null means a new survey gets started.
     */
    private var currentSurvey: Survey? = null
    /**
     * A null task puts no limit on answering; otherwise the task must be WORKING (see
     * isSurveyAnswerable).
     */
    private var currentTask: Task? = null
    private var surveyViewModel: SurveyViewModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_form)
        setSupportActionBar(findViewById<View>(R.id.tool_bar) as Toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        surveyViewModel = ViewModelProvider(this).get(SurveyViewModel::class.java)
        title = getString(R.string.survey_details)

        // A parse failure is only logged and leaves the field null; with a null form the header
        // stays empty and onResume logs an error.
        intent?.extras?.apply {
            try {
                currentForm = gson.fromJson<Form>(getString("extra_form_value"), Form::class.java)
            } catch (e: Exception) {
                OLog.e(TAG, "Could not parse current form.")
            }
            try {
                currentTask = gson.fromJson<Task>(getString("extra_task_value"), Task::class.java)
            } catch (e: Exception) {
                OLog.e(TAG, "Could not parse current task.")
            }
        }
        // This runs before observing so the adapters already exist when the first survey list
        // arrives; the setItems calls below skip null adapters.
        updateView()
        surveyViewModel?.surveys?.observe(this, Observer { surveys ->
            if (surveys.isNullOrEmpty() && currentForm?.isSent == false) {
                // Form has not been answered yet: set just an open new survey button
                findViewById<Button>(R.id.btn_open_survey).setText(R.string.answer_survey)
                // Example: an unsent form with no surveys shows only the empty state, with the
                // button reading "answer".
                findViewById<Group>(R.id.group_survey_empty).visibility = View.VISIBLE
                findViewById<Group>(R.id.group_sent_items).visibility = View.GONE
                findViewById<Group>(R.id.group_in_progress_items).visibility = View.GONE
                currentSurvey = null
            } else {
                findViewById<Group>(R.id.group_survey_empty).visibility = View.GONE
                // Only the first working survey is used, both as the draft to resume and as the
                // single in-progress list item.
                val working = surveys.find { it.isWorking }
                working?.let {
                    // Answered, but still in progress
                    currentSurvey = it
                    sentSurveysAdapter = it
                    findViewById<Group>(R.id.group_in_progress_items).visibility = View.VISIBLE
                    findViewById<Button>(R.id.btn_open_survey).setText(R.string.resume_survey)
                    workingSurveyAdapter?.setItems(listOf(it))
                } ?: run {
                    currentSurvey = null
                    findViewById<Button>(R.id.btn_open_survey).setText(R.string.answer_survey)
                    findViewById<Group>(R.id.group_in_progress_items).visibility = View.GONE
                }

                val sentSurveys = surveys.filter { it.isWorking == false }
                if (sentSurveys.isEmpty()) {
                    findViewById<Group>(R.id.group_sent_items).visibility = View.GONE
                } else {
                    // Answered: show the sent surveys
                    findViewById<Group>(R.id.group_sent_items).visibility = View.VISIBLE
                    surveysAdapter?.setItems(sentSurveys)
                    // Marking the form sent here means the visibility and limit checks just below
                    // already see it in the same pass.
                    currentForm?.isSent = true
                }
            }

            // These are re-evaluated here because isSent may have just changed.
            findViewById<Button>(R.id.btn_open_survey).visibility = isSurveyAnswerable().toVisibility()
            findViewById<Group>(R.id.group_limit_warning_footer).visibility = isRestrictMultipleAnswers().toVisibility()
            currentForm?.takeIf { !it.allowsMultipleAnswers }?.let {
                // Remaining answers for a single-answer form: 1 before sending, 0 after.
                findViewById<TextView>(R.id.text_view_answers_limit_description).text = (if (it.isSent != true) 1 else 0).toString()
            }

            currentForm?.apply {
                val hasDraft = surveys.any { it.isWorking == true }
                val answeredSurvey = surveys.any { it.isWorking == false }

                // Example: a single-answer form with one draft and one sent survey gets its drafts
                // discarded by form id and the list reloaded, so only sent surveys remain.
                if (hasDraft && answeredSurvey && allowsMultipleAnswers == false) {
                    // Has working drafts, but was already answered. Discard drafts and get the sent surveys
                    surveyViewModel?.discardDraftsByFormId(this.id)
                    surveyViewModel?.getAllSurvey(this)
                }
            }
        })
        // Events with a status other than 200 are ignored; a successful send reloads the surveys
        // for the current form.
        disposable = RxBus.listen(SurveyRxEvent.EventSendSurvey::class.java).subscribe(Consumer {
            val statusNotSuccess = it.statusCode != 200
            if (statusNotSuccess) {
                return@Consumer
            }
            currentForm?.apply { surveyViewModel?.getAllSurvey(this) }
        })
    }

    override fun onResume() {
        super.onResume()
        // This reloads on every resume, including the return from SurveyActivity, so the observer
        // sees any new draft or sent survey.
        currentForm?.let {
            surveyViewModel?.getAllSurvey(it)
        } ?: run {
            OLog.e(TAG, "No form loaded!")
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's up arrow behaves like the back button.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        // Disposing first stops send events from reaching this finished activity.
        disposable?.dispose()
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only OK results from the survey launch started by openSurvey are handled.
        if (resultCode == Activity.RESULT_OK && requestCode == ACTION_OPEN_SURVEY) {
            data?.extras?.let {
                val surveyResult = it.getString("extra_survey_result")
                // A version-mismatch or already-answered result closes this screen.
                if (!surveyResult.isNullOrEmpty() && setOf(FORM_VERSION_MISMATCH, FORM_ALREADY_ANSWERED).contains(surveyResult)) {
                    finish()
                }
                // The previous form is kept if the extra is missing, parses to null or throws.
                currentForm = try {
                    it.getString("extra_form_value")?.let { form ->
                        gson.fromJson<Form>(form, Form::class.java) ?: currentForm
                    } ?: currentForm
                } catch (e: Exception) {
                    currentForm
                }
                // This rebuilds the header and adapters for the possibly new form; the new
                // adapters are filled on the next survey emission.
                updateView()
            }
        }
    }

    private fun updateView() {
        currentForm?.apply {
            findViewById<TextView>(R.id.text_view_survey_title).text = title
            findViewById<TextView>(R.id.text_view_survey_description).text = description
            // A null isMandatory counts as not mandatory.
            findViewById<Group>(R.id.group_survey_mandatory).visibility = (isMandatory == true).toVisibility()
            // The goal group needs both the form's goal and the app-wide feature switch.
            findViewById<Group>(R.id.group_goal).visibility = (hasGoal && MainApp.isGoalFeatureOn()).toVisibility()
            findViewById<Button>(R.id.btn_open_survey).visibility = isSurveyAnswerable().toVisibility()
            findViewById<Group>(R.id.group_limit_warning_footer).visibility = isRestrictMultipleAnswers().toVisibility()

            val allowedToResend = allowsMultipleAnswers
            findViewById<Group>(R.id.group_answers_limit).apply {
                if (!allowedToResend) {
                    // This gives the same 1-or-0 count that the observer writes.
                    val remainingAnswers = if (isSent != true) 1 else 0
                    this@FormActivity.findViewById<TextView>(R.id.text_view_answers_limit_description).text = remainingAnswers.toString()
                    visibility = View.VISIBLE
                } else {
                    visibility = View.GONE
                }
            }
        }

        findViewById<RecyclerView>(R.id.recycler_view_in_progress).apply {
            // Each adapter is built with the form as it is now, which is why updateView recreates
            // both.
            workingSurveyAdapter = SurveyAdapter(this@FormActivity, currentForm)
            adapter = workingSurveyAdapter
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        }

        findViewById<RecyclerView>(R.id.recycler_view_sent).apply {
            surveysAdapter = SurveyAdapter(this@FormActivity, currentForm)
            adapter = surveysAdapter
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        }

        findViewById<Button>(R.id.btn_open_survey).setSafeOnClickListener {
            // The observer sets the label, so "answer" is logged as a new survey and any other
            // label as resuming a draft.
            if (findViewById<Button>(R.id.btn_open_survey).text == getString(R.string.answer_survey)) {
                AnalyticsWrapper.logOpenSurvey(AnalyticsWrapper.SurveyState.NEW)
            } else {
                AnalyticsWrapper.logOpenSurvey(AnalyticsWrapper.SurveyState.DRAFT)
            }
            openSurvey()
        }
    }

    private fun openSurvey() {
        Intent(this@FormActivity, SurveyActivity::class.java).apply {
            // The form and the draft (possibly null) travel as JSON extras under the keys
            // SurveyActivity reads.
            putExtra("extra_form_value", gson.toJson(currentForm))
            putExtra("extra_survey_answers_value", gson.toJson(currentSurvey))
            startActivityForResult(this, ACTION_OPEN_SURVEY)
        }
    }

    /**
     * This is true only for a single-answer form that is already sent; a null form gives false.
     */
    private fun isRestrictMultipleAnswers(): Boolean = currentForm?.run {
        !allowsMultipleAnswers && (currentForm?.isSent == true)
    } ?: false

    /**
     * All three must hold: the form is dated today, it is not a sent single-answer form, and there
     * is either no task or a WORKING task. For example, a form dated yesterday is never
     * answerable.
     */
    private fun isSurveyAnswerable(): Boolean =
            DateUtils.isCurrentDay(currentForm?.date)
            && !isRestrictMultipleAnswers()
            && (currentTask == null || currentTask?.taskStatus == TaskStatus.WORKING)


    /**
     * false maps to GONE rather than INVISIBLE, so hidden views also give up their space.
     */
    private fun Boolean.toVisibility() = if (this) View.VISIBLE else View.GONE

    companion object {
        const val TAG = "FormActivity"
        /**
         * This request code links openSurvey to onActivityResult.
         */
        const val ACTION_OPEN_SURVEY = 1011
        /**
         * This and the next constant are the extra_survey_result values that close the screen.
         */
        const val FORM_VERSION_MISMATCH = "formVersionMismatch"
        const val FORM_ALREADY_ANSWERED = "formAlreadyAnswered"
    }
}
