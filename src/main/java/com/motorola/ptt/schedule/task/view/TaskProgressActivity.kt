/*
 * Shows the progress and outcome of sending one task status change, such as starting, restarting,
 * ending or reporting a task, and sends it either straight away or after one location fix.
 * onCreate reads the TaskEvent and Task from intent extras, subscribes to RxBus update events and,
 * for WORKING events that need location, asks the fused provider for a fix under an 18-second
 * timeout. The location callback compares the fix with the task position and then either shows the
 * out-of-range screen or hands the event to SendTaskManager.updateTaskEvent. The server reply
 * comes back as an EventUpdateTask on RxBus and is mapped to a ProgressState, and
 * updateProgressState turns that state into views on the UI thread.
 */
package com.motorola.ptt.schedule.task.view

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.PreferenceManager
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationAvailability
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.tasks.Tasks
import com.google.gson.Gson
import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.analytics.AnalyticsWrapper
import com.motorola.ptt.bus.RxBus
import com.motorola.ptt.bus.event.TaskRxEvent
import com.motorola.ptt.conversation.location.ui.LocationUtils
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.schedule.FeatureRepository
import com.motorola.ptt.schedule.geofence.TaskLocationManager
import com.motorola.ptt.schedule.task.model.Task
import com.motorola.ptt.schedule.task.model.TaskEvent
import com.motorola.ptt.schedule.task.model.TaskStatus
import com.motorola.ptt.schedule.task.repository.TaskEventRepository
import com.motorola.ptt.schedule.task.viewmodel.SendTaskManager
import com.motorola.ptt.schedule.view.BaseProgressActivity
import com.motorola.ptt.util.let
import com.motorola.ptt.util.setSafeOnClickListener
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import java.io.File
import java.net.HttpURLConnection
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.android.synthetic.main.schedule_progress_screen.*
import org.jetbrains.anko.doAsync

class TaskProgressActivity : BaseProgressActivity() {

    /**
     * Event being sent, parsed from the "extra_task_object" JSON extra; its status also fixes
     * nextStatus.
     */
    var taskEvent: TaskEvent? = null
    /**
     * Last state passed to updateProgressState; logged to analytics on dismiss and forwarded to
     * the report screen.
     */
    private var progressState: ProgressState? = null
    var taskViewModel: SendTaskManager? = null
    private var locationProvider: FusedLocationProviderClient? = null
    var task: Task? = null
    /**
     * From "extra_is_restart_task"; with WORKING it selects the restarting/restarted texts instead
     * of starting/started.
     */
    private var isRestartTask = false
    /**
     * Latest fix from the location callback, forwarded to ReportTaskActivity.
     */
    var currentLocation: LatLng? = null

    /**
     * RxBus subscription made in onCreate and disposed in onDestroy.
     */
    private var disposable: Disposable? = null

    /**
     * Metres from the task position when the fix is out of range, or null when the distance could
     * not be computed; the report button only fills its extras when this is non-null.
     */
    var distanceOutOfRange: Double? = null
    /**
     * Set false by LOCATION_OUT_RANGE and back to true by LOCATION_NOT_AVAILABLE; when false the
     * understand button opens the map to the task position before closing.
     */
    private var isInGeofence = true
    /**
     * Copied from taskEvent.status in onCreate; chooses texts, icons and which geofence broadcasts
     * to register.
     */
    private var nextStatus = TaskStatus.UNDEFINED
    /**
     * From "extra_progress_task"; null selects the "reported" texts for PENDING, any other value
     * selects "ending"/"pending" and is placed in the pending message.
     */
    private var taskProgress: String? = ""

    companion object {
        /**
         * Only WORKING events can wait for a location fix before sending.
         */
        val statusRequestLocation = setOf(TaskStatus.WORKING)
        const val TAG = "TaskProgressActivity"
        /**
         * 18,000 ms, that is 18 seconds, before timeoutRunnable reports the location as
         * unavailable; it is a var, so it can be changed at run time.
         */
        var LOCATION_TIMEOUT_IN_MILLIS: Long = 18_000
        /**
         * Request code for ReportTaskActivity, checked in onActivityResult.
         */
        const val RC_REPORT_ERROR = 25

        /**
         * Status code matched in the RxBus handler alongside HTTP and TaskEventRepository codes.
         */
        const val NO_INTERNET = -2
        const val PHOTO_EXTENSION = "jpg"
        /**
         * Start evidence photos are looked up at filesDir + this path + "/<remoteId>.jpg".
         */
        const val TASK_START_EVIDENCE_BASE_PATH = "/task/start/evidence"
    }

    /**
     * Created while the activity is built on the main thread, so posted runnables run on the main
     * looper; only used to schedule and cancel timeoutRunnable.
     */
    val handler: Handler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.schedule_progress_screen)

        // The receiver must be registered before any broadcast can change isUpdate or report the
        // task feature as disabled while this screen is open.
        taskViewModel = ViewModelProvider(this).get(SendTaskManager::class.java)
        val intentFilter = IntentFilter()
        intentFilter.addAction("android.intent.action.SCHEDULE_UPDATE")
        intentFilter.addAction("android.intent.action.SCHEDULE_FEATURES_UPDATE")

        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, intentFilter)

        if (intent != null) {
            val extras = intent.extras
            if (extras != null) {
                // Both objects arrive as JSON strings; if the extras are missing, taskEvent and
                // task stay null and the later taskEvent?.run block does nothing.
                taskEvent = Gson().fromJson(
                    extras.getString("extra_task_object"),
                    TaskEvent::class.java
                )
                task = Gson().fromJson(
                    extras.getString("extra_task_value"),
                    Task::class.java
                )
                taskProgress = extras.getString("extra_progress_task")
                isRestartTask = extras.getBoolean("extra_is_restart_task")
            }
        }

        // Later changes to taskEvent do not change nextStatus.
        nextStatus = taskEvent?.status ?: TaskStatus.UNDEFINED

        // Maps the status code of each update event to a ProgressState; only HTTP_OK and
        // EVIDENCE_ALREADY_PROVIDED also touch geofence registration.
        disposable = RxBus.listen(TaskRxEvent.EventUpdateTask::class.java)
            .subscribe(object : Consumer<TaskRxEvent.EventUpdateTask> {
                override fun accept(task: TaskRxEvent.EventUpdateTask) {
                    OLog.d(TAG, "Receiving update task event ${task.statusCode}")
                    when (task.statusCode) {
                        HttpURLConnection.HTTP_OK -> {
                            updateProgressState(ProgressState.HTTP_SUCCESSFUL)
                            // register or unregister client broadcasts
                            this@TaskProgressActivity.task?.let { updateTask ->
                                if (updateTask.isLocationEventEnabled) {
                                    OLog.d(TAG, nextStatus.toString())
                                    // A successful WORKING update turns geofence monitoring on for
                                    // the task, while DONE or PENDING turns it off; this happens
                                    // only for tasks with location events enabled.
                                    when (nextStatus) {
                                        TaskStatus.WORKING -> {
                                            OLog.d(TAG, "Registering broadcasts")
                                            taskViewModel?.registerGeofenceBroadcast(updateTask)
                                            // Also announces the started task through a global
                                            // broadcast carrying it as JSON.
                                            val intent = Intent("com.motorola.ptt.ACTION_TASK")
                                            intent.putExtra(
                                                "extra_task_value",
                                                Gson().toJson(updateTask)
                                            )
                                            sendBroadcast(intent)
                                        }
                                        TaskStatus.DONE, TaskStatus.PENDING -> {
                                            OLog.d(TAG, "Unregistering broadcasts")
                                            taskViewModel?.unregisterGeofenceBroadcast(updateTask)
                                        }
                                        else -> {
                                            OLog.d(TAG, "Status not handled")
                                        }
                                    }
                                }
                            }
                        }
                        NO_INTERNET -> {
                            updateProgressState(ProgressState.HTTP_FAILURE)
                        }
                        TaskEventRepository.CONNECT_ERROR, TaskEventRepository.UNKNOWN_HOST -> {
                            updateProgressState(ProgressState.HTTP_FAILURE)
                        }
                        TaskEventRepository.TIMEOUT -> {
                            updateProgressState(ProgressState.TIMEOUT_ERROR)
                        }
                        // The server already has the start evidence, so the task counts as started
                        // and its geofence monitoring is registered as on success for WORKING.
                        TaskEventRepository.EVIDENCE_ALREADY_PROVIDED -> {
                            updateProgressState(ProgressState.EVIDENCE_ALREADY_PROVIDED)

                            // register client broadcasts
                            this@TaskProgressActivity.task?.let { updateTask ->
                                if (updateTask.isLocationEventEnabled) {
                                    OLog.d(TAG, "Registering broadcasts")
                                    taskViewModel?.registerGeofenceBroadcast(updateTask)
                                    val intent = Intent("com.motorola.ptt.ACTION_TASK")
                                    intent.putExtra(
                                        "extra_task_value",
                                        Gson().toJson(updateTask)
                                    )
                                    sendBroadcast(intent)
                                }
                            }
                        }
                        // Uses the flag from the last SCHEDULE_UPDATE broadcast; it starts as
                        // true, so without such a broadcast a missing task is shown as updated,
                        // not deleted.
                        TaskEventRepository.TASK_NOT_FOUND -> updateProgressState(
                            if (isUpdate) ProgressState.TASK_UPDATED else ProgressState.TASK_DELETED
                        )
                        else -> {
                            updateProgressState(ProgressState.GENERIC_ERROR)
                        }
                    }
                }
            })

        // Chooses between waiting for a location fix and sending at once. Example: a WORKING event
        // for a task with isStartLocationMandatory shows "getting location" and sends only from
        // the location callback; a DONE event is sent straight away.
        taskEvent?.run {
            updateTextViewEventInProgress()
            if (statusRequestLocation.contains(this.status) &&
                (task?.isStartLocationMandatory == true || task?.isLocationEventEnabled == true)
            ) {
                requestLocationUpdates()
                updateProgressState(ProgressState.GET_LOCATION)
            } else {
                // Path of a start photo saved before, e.g. ".../files/task/start/evidence/42.jpg"
                // for remoteId 42.
                val fullPath = "${MainApp.getInstance()?.filesDir?.absolutePath}$TASK_START_EVIDENCE_BASE_PATH" +
                        "/${task?.remoteId}.$PHOTO_EXTENSION"

                val imageFile = File(fullPath)

                // The photo is attached only for WORKING events of tasks that require evidence and
                // only when the file exists on disk.
                val existStartEvidence = task?.isEvidenceMandatory == true &&
                        this.status == TaskStatus.WORKING &&
                        imageFile.exists()

                if (existStartEvidence) {
                    this.photoEvidence = fullPath
                }

                taskViewModel?.updateTaskEvent(this)
            }
        }

        // Sends the final progress state to analytics, then, when the fix was out of range, opens
        // a map to the task coordinates before closing.
        btn_understand.setSafeOnClickListener {
            AnalyticsWrapper.logTaskProgressState(progressState)
            task?.location?.let {
                if (!isInGeofence) launchMapIntent(
                    LocationUtils.parseStringToLatLng(it.coordinates)
                )
            }
            finish()
        }
        // Stays hidden until a final state makes it visible.
        btn_understand.visibility = View.INVISIBLE

        btn_report.setSafeOnClickListener {
            AnalyticsWrapper.logReportTask(AnalyticsWrapper.TaskReportSource.PROGRESS)
            val intent = Intent(this, ReportTaskActivity::class.java).apply {
                // Extras are only added when a distance was computed; without one,
                // ReportTaskActivity starts with none of them.
                distanceOutOfRange?.let { distance ->
                    putExtra("extra_location_distance", distance)
                    putExtra(
                        "extra_task_value",
                        Gson().toJson(task)
                    )
                    putExtra(
                        "extra_current_location",
                        currentLocation
                    )
                    putExtra(
                        "extra_progress_state",
                        progressState
                    )
                    putExtra("extra_photo_mandatory", true)
                }
            }
            startActivityForResult(intent, RC_REPORT_ERROR)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Closing the report screen with RESULT_OK closes this screen too; cancelling keeps it
        // open.
        if (requestCode == RC_REPORT_ERROR && resultCode == RESULT_OK) finish()
    }

    /**
     * Sets the in-progress wording from nextStatus and taskProgress; statuses other than WORKING,
     * DONE and PENDING leave the text empty.
     */
    private fun updateTextViewEventInProgress() {
        val textViewEvent = findViewById<TextView>(R.id.text_view_event)
        val event = when (nextStatus) {
            TaskStatus.WORKING -> {
                if (isRestartTask) {
                    getString(R.string.task_restarting)
                } else {
                    getString(R.string.task_starting)
                }
            }

            TaskStatus.DONE -> {
                getString(R.string.task_ending)
            }

            TaskStatus.PENDING -> {
                // A PENDING event with no progress text is a report; with progress text it is
                // shown as ending the task.
                if (taskProgress == null) {
                    getString(R.string.task_reporting)
                } else {
                    getString(R.string.task_ending)
                }
            }

            else -> {
                OLog.d(TAG, "Case not handled yet.")
                ""
            }
        }
        textViewEvent.text = event
    }

    /**
     * Fills the bar, shows the check and dismiss button, swaps in the pending icon for PENDING,
     * and replaces the text with the completed message and time.
     */
    private fun handleStatusOK() {
        runOnUiThread {
            progress_bar.progress = 100
            image_view_check.visibility = View.VISIBLE
            btn_understand.visibility = View.VISIBLE

            if (TaskStatus.PENDING == nextStatus) {
                image_view_check.setImageResource(R.drawable.ic_report_pending)
            }
            text_view_event.text = setTextViewEventText(getEventTime())
        }
    }

    /**
     * Shared by HTTP_FAILURE and TIMEOUT_ERROR: shows the no-connection texts and icon with the
     * event time.
     */
    private fun handleStatusNoInternet() {
        runOnUiThread {
            progress_bar.progress = 100
            text_view_error.text = getString(R.string.schedule_no_connection_title)
            text_view_error_description.text = getString(
                R.string.schedule_no_connection_description
            )
            image_view_check.setImageResource(R.drawable.ic_circle_no_connection)
            image_view_check.visibility = View.VISIBLE
            btn_understand.visibility = View.VISIBLE
            text_view_error.visibility = View.VISIBLE
            text_view_error_description.visibility = View.VISIBLE

            text_view_event.text = setTextViewEventText(getEventTime())
        }

        // Sets "preference_should_send_task_to_server" to true, a flag for code that reads this
        // key; nothing in this class clears it.
        MainApp.getInstance()!!.run {
            PreferenceManager.getDefaultSharedPreferences(applicationContext).edit()
                .putBoolean("preference_should_send_task_to_server", true)
                .apply()
        }
    }

    /**
     * 24-hour hours and minutes of the event timestamp in the default locale, e.g. "14:05".
     */
    private fun getEventTime(): String {
        val sdf = SimpleDateFormat("HH:mm", Locale.getDefault())
        return sdf.format(taskEvent?.timestamp)
    }

    /**
     * Builds the finished-event message; for PENDING it also turns text_view_event to the
     * task_impossible colour as a side effect, so it must run on the UI thread.
     */
    private fun setTextViewEventText(eventTime: String): String {
        return when (nextStatus) {
            TaskStatus.WORKING -> {
                if (isRestartTask) {
                    getString(R.string.task_restarted, eventTime)
                } else {
                    getString(R.string.task_started, eventTime)
                }
            }
            TaskStatus.DONE ->
                getString(R.string.task_ended, eventTime)
            TaskStatus.PENDING -> {
                findViewById<TextView>(R.id.text_view_event).setTextColor(
                    ContextCompat.getColor(this, R.color.task_impossible)
                )
                taskProgress.let {
                    if (it == null) {
                        getString(R.string.task_reported, eventTime)
                    } else {
                        // Places both the time and the progress text in the message, e.g. "14:05"
                        // and the taskProgress string.
                        getString(R.string.task_pending, eventTime, it)
                    }
                }
            }
            else -> {
                OLog.d(TAG, "Case not handled yet.")
                ""
            }
        }
    }

    /**
     * The state is stored on the calling thread right away, while view changes run on the UI
     * thread, so it can be called from RxBus, location and handler callbacks.
     */
    fun updateProgressState(state: ProgressState) {
        progressState = state
        runOnUiThread {
            when (state) {
                ProgressState.HTTP_SUCCESSFUL -> handleStatusOK()
                ProgressState.EVIDENCE_ALREADY_PROVIDED -> {
                    btn_report.visibility = View.GONE
                    progress_bar.progress = 100
                    image_view_check.visibility = View.VISIBLE
                    btn_understand.visibility = View.VISIBLE
                    if (TaskStatus.PENDING == nextStatus) {
                        image_view_check.setImageResource(R.drawable.ic_report_pending)
                    }
                    text_view_event.text = setTextViewEventText(getEventTime())
                }
                ProgressState.HTTP_FAILURE -> {
                    btn_report.visibility = View.GONE
                    handleStatusNoInternet()
                }
                ProgressState.LOCATION_OUT_RANGE -> {
                    btn_report.visibility = View.VISIBLE
                    progress_bar.progress = 100
                    image_view_check.visibility = View.VISIBLE
                    btn_understand.visibility = View.VISIBLE
                    image_view_check.setImageResource(R.drawable.ic_circle_out_location)
                    btn_understand.text = getString(R.string.go_there_label)
                    // Above 1000 m the distance is shown in kilometres with two decimals,
                    // otherwise in metres. Example: 1500.0 gives "1.50 Km", 850.0 gives "850.00 m"
                    // and exactly 1000.0 gives "1000.00 m".
                    distanceOutOfRange?.let { distance ->
                        val distanceText = if (distance > 1000.0) {
                            "${
                            String.format(
                                "%.2f",
                                (distance / 1000.0)
                            )
                            } Km"
                        } else {
                            "${String.format("%.2f", (distance))} m"
                        }
                        text_view_event.visibility = View.VISIBLE
                        text_view_event.text = getString(
                            R.string.out_of_range_location,
                            distanceText
                        )
                    } ?: run {
                        // With no distance, the event line is hidden and only the description
                        // stays.
                        text_view_event.visibility = View.GONE
                    }
                    text_view_error_description.visibility = View.VISIBLE
                    text_view_error_description.text =
                        getString(R.string.task_out_of_range_description)
                    // Makes the understand button, now labelled "go there", open the map to the
                    // task.
                    isInGeofence = false
                }
                ProgressState.GET_LOCATION -> {
                    text_view_event.text = getString(R.string.workday_getting_location)
                }
                ProgressState.LOCATION_NOT_AVAILABLE -> {
                    btn_report.visibility = View.GONE
                    text_view_error.text = getString(R.string.workday_location_failed_title)
                    text_view_error_description.text =
                        getString(R.string.workday_location_failed_description)
                    progress_bar.progress = 100
                    image_view_check.setImageResource(R.drawable.ic_circle_out_location)
                    image_view_check.visibility = View.VISIBLE
                    btn_understand.visibility = View.VISIBLE
                    btn_understand.text = getString(R.string.schedule_understand)
                    text_view_error.visibility = View.VISIBLE
                    text_view_error_description.visibility = View.VISIBLE
                    text_view_event.visibility = View.GONE
                    // Undoes any earlier out-of-range state so dismissing only closes the screen.
                    isInGeofence = true
                }
                ProgressState.TIMEOUT_ERROR -> {
                    btn_report.visibility = View.GONE
                    handleStatusNoInternet()
                }
                // The four error states below share one layout: full hidden bar, error icon, title
                // and description, and no report button; GENERIC_ERROR differs in keeping the
                // event line with an error label.
                ProgressState.TASK_UPDATED -> {
                    btn_report.visibility = View.GONE
                    progress_bar.progress = 100
                    progress_bar.visibility = View.INVISIBLE
                    text_view_error.text = getString(R.string.task_updated_error_title)
                    text_view_error_description.text =
                        getString(R.string.task_updated_error_description)
                    image_view_check.setImageResource(R.drawable.ic_schedule_error)
                    image_view_check.visibility = View.VISIBLE
                    btn_understand.visibility = View.VISIBLE
                    text_view_error.visibility = View.VISIBLE
                    text_view_error_description.visibility = View.VISIBLE
                    text_view_event.visibility = View.GONE
                }
                ProgressState.TASK_DELETED -> {
                    btn_report.visibility = View.GONE
                    progress_bar.progress = 100
                    progress_bar.visibility = View.INVISIBLE
                    text_view_error.text = getString(R.string.task_deleted_error_title)
                    text_view_error_description.text =
                        getString(R.string.task_deleted_error_description)
                    image_view_check.setImageResource(R.drawable.ic_schedule_error)
                    image_view_check.visibility = View.VISIBLE
                    btn_understand.visibility = View.VISIBLE
                    text_view_error.visibility = View.VISIBLE
                    text_view_error_description.visibility = View.VISIBLE
                    text_view_event.visibility = View.GONE
                }
                ProgressState.TASK_FEATURE_DISABLED -> {
                    btn_report.visibility = View.GONE
                    progress_bar.progress = 100
                    progress_bar.visibility = View.INVISIBLE
                    text_view_error.text = getString(R.string.schedule_task_disabled)
                    text_view_error_description.text =
                        getString(R.string.schedule_disable_message)
                    image_view_check.setImageResource(R.drawable.ic_schedule_error)
                    image_view_check.visibility = View.VISIBLE
                    btn_understand.visibility = View.VISIBLE
                    text_view_error.visibility = View.VISIBLE
                    text_view_error_description.visibility = View.VISIBLE
                    text_view_event.visibility = View.GONE
                }
                ProgressState.GENERIC_ERROR -> {
                    btn_report.visibility = View.GONE
                    progress_bar.progress = 100
                    progress_bar.visibility = View.INVISIBLE
                    text_view_error.text = getString(R.string.task_generic_error_send_title)
                    text_view_error_description.text = getString(
                        R.string.task_generic_error_send_description
                    )
                    image_view_check.setImageResource(R.drawable.ic_schedule_error)
                    image_view_check.visibility = View.VISIBLE
                    btn_understand.visibility = View.VISIBLE
                    text_view_error.visibility = View.VISIBLE
                    text_view_error_description.visibility = View.VISIBLE
                    text_view_event.text = getString(R.string.error_label)
                }
                else -> {
                    /* Nothing to do. */
                }
            }
        }
    }

    /**
     * The timeout is posted before the permission check, so without fine location permission no
     * request is made and LOCATION_NOT_AVAILABLE appears after 18 seconds.
     */
    private fun requestLocationUpdates() {
        handler.postDelayed(timeoutRunnable, LOCATION_TIMEOUT_IN_MILLIS)
        if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            val locationRequest = LocationRequest()

            // Asks for high-accuracy fixes every 5 s, but the callback stops updates after the
            // first result it handles.
            locationRequest.interval = 5000
            locationRequest.fastestInterval = 5000
            locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
            locationProvider = LocationServices.getFusedLocationProviderClient(this)

            // "preference_location_task_enabled" is true only while this request is active; the
            // callback and unregisterLocationProvider set it back to false.
            MainApp.getInstance()!!.run {
                PreferenceManager.getDefaultSharedPreferences(applicationContext).edit()
                    .putBoolean("preference_location_task_enabled", true)
                    .apply()
            }
            // Updates are delivered on the current looper, the main thread when called from
            // onCreate; doAsync only waits for the registration Task off the main thread.
            locationProvider?.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper())?.let { task ->
                doAsync {
                    Tasks.await(task)
                }
            }
        }
    }

    /**
     * Handles only the first usable fix: it decides whether the user is in range, sends or blocks
     * the event, then stops updates and cancels the timeout. If the task has no coordinates,
     * results are ignored and the timeout ends the wait.
     */
    private val locationCallback = object : LocationCallback() {
        override fun onLocationResult(locationResult: LocationResult) {
            task?.location?.coordinates?.let { pointCoordinates ->
                var task_pos: LatLng? = null
                // A parse failure is ignored and leaves task_pos null, which leads to the "could
                // not check" case below.
                try {
                    task_pos = LocationUtils.parseStringToLatLng(pointCoordinates)
                } catch (e: Exception) {
                }
                locationResult.lastLocation.run {
                    currentLocation = LatLng(latitude, longitude)
                    // null when either the current or the task position is missing
                    var isOutOfRage: Pair<Boolean, Double?>? = (
                        currentLocation to task_pos
                        ).let { currentLatLng, posLocation ->
                            TaskLocationManager.isOutOfRange(
                                task?.locationTolerance ?: 0,
                                posLocation,
                                currentLatLng
                            )
                        }

                    // An unknown result counts as out of range with no distance, so a task with a
                    // mandatory start location then shows the out-of-range screen with no distance
                    // text.
                    if (isOutOfRage == null) {
                        OLog.d(TAG, "It was not possible to check if user is out of range")
                        isOutOfRage = Pair(true, null)
                    }

                    val isOutOfRange = isOutOfRage.first
                    val distance = isOutOfRage.second
                    // Inside this block, this is the task; it is the value passed as the second
                    // argument to updateTaskEvent.
                    task.run {
                        // Only a mandatory start location blocks sending; otherwise the event is
                        // sent even when out of range, with the flag passed along.
                        if (isOutOfRange && task?.isStartLocationMandatory == true) {
                            distanceOutOfRange = distance
                            updateProgressState(ProgressState.LOCATION_OUT_RANGE)
                        } else {
                            taskEvent?.let { taskEvent ->
                                var notHasSentPhoto = task?.events?.filter {
                                    it.status == TaskStatus.WORKING &&
                                        it.photoEvidence != null
                                }?.size == 0

                                if (task?.isEvidenceMandatory == true &&
                                    taskEvent.status == TaskStatus.WORKING &&
                                    notHasSentPhoto
                                ) {
                                    taskEvent.photoEvidence =
                                        "${MainApp.getInstance()?.filesDir?.absolutePath}" +
                                            "$TASK_START_EVIDENCE_BASE_PATH/${
                                            task?.remoteId
                                            }.$PHOTO_EXTENSION"
                                }

                                taskViewModel?.updateTaskEvent(
                                    taskEvent, this,
                                    isOutOfRange
                                )
                            }
                        }
                    }

                    // Clears the flag and stops updates only after the event was sent or blocked,
                    // so later fixes do not send it again.
                    MainApp.getInstance()!!.run {
                        PreferenceManager.getDefaultSharedPreferences(applicationContext).edit()
                            .putBoolean("preference_location_task_enabled", false)
                            .apply()
                    }
                    unregisterLocationProvider()
                    handler.removeCallbacks(timeoutRunnable)
                }
            }
        }

        // Unavailable location shows the error at once, but updates and the timeout stay active,
        // so a later fix can still replace this state.
        override fun onLocationAvailability(locationAvailability: LocationAvailability?) {
            super.onLocationAvailability(locationAvailability)
            locationAvailability?.run {
                if (!isLocationAvailable) {
                    updateProgressState(ProgressState.LOCATION_NOT_AVAILABLE)
                }
            }
        }
    }

    /**
     * Fires after LOCATION_TIMEOUT_IN_MILLIS unless the location callback removes it first; shows
     * the unavailable state and stops updates.
     */
    val timeoutRunnable = Runnable {
        updateProgressState(ProgressState.LOCATION_NOT_AVAILABLE)
        unregisterLocationProvider()
    }

    /**
     * Safe to call more than once: it resets the preference flag, and removes updates only if a
     * provider was created.
     */
    fun unregisterLocationProvider() {
        OLog.d(TAG, "Unregister fused location provider updates")
        MainApp.getInstance()!!.run {
            PreferenceManager.getDefaultSharedPreferences(applicationContext).edit()
                .putBoolean("preference_location_task_enabled", false)
                .apply()
        }
        locationProvider?.removeLocationUpdates(locationCallback)
    }

    /**
     * Releases the RxBus subscription, the local receiver and any location updates, so none of
     * them can update this screen after it is gone.
     */
    override fun onDestroy() {
        disposable?.let {
            it.dispose()
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver)
        unregisterLocationProvider()
        super.onDestroy()
    }

    /**
     * The number in brackets is separate from the ordinal: GET_LOCATION carries 10 but has ordinal
     * 8, and 8 and 9 are not used.
     */
    enum class ProgressState(val state: Int) {
        HTTP_SUCCESSFUL(0),
        HTTP_FAILURE(1),
        LOCATION_IN_RANGE(2),
        LOCATION_OUT_RANGE(3),
        LOCATION_NOT_AVAILABLE(4),
        NO_LOCATION_REQUIRED(5),
        DONE(6),
        LOADING(7),
        GET_LOCATION(10),
        GENERIC_ERROR(11),
        TIMEOUT_ERROR(12),
        EVIDENCE_ALREADY_PROVIDED(13),
        TASK_UPDATED(14),
        TASK_DELETED(15),
        TASK_FEATURE_DISABLED(16),
    }

    /**
     * Set by SCHEDULE_UPDATE broadcasts and read when the server answers TASK_NOT_FOUND; it starts
     * as true.
     */
    private var isUpdate = true

    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            when (intent?.action) {
                "android.intent.action.SCHEDULE_FEATURES_UPDATE" -> {
                    // A missing preference falls back to DISABLED's ordinal, so the feature counts
                    // as disabled unless a value other than DISABLED is stored.
                    val isTaskFeatureDisabled = PreferenceManager.getDefaultSharedPreferences(context)
                        .getInt(
                            "preference_task_status",
                            FeatureRepository.TaskState.DISABLED.ordinal
                        ) == FeatureRepository.TaskState.DISABLED.ordinal
                    if (isTaskFeatureDisabled) {
                        updateProgressState(ProgressState.TASK_FEATURE_DISABLED)
                    } else {
                        OLog.d(
                            "TaskDetailsActivity",
                            "Task feature still enabled, don't need to do nothing!"
                        )
                    }
                }
                "android.intent.action.SCHEDULE_UPDATE" -> {
                    // A missing extra gives getBoolean's false default, so a broadcast without
                    // "extra_is_task_updated" makes a later TASK_NOT_FOUND show as deleted; the
                    // "?: true" applies only when the intent has no extras.
                    isUpdate = intent?.extras?.getBoolean(
                        "extra_is_task_updated"
                    ) ?: true
                }
                else -> OLog.d("TaskDetailsActivity", "Invalid case")
            }
        }
    }
}
