/*
 * Sends task updates outward: it saves task event changes, sends activity updates and photo
 * evidence through the activity repository, and switches geofence monitoring for a task on and
 * off. Activity sends run in viewModelScope, while the exit-geofence event runs in the MainScope
 * this class delegates to. Photo evidence needs selectedTaskActivity set beforehand. The register
 * and unregister methods work as a pair, sharing a preference flag, the geofence id format and the
 * app-wide GPS broadcast receiver.
 */
package com.motorola.ptt.schedule.task.viewmodel

import android.app.Application
import android.content.IntentFilter
import android.location.LocationManager

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.preference.PreferenceManager

import com.motorola.ptt.MainApp
import com.motorola.ptt.conversation.location.ui.LocationUtils
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.notification.geofence.GeofenceNotificationManager
import com.motorola.ptt.schedule.geofence.repository.TaskLocationRepository
import com.motorola.ptt.schedule.task.model.Task
import com.motorola.ptt.schedule.task.model.TaskActivity
import com.motorola.ptt.schedule.task.model.TaskActivityEvent
import com.motorola.ptt.schedule.task.model.TaskActivityEvidence
import com.motorola.ptt.schedule.task.model.TaskActivityEvidenceType
import com.motorola.ptt.schedule.task.model.TaskActivityStatus
import com.motorola.ptt.schedule.task.model.TaskEvent
import com.motorola.ptt.schedule.task.model.TaskLocationEvent
import com.motorola.ptt.schedule.task.model.TaskLocationEventCategory
import com.motorola.ptt.schedule.task.model.TaskStatus
import com.motorola.ptt.schedule.task.repository.TaskActivityRepository
import com.motorola.ptt.schedule.task.repository.TaskEventRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

class SendTaskManager(application: Application) : AndroidViewModel(application),
    CoroutineScope by MainScope() {

    companion object {
        const val TAG = "SendTaskManager"

        fun isTaskLate(task: Task, currentTime: Long): Boolean {
            // A task is late only once the current time is more than 60_000 past its start: with
            // start 1_000_000, 1_060_000 is not late but 1_060_001 is. A task with no start
            // timestamp is never late.
            return task.startTimestamp?.let { it + 60_000 < currentTime } ?: false
        }
    }

    /**
     * The activity that the next camera result is attached to; handleCameraEvidence sends nothing
     * while it is null.
     */
    var selectedTaskActivity: TaskActivity? = null
    private val taskEventRepository: TaskEventRepository = TaskEventRepository(application)
    internal val taskActivityRepository: TaskActivityRepository =
        TaskActivityRepository(application)
    private val geofenceRepository: TaskLocationRepository =
        TaskLocationRepository(application)

    fun updateTaskEvent(
        taskEvent: TaskEvent,
        currentTask: Task? = null,
        isOutOfRange: Boolean = false
    ) {
        OLog.d(TAG, "Updating taskEvent $taskEvent")

        taskEventRepository.updateTaskEvent(taskEvent)

        // The event is always saved first. Only a task moving to WORKING while flagged out of
        // range also reports a geofence exit, and its ids stay null when no task is passed.
        if (taskEvent.status == TaskStatus.WORKING && isOutOfRange) {
            val taskLocationEvent = TaskLocationEvent(
                null, currentTask?.id,
                currentTask?.remoteId,
                category = TaskLocationEventCategory.EXIT_GEOFENCE,
                timestamp = System.currentTimeMillis()
            )
            launch {
                geofenceRepository.sendEvent(taskLocationEvent)
            }
        }
    }

    fun updateTaskActivity(taskActivity: TaskActivity, event: TaskActivityEvent): Job =
        viewModelScope.launch {
            OLog.d(TAG, "Updating taskActivity $taskActivity")

            taskActivityRepository.sendTaskActivity(taskActivity, listOf(event))
        }

    /**
     * Returns null without sending when no activity is selected. Otherwise the activity is marked
     * CHECKED, with the photo path as evidence and the current time as finish time.
     */
    fun handleCameraEvidence(imagePath: String): Job? = selectedTaskActivity?.run {
        val activityEvent = TaskActivityEvent(
            finishTimestamp = System.currentTimeMillis(),
            remoteActivityId = this.remoteId,
            nextActivityStatus = TaskActivityStatus.CHECKED,
            evidence = TaskActivityEvidence(TaskActivityEvidenceType.PHOTO, imagePath),
            activityId = this.id
        )

        viewModelScope.launch {
            taskActivityRepository.sendTaskActivity(this@run, listOf(activityEvent))
        }
    }

    fun registerGeofenceBroadcast(task: Task) {
        // The enabled flag is written before any geofence is added, and
        // unregisterGeofenceBroadcast clears it again.
        PreferenceManager.getDefaultSharedPreferences(MainApp.getInstance().applicationContext).edit()
            .putBoolean("preference_location_geofence_enabled", true).apply()

        // Geofence request id is "<remoteId>;<id>"
        val geofenceId = "${task.remoteId};${task.id}"
        val radius = task.locationTolerance

        // Coordinates that the parser rejects with IllegalArgumentException are logged and leave
        // latLng null, so the call does not fail.
        val latLng = try {
            LocationUtils.parseStringToLatLng(task.location?.coordinates ?: "")
        } catch (e: IllegalArgumentException) {
            OLog.e(TAG, "Task ${task.title} with invalid starting location ${task.location?.coordinates}")
            null
        }

        // Without parsed coordinates or a tolerance no geofence is added, but the receiver below
        // is still registered.
        if (latLng != null && radius != null) {
            geofenceRepository.addCircularGeofence(geofenceId, latLng, radius)
        }

        val intentFilter = IntentFilter()
        intentFilter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION)
        intentFilter.addAction("com.motorola.ptt.ACTION_TASK")
        MainApp.getInstance().registerGPSBroadcastReceiver(intentFilter)
    }

    fun unregisterGeofenceBroadcast(task: Task) {
        PreferenceManager.getDefaultSharedPreferences(MainApp.getInstance().applicationContext).edit()
            .putBoolean("preference_location_geofence_enabled", false).apply()

        // The id must be built exactly as in registerGeofenceBroadcast, or the same geofence will
        // not be removed.
        geofenceRepository.removeGeofence("${task.remoteId};${task.id}")
        MainApp.getInstance().unregisterGPSBroadcastReceiver()
        GeofenceNotificationManager.clearNotification()
    }
}
