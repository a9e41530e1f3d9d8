/*
 * Shows one scheduled task's details on a single screen and reports each tap to analytics. The
 * task comes from the constructor, or from JSON in the saved state when the system recreates the
 * fragment. onViewCreated fills the inflated layout from that task: title, description, location,
 * the time fields, evidence views, the status chip and the last report. It then attaches click
 * handlers that log analytics and open a map, the report photo preview or the start-evidence
 * image. Every helper looks up its views through requireView(), so none of them may run before the
 * view exists.
 */
package com.motorola.ptt.schedule.task.view

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.VisibleForTesting
import androidx.constraintlayout.widget.Group
import androidx.fragment.app.Fragment

import com.google.gson.Gson
import com.motorola.ptt.ImagePreviewActivity
import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.analytics.AnalyticsWrapper
import com.motorola.ptt.custom.SimpleChipView
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.schedule.task.model.Task
import com.motorola.ptt.schedule.task.model.TaskStatus
import com.motorola.ptt.schedule.task.viewmodel.SendTaskManager
import android.text.format.DateUtils
import com.motorola.ptt.util.setOnAllClickListener
import com.motorola.ptt.util.setSafeOnClickListener

import java.io.File
import java.util.Calendar
import java.util.TimeZone

/**
 * On recreation the system builds this fragment without arguments, so currentTask starts as null
 * and only onCreate's restore from saved state gives it a value again.
 */
@SuppressLint("UseRequireInsteadOfGet")
class TaskDetailsFragment constructor(private var currentTask: Task? = null) : Fragment() {


    /**
     * TAG is used only by handleDirections when it logs a failed map launch.
     */
    companion object {
        private const val TAG = "TaskDetailsFragment"
    }

    /**
     * Turns epoch milliseconds into a time-only string for the current locale, for example "9:05
     * AM", and returns the literal "NULL" for a missing timestamp. It uses activity!!, so the
     * fragment must be attached when this runs.
     */
    private fun formatTimestamp(timestamp: Long?): String {
        return timestamp?.let { DateUtils.formatDateTime(activity!!, it, DateUtils.FORMAT_SHOW_TIME) } ?: "NULL"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A fragment that the system recreates, after a rotation or a process restart, gets its
        // task back from the saved state.
        savedInstanceState?.getString("state_task")?.let { currentTask = Gson().fromJson(it, Task::class.java) }
    }

    /**
     * Gson writes a null task as "null", and Gson reads that back as null in onCreate, so a
     * fragment with no task still round-trips.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("state_task", Gson().toJson(currentTask))
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_task_details, container, false)
    }

    /**
     * All binding happens here rather than in onCreateView, because the helpers read views through
     * requireView(), which throws until onCreateView has returned.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // With no task, nothing is bound and no listeners are set, so the layout keeps its default
        // texts and visibilities.
        currentTask?.let { task ->
            requireView().findViewById<TextView>(R.id.text_view_task).text = task.title
            // A null, empty or whitespace-only description shows the shared "no info" string
            // instead.
            if (task.description.isNullOrBlank()) {
                requireView().findViewById<TextView>(R.id.text_view_task_description).text =
                    getString(R.string.no_info)
            } else {
                requireView().findViewById<TextView>(R.id.text_view_task_description).text =
                    task.description
            }

            // The address is preferred and the place name is the fallback when the address is null
            // or empty. A task without any location hides the whole directions group.
            if (task.location != null) {
                val location = if (task.location?.address.isNullOrEmpty()) {
                    task.location?.name
                } else {
                    task.location?.address
                }
                requireView().findViewById<TextView>(R.id.text_view_location_description).text =
                    location
            } else {
                requireView().findViewById<Group>(R.id.group_directions).visibility = View.GONE
            }

            // This runs before the listeners are attached, and it decides which evidence and
            // report views are visible.
            setTaskDetails(task)

            // The mandatory-location label shows when either the location-event flag or the
            // start-location flag is set.
            val isLocationMandatory = task.isLocationEventEnabled || task.isStartLocationMandatory
            requireView().findViewById<TextView>(R.id.text_view_location_mandatory).visibility =
                if (isLocationMandatory) View.VISIBLE else View.GONE

            // The tap is always logged, but the map opens only when MainApp allows directions. A
            // task without a location still gets this listener on its hidden group.
            requireView().findViewById<Group>(R.id.group_directions).setOnAllClickListener {
                AnalyticsWrapper.logTaskDetailsClick(AnalyticsWrapper.TaskDetailsAction.OPEN_MAP)
                if (MainApp.locationDirectionsEnabled()) {
                    handleDirections(task)
                }
            }


            // This image is only visible after setLastReporterView has found a report with a
            // photo. The whole task is passed to the preview screen as JSON.
            requireView().findViewById<ImageView>(R.id.image_view_event_evidence)
                .setSafeOnClickListener {
                    AnalyticsWrapper.logTaskDetailsClick(AnalyticsWrapper.TaskDetailsAction.OPEN_REPORT_EVIDENCE)
                    val intent = Intent(context, PhotoPreviewActivity::class.java)
                    intent.putExtra("extra_task_value", Gson().toJson(task))
                    startActivity(intent)
                }

            requireView().findViewById<ImageView>(R.id.image_view_start_evidence)
                .setSafeOnClickListener {
                    AnalyticsWrapper.logTaskDetailsClick(AnalyticsWrapper.TaskDetailsAction.OPEN_START_EVIDENCE)
                    // The start evidence is the smallest WORKING event under the event type's own
                    // ordering, which is the same choice setEvidenceReport makes when it decides
                    // to show this image. A null photo path is still put into the intent.
                    val eventEvidence =
                        task.events.filter { it.status == TaskStatus.WORKING }.minOfOrNull { it }
                    val intent = Intent(context, ImagePreviewActivity::class.java)
                    intent.putExtra(
                        "extra_image_path",
                        eventEvidence?.photoEvidence
                    )
                    startActivity(intent)
                }

            // listOfNotNull drops any id missing from the layout, and map is used only for its
            // side effect of setting the listeners. These five groups log a press on a label or
            // its value and change nothing on screen.
            listOfNotNull<TextView>(
                requireView().findViewById(R.id.text_view_task_title),
                requireView().findViewById(R.id.text_view_task),
            ).map {
                it.setSafeOnClickListener {
                    AnalyticsWrapper.logTaskDetailsClick(AnalyticsWrapper.TaskDetailsAction.PRESS_TITLE)
                }

            }
            listOfNotNull<TextView>(
                requireView().findViewById(R.id.text_view_description_title),
                requireView().findViewById(R.id.text_view_task_description),
            ).map {
                it.setSafeOnClickListener {
                    AnalyticsWrapper.logTaskDetailsClick(AnalyticsWrapper.TaskDetailsAction.PRESS_DESCRIPTION)
                }

            }
            listOfNotNull<TextView>(
                requireView().findViewById(R.id.text_view_time_title),
                requireView().findViewById(R.id.text_view_time_description),
            ).map {
                it.setSafeOnClickListener {
                    AnalyticsWrapper.logTaskDetailsClick(AnalyticsWrapper.TaskDetailsAction.PRESS_SCHEDULED_TIME)
                }

            }
            listOfNotNull<TextView>(
                requireView().findViewById(R.id.text_view_started_time_title),
                requireView().findViewById(R.id.text_view_started_time_value),
            ).map {
                it.setSafeOnClickListener {
                    AnalyticsWrapper.logTaskDetailsClick(AnalyticsWrapper.TaskDetailsAction.PRESS_START_TIME)
                }

            }
            listOfNotNull<TextView>(
                requireView().findViewById(R.id.text_view_ended_time_title),
                requireView().findViewById(R.id.text_view_ended_time_value),
            ).map {
                it.setSafeOnClickListener {
                    AnalyticsWrapper.logTaskDetailsClick(AnalyticsWrapper.TaskDetailsAction.PRESS_END_TIME)
                }

            }
            requireView().findViewById<SimpleChipView>(R.id.chip_status).setSafeOnClickListener {
                AnalyticsWrapper.logTaskDetailsClick(AnalyticsWrapper.TaskDetailsAction.PRESS_STATUS)
            }


        }
    }

    /**
     * setEvidenceReport must run after setEvidenceIndicator, because it may hide indicators that
     * setEvidenceIndicator just made visible. Swapping the two would let a NEW task that already
     * has a WORKING event show the indicator again.
     */
    private fun setTaskDetails(task: Task) {
        setTime(task)
        setEvidenceIndicator(task)
        setStatusView(task)
        setLastReporterView(task)
        setEvidenceReport(task)
    }

    private fun setTime(task: Task) {
        val textViewTimeDescription = requireView().findViewById<TextView>(R.id.text_view_time_description)
        // The scheduled range joins the start and end, each formatted, for example "9:00 AM - 5:00
        // PM". A missing end gives "9:00 AM - NULL".
        textViewTimeDescription.text = listOf(task.startTimestamp, task.endTimestamp).joinToString(" - ") { formatTimestamp(it) }
        // A start time is shown while the task is WORKING, and also when it is PENDING after
        // having been started. In both cases the latest WORKING event supplies the time.
        if (task.taskStatus == TaskStatus.WORKING || (task.taskStatus == TaskStatus.PENDING && task.events.findLast { it.status == TaskStatus.WORKING } != null)) {
            val startEvent = task.events.findLast { it.status == TaskStatus.WORKING }
            val startedTimestampValue: Long? = startEvent?.timestamp

            // Only a WORKING task can reach the else branch, when it has no WORKING event or that
            // event has no timestamp. The end time stays as dashes while the task is unfinished.
            if (startEvent != null && startedTimestampValue != null) {
                requireView().findViewById<TextView>(R.id.text_view_started_time_value).text =
                    formatTimestamp(startedTimestampValue)
                requireView().findViewById<TextView>(R.id.text_view_ended_time_value).text = "—:—"
            } else {
                requireView().findViewById<TextView>(R.id.text_view_started_time_value).text = "—:—"
                requireView().findViewById<TextView>(R.id.text_view_ended_time_value).text = "—:—"
            }
        } else if (task.taskStatus == TaskStatus.DONE) {
            // For a DONE task, start and end come from the latest WORKING and DONE events. A
            // missing event shows "NULL" rather than dashes.
            requireView().findViewById<TextView>(R.id.text_view_started_time_value).text =
                formatTimestamp(task.events.findLast { it.status == TaskStatus.WORKING }?.timestamp)

            requireView().findViewById<TextView>(R.id.text_view_ended_time_value).text =
                formatTimestamp(task.events.findLast { it.status == TaskStatus.DONE }?.timestamp)

        } else {
            // NEW, LATE and UNDEFINED tasks, and PENDING tasks that were never started, show
            // dashes for both times.
            requireView().findViewById<TextView>(R.id.text_view_started_time_value).text = "—:—"
            requireView().findViewById<TextView>(R.id.text_view_ended_time_value).text = "—:—"
        }
    }

    private fun setEvidenceIndicator(task: Task) {
        // The "evidence required" indicator shows only for a NEW task that needs evidence.
        // setEvidenceReport can still hide it afterwards.
        if (task.isEvidenceMandatory && task.taskStatus == TaskStatus.NEW) {
            requireView().findViewById<TextView>(R.id.text_view_evidence_indicator).visibility =
                View.VISIBLE
            requireView().findViewById<ImageView>(R.id.image_view_evidence_indicator).visibility =
                View.VISIBLE
        } else {
            requireView().findViewById<TextView>(R.id.text_view_evidence_indicator).visibility =
                View.GONE
            requireView().findViewById<ImageView>(R.id.image_view_evidence_indicator).visibility =
                View.GONE
        }
    }

    private fun setEvidenceReport(task: Task) {
        // The evidence is the same WORKING event the start-evidence click handler opens, picked by
        // the event type's ordering rather than by list position.
        val eventEvidence = task.events.filter {
            it.status == TaskStatus.WORKING
        }.minOfOrNull { it }
        // When evidence is not mandatory, the start-evidence views are always hidden, whatever
        // events exist.
        if (task.isEvidenceMandatory) {
            if (task.taskStatus == TaskStatus.DONE) {
                requireView().findViewById<TextView>(R.id.text_view_evidence_indicator).visibility =
                    View.GONE
                requireView().findViewById<ImageView>(R.id.image_view_evidence_indicator).visibility =
                    View.GONE
            }
            // Once a WORKING event exists, the required-evidence indicator is hidden even if the
            // task is still NEW.
            if (eventEvidence != null) {
                requireView().findViewById<TextView>(R.id.text_view_evidence_indicator).visibility =
                    View.GONE
                requireView().findViewById<ImageView>(R.id.image_view_evidence_indicator).visibility =
                    View.GONE
                // A null path becomes "", which names no existing file, so the image stays hidden.
                // A zero-length file counts as missing too, and any error thrown while checking
                // the file gives false.
                val exists = try {
                    (File(eventEvidence.photoEvidence ?: "").let {
                        it.exists() && it.length() > 0
                    })
                } catch (e: Exception) {
                    false
                }
                if (exists) {
                    requireView().findViewById<TextView>(R.id.text_view_start_evidence).visibility = View.VISIBLE
                    requireView().findViewById<ImageView>(R.id.image_view_start_evidence).visibility = View.VISIBLE
                    // The photo is drawn as the view's background. createFromPath returns null if
                    // the file cannot be decoded, which leaves the background empty.
                    requireView().findViewById<ImageView>(R.id.image_view_start_evidence).background = Drawable.createFromPath(eventEvidence.photoEvidence)
                } else {
                    requireView().findViewById<TextView>(R.id.text_view_start_evidence).visibility = View.GONE
                    requireView().findViewById<ImageView>(R.id.image_view_start_evidence).visibility = View.GONE
                }
            }else{
                requireView().findViewById<TextView>(R.id.text_view_start_evidence).visibility = View.GONE
                requireView().findViewById<ImageView>(R.id.image_view_start_evidence).visibility = View.GONE
            }
        } else {
            requireView().findViewById<TextView>(R.id.text_view_start_evidence).visibility = View.GONE
            requireView().findViewById<ImageView>(R.id.image_view_start_evidence).visibility = View.GONE
        }
    }

    private fun setLastReporterView(task: Task) {
        // Only the newest event with non-empty text evidence is shown. If there is none, the
        // report views keep whatever visibility the layout gives them.
        val event = task.events.findLast { !it.textEvidence.isNullOrEmpty() }
        event?.let {
            requireView().findViewById<TextView>(R.id.text_view_last_report_title).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.text_view_last_report_description).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.text_view_last_report_description).text = it.textEvidence
            // INVISIBLE rather than GONE keeps the photo's space in the layout, so the surrounding
            // views do not shift.
            if (it.photoEvidence.isNullOrEmpty()) {
                requireView().findViewById<ImageView>(R.id.image_view_event_evidence).visibility = View.INVISIBLE
            } else {
                requireView().findViewById<ImageView>(R.id.image_view_event_evidence).background =
                    Drawable.createFromPath(event.photoEvidence)
                requireView().findViewById<ImageView>(R.id.image_view_event_evidence).visibility = View.VISIBLE
            }
        }
    }

    private fun setStatusView(task: Task) {
        // This is the current time in epoch milliseconds, and isTaskLate compares the task against
        // it to decide whether a NEW task counts as late.
        val timestamp = Calendar.getInstance(TimeZone.getTimeZone(task.timezone?: "UTC")).time.time
        // The when covers every TaskStatus value with no else, so adding a status to the enum
        // stops compilation until it gets its own icon, text and colour here.
        val  (icon, textId, textColor) = when (task.taskStatus) {
            TaskStatus.NEW -> {
                // A NEW task past its time gets the same look as a LATE task; otherwise it shows
                // as to-do.
                if (SendTaskManager.isTaskLate(task, timestamp)) {
                    Triple(
                        R.drawable.ic_status_late_task,
                        R.string.task_late_status,
                        R.color.task_late
                    )
                } else {
                    Triple(
                        R.drawable.ic_status_todo_task,
                        R.string.task_todo_status,
                        R.color.task_new
                    )
                }
            }

            TaskStatus.WORKING -> {
                Triple(
                    R.drawable.ic_status_doing_task,
                    R.string.task_working_status,
                    R.color.task_working
                )
            }

            TaskStatus.DONE -> {
                Triple(
                    R.drawable.ic_status_complete_task,
                    R.string.task_complete_status,
                    R.color.task_done
                )
            }

            TaskStatus.UNDEFINED -> {
                OLog.e("TaskDetailsActivity", "Undefined Status")
                Triple(R.drawable.ic_notif_error, R.string.error_undefined, R.color.GREY)
            }
            TaskStatus.PENDING -> {
                Triple(
                    R.drawable.ic_status_pending_task,
                    R.string.task_pending_status,
                    R.color.task_impossible
                )
            }
            TaskStatus.LATE -> {
                Triple(
                    R.drawable.ic_status_late_task,
                    R.string.task_late_status,
                    R.color.task_late
                )
            }
        }
        // The status title and chip are made visible for every status, including UNDEFINED.
        requireView().findViewById<TextView>(R.id.text_view_status_title).visibility = View.VISIBLE
        requireView().findViewById<SimpleChipView>(R.id.chip_status).apply {
            visibility = View.VISIBLE
            setImageResource(icon)
            setTextResource(textId)
            setBackgroundShapeResource(R.drawable.rounded_shape_disabled)
            setBackgroundShapeColorResource(textColor)
            // The icon set above is then hidden, so the chip shows only the status text on the
            // coloured shape.
            setImageVisible(false)
        }
    }

    /**
     * It is internal and marked for testing so tests can call it directly without tapping the
     * directions group.
     */
    @VisibleForTesting
    internal fun handleDirections(task: Task) {
        // Coordinates are read as "latitude,longitude". Without a comma the longitude is null. A
        // missing location or coordinates leaves both parts null, and they are concatenated as
        // "null".
        val latitude = task.location?.coordinates?.split(",")?.get(0)
        // split always returns at least one element, so get(0) cannot fail on a non-null string,
        // while getOrNull(1) allows coordinates that lack a comma.
        val longitude =  task.location?.coordinates?.split(",")?.getOrNull(1)

        // For coordinates "40.1,-3.5" the parsed string is "geo:40.1,-3.5?q=40.1,-3.5".
        val uriBegin = "geo:" + latitude + "," + longitude
        val uri = Uri.parse(
            uriBegin +
                    "?q=" +
                    latitude +
                    "," +
                    longitude
        )

        // Any failure to start the map, for example when no app handles geo URIs, is logged and
        // swallowed, so the tap just does nothing.
        try {
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (e: Exception) {
            OLog.e(TAG, e.toString())
        }
    }

}
