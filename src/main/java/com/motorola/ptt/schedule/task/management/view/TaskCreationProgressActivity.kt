/*
 * Shows the progress and outcome of creating one scheduled task. onCreate reads a Task from a JSON
 * intent extra, subscribes to RxBus for EventCreateTask, and only then asks TaskCreationViewModel
 * to create the task. Each event's status code is mapped to a ProgressState. updateProgressState
 * then redraws the shared progress layout on the UI thread and sets the activity result that the
 * caller receives after finish. The RxBus subscription is held in a field and disposed in
 * onDestroy.
 */
package com.motorola.ptt.schedule.task.management.view

import android.app.Activity
import android.graphics.Typeface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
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
import com.motorola.ptt.bus.event.TaskCreationRxEvent
import com.motorola.ptt.schedule.task.management.viewmodel.TaskCreationViewModel
import com.motorola.ptt.schedule.task.model.Task
import com.motorola.ptt.schedule.task.remote.TaskSummaryResponse
import com.motorola.ptt.schedule.view.BaseProgressActivity
import com.motorola.ptt.util.setSafeOnClickListener
import io.reactivex.disposables.Disposable

class TaskCreationProgressActivity : BaseProgressActivity() {

    /**
     * Obtained through ViewModelProvider with this activity as owner, so the same instance
     * survives a configuration change.
     */
    private var taskCreationViewModel: TaskCreationViewModel? = null
    /**
     * Null when the intent has no extras or no task string, because Gson returns null for null
     * JSON. In that case no creation request is sent.
     */
    private var task: Task? = null
    /**
     * Keeps the RxBus subscription so onDestroy can end it. Without this, later events would touch
     * views of a destroyed activity.
     */
    private var disposable: Disposable? = null

    companion object {
        const val TAG = "TaskCreationProgressActivity"

        /**
         * Status codes compared against the event's statusCode in onCreate. The negative values
         * are local failure codes and the positive ones are server conflict codes. Success is the
         * literal 200 in the when expression, and any other code falls to GENERIC_ERROR.
         */
        const val NO_INTERNET = -1
        const val GENERIC_ERROR = -2
        const val TIMEOUT_ERROR = -3
        const val CONFLICT_ABSENCE = 509
        const val CONFLICT_TASK = 609
        const val DATE_AND_TIME_IN_PAST = 709
    }

    /**
     * Each status-code outcome becomes one of these states. The state is passed to analytics and
     * selects which branch of updateProgressState draws the screen.
     */
    enum class ProgressState(val state: Int) {
        HTTP_SUCCESSFUL(0),
        HTTP_FAILURE(1),
        SCHEDULE_CONFLICT_ABSENCE(2),
        SCHEDULE_CONFLICT_TASK(3),
        GENERIC_ERROR(4),
        SCHEDULE_DATE_TIME_IN_PAST(5),
        TIME_OUT_ERROR(6)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.schedule_progress_screen)
        // Scoped to this activity, so a recreated activity reuses the model instead of building a
        // fresh one.
        taskCreationViewModel = ViewModelProvider(this).get(TaskCreationViewModel::class.java)
        intent?.extras?.let {
            // The key must match the one the launching code used. A mismatch yields null, and then
            // no task is created.
            val json = it.getString("extra_task_value")

            task = Gson().fromJson(json, Task::class.java)
        }
        // The subscription is registered before createTask runs further down, so the code never
        // needs to replay an earlier result. For example, code 609 shows the task-conflict screen
        // with the event's summary list, 509 shows the absence conflict, and an unlisted code such
        // as 404 shows the generic error.
        disposable = RxBus.listen(TaskCreationRxEvent.EventCreateTask::class.java)
            .subscribe { creationEvent ->
                when (creationEvent.statusCode) {
                    NO_INTERNET -> updateProgressState(ProgressState.HTTP_FAILURE)
                    TIMEOUT_ERROR -> updateProgressState(ProgressState.TIME_OUT_ERROR)
                    CONFLICT_ABSENCE -> updateProgressState(ProgressState.SCHEDULE_CONFLICT_ABSENCE)
                    CONFLICT_TASK -> updateProgressState(
                        ProgressState.SCHEDULE_CONFLICT_TASK,
                        creationEvent.createTaskSummary
                    )
                    DATE_AND_TIME_IN_PAST -> updateProgressState(ProgressState.SCHEDULE_DATE_TIME_IN_PAST)
                    200 -> updateProgressState(ProgressState.HTTP_SUCCESSFUL)
                    else -> updateProgressState(ProgressState.GENERIC_ERROR)
                }
            }
        // With no decoded task, the event text keeps its layout default and the screen waits for
        // an event that no request from here will trigger.
        task?.let {
            findViewById<TextView>(R.id.text_view_event).text =
                getString(R.string.tasks_updating)
            // savedInstanceState is null only on first creation. After a rotation the request is
            // not sent again, and the screen relies on the existing subscription for the result.
            if (savedInstanceState == null) taskCreationViewModel?.createTask(it)
        }
        // Hidden until a final state makes it visible. Until then the user cannot close the screen
        // through it.
        findViewById<Button>(R.id.btn_understand).visibility = View.INVISIBLE
        findViewById<Button>(R.id.btn_understand).setSafeOnClickListener {
            // Closing returns whichever result updateProgressState set last. If no event has
            // arrived yet, the activity returns its default result.
            finish()
        }
    }

    /**
     * Every branch fills the progress bar to 100 and shows the status image and close button. The
     * failure branches also swap in the pending icon, hide the event text, show the error title
     * and description, and set RESULT_CANCELED. createTaskSummary is read only by the
     * task-conflict branch.
     */
    private fun updateProgressState(
        tempProgressState: ProgressState,
        createTaskSummary: List<TaskSummaryResponse>? = null
    ) {
        // The RxBus callback thread is not fixed by this code, so all view changes are posted to
        // the UI thread. The analytics call is logged there too, once per event.
        runOnUiThread {
            AnalyticsWrapper.logCreateTaskProgressState(tempProgressState)
            when (tempProgressState) {
                ProgressState.HTTP_SUCCESSFUL -> {
                    // The success branch keeps the layout's default check image and leaves the
                    // error views untouched, so only the event text changes.
                    findViewById<ProgressBar>(R.id.progress_bar).progress = 100
                    findViewById<ImageView>(R.id.image_view_check).visibility = View.VISIBLE
                    findViewById<Button>(R.id.btn_understand).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.text_view_event).text =
                        getString(R.string.tasks_list_updated)
                    // Signals to the launching screen that the task list changed.
                    setResult(Activity.RESULT_OK)
                }
                // No-connection state, reached from status code -1.
                ProgressState.HTTP_FAILURE -> {
                    findViewById<TextView>(R.id.text_view_error).text =
                        getString(R.string.task_generic_error_title)
                    findViewById<TextView>(R.id.text_view_error_description).text =
                        getString(R.string.task_creation_no_connection_description)
                    findViewById<ProgressBar>(R.id.progress_bar).progress = 100
                    findViewById<ImageView>(R.id.image_view_check).setImageResource(R.drawable.ic_report_pending)
                    findViewById<ImageView>(R.id.image_view_check).visibility = View.VISIBLE
                    findViewById<Button>(R.id.btn_understand).visibility = View.VISIBLE
                    findViewById<Button>(R.id.btn_understand).text =
                        getString(R.string.schedule_understand)
                    findViewById<TextView>(R.id.text_view_error).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.text_view_error_description).visibility =
                        View.VISIBLE
                    findViewById<TextView>(R.id.text_view_event).visibility = View.GONE
                    setResult(Activity.RESULT_CANCELED)
                }
                // Reached from status code 509.
                ProgressState.SCHEDULE_CONFLICT_ABSENCE -> {
                    findViewById<TextView>(R.id.text_view_error).text =
                        getString(R.string.task_generic_error_title)
                    findViewById<TextView>(R.id.text_view_error_description).text =
                        getString(R.string.task_creation_absence_description)
                    findViewById<ProgressBar>(R.id.progress_bar).progress = 100
                    findViewById<ImageView>(R.id.image_view_check).setImageResource(R.drawable.ic_report_pending)
                    findViewById<ImageView>(R.id.image_view_check).visibility = View.VISIBLE
                    findViewById<Button>(R.id.btn_understand).visibility = View.VISIBLE
                    findViewById<Button>(R.id.btn_understand).text =
                        getString(R.string.schedule_understand)
                    findViewById<TextView>(R.id.text_view_error).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.text_view_error_description).visibility =
                        View.VISIBLE
                    findViewById<TextView>(R.id.text_view_event).visibility = View.GONE
                    setResult(Activity.RESULT_CANCELED)
                }
                // Reached from status code 609. It uses the first conflicting task to write a
                // specific message.
                ProgressState.SCHEDULE_CONFLICT_TASK -> {

                    // Only the first entry is used. A null or empty list falls to the generic
                    // conflict description below.
                    val summary = createTaskSummary?.firstOrNull()

                    if (summary != null) {

                        val spannableStringBuilder = SpannableStringBuilder()

                        // The conflicting task's title is wrapped in a bold span covering its full
                        // length; for example, title "Visit" gets a span from 0 to 5.
                        // EXCLUSIVE_EXCLUSIVE keeps text appended later from inheriting the bold
                        // style.
                        val boldString =
                            Spannable.Factory.getInstance().newSpannable(summary.title)
                        boldString.setSpan(
                            StyleSpan(Typeface.BOLD),
                            0,
                            boldString.length,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                        )

                        // The description is assembled in order: start text, then the bold title,
                        // then the end text with the conflict's end time filled in.
                        spannableStringBuilder.append(getString(R.string.conflict_task_start_feedback))

                        spannableStringBuilder.append(boldString)

                        // The end-feedback string is expected to contain a format placeholder for
                        // endTime. It is formatted with the default locale.
                        spannableStringBuilder.append(String.format(getString(R.string.conflict_task_end_feedback), summary.endTime))

                        findViewById<TextView>(R.id.text_view_error).text =
                            getString(R.string.task_generic_error_title)
                        // The builder is assigned directly, not converted to a String, so the bold
                        // span is kept.
                        findViewById<TextView>(R.id.text_view_error_description).text = spannableStringBuilder
                    } else {
                        findViewById<TextView>(R.id.text_view_error).text =
                            getString(R.string.task_generic_error_title)
                        findViewById<TextView>(R.id.text_view_error_description).text =
                            getString(R.string.task_creation_conflict_description)
                    }

                    findViewById<ProgressBar>(R.id.progress_bar).progress = 100
                    findViewById<ImageView>(R.id.image_view_check).setImageResource(R.drawable.ic_report_pending)
                    findViewById<ImageView>(R.id.image_view_check).visibility = View.VISIBLE
                    findViewById<Button>(R.id.btn_understand).visibility = View.VISIBLE
                    findViewById<Button>(R.id.btn_understand).text =
                        getString(R.string.schedule_understand)
                    findViewById<TextView>(R.id.text_view_error).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.text_view_error_description).visibility =
                        View.VISIBLE
                    findViewById<TextView>(R.id.text_view_event).visibility = View.GONE
                    setResult(Activity.RESULT_CANCELED)
                }
                // Reached for any status code not matched above, including server errors.
                ProgressState.GENERIC_ERROR -> {
                    findViewById<TextView>(R.id.text_view_error).text =
                        getString(R.string.task_generic_error_title)
                    findViewById<TextView>(R.id.text_view_error_description).text =
                        getString(R.string.form_generic_error_send_description)
                    findViewById<ProgressBar>(R.id.progress_bar).progress = 100
                    findViewById<ImageView>(R.id.image_view_check).setImageResource(R.drawable.ic_report_pending)
                    findViewById<ImageView>(R.id.image_view_check).visibility = View.VISIBLE
                    findViewById<Button>(R.id.btn_understand).visibility = View.VISIBLE
                    findViewById<Button>(R.id.btn_understand).text =
                        getString(R.string.schedule_understand)
                    findViewById<TextView>(R.id.text_view_error).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.text_view_error_description).visibility =
                        View.VISIBLE
                    findViewById<TextView>(R.id.text_view_event).visibility = View.GONE
                    setResult(Activity.RESULT_CANCELED)
                }
                // Reached from status code 709.
                ProgressState.SCHEDULE_DATE_TIME_IN_PAST -> {
                    findViewById<TextView>(R.id.text_view_error).text =
                        getString(R.string.task_generic_error_title)
                    findViewById<TextView>(R.id.text_view_error_description).text =
                        getString(R.string.task_creation_date_in_past_description)
                    findViewById<ProgressBar>(R.id.progress_bar).progress = 100
                    findViewById<ImageView>(R.id.image_view_check).setImageResource(R.drawable.ic_report_pending)
                    findViewById<ImageView>(R.id.image_view_check).visibility = View.VISIBLE
                    findViewById<Button>(R.id.btn_understand).visibility = View.VISIBLE
                    findViewById<Button>(R.id.btn_understand).text =
                        getString(R.string.schedule_understand)
                    findViewById<TextView>(R.id.text_view_error).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.text_view_error_description).visibility =
                        View.VISIBLE
                    findViewById<TextView>(R.id.text_view_event).visibility = View.GONE
                    setResult(Activity.RESULT_CANCELED)
                }
                // Reached from status code -3. Unlike the other failures, it takes its title from
                // the monitoring time-out strings instead of the task error title.
                ProgressState.TIME_OUT_ERROR -> {
                    findViewById<TextView>(R.id.text_view_error).text =
                        getString(R.string.monitoring_time_out_error)
                    findViewById<TextView>(R.id.text_view_error_description).text =
                        getString(R.string.monitoring_time_out_error_description)
                    findViewById<ProgressBar>(R.id.progress_bar).progress = 100
                    findViewById<ImageView>(R.id.image_view_check).setImageResource(R.drawable.ic_report_pending)
                    findViewById<ImageView>(R.id.image_view_check).visibility = View.VISIBLE
                    findViewById<Button>(R.id.btn_understand).visibility = View.VISIBLE
                    findViewById<Button>(R.id.btn_understand).text =
                        getString(R.string.schedule_understand)
                    findViewById<TextView>(R.id.text_view_error).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.text_view_error_description).visibility =
                        View.VISIBLE
                    findViewById<TextView>(R.id.text_view_event).visibility = View.GONE
                    setResult(Activity.RESULT_CANCELED)
                }
            }
        }
    }

    override fun onDestroy() {
        // Disposed before super.onDestroy so no further event reaches updateProgressState once the
        // activity is being torn down.
        disposable?.dispose()
        super.onDestroy()
    }
}
