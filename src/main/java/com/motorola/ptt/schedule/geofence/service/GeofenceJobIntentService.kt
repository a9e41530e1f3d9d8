/*
 * Processes, in the background, geofence intents queued by the broadcast receiver. onHandleWork
 * parses the GeofencingEvent, logs and drops events with an error, and otherwise calls
 * handleEvent. handleEvent maps the transition to a TaskLocationEventCategory and clears or shows
 * the geofence notification on enter or exit. For enter and exit only, it sends a
 * TaskLocationEvent through the shared repository, using task ids taken from the request id of the
 * first triggering geofence.
 */
package com.motorola.ptt.schedule.geofence.service

import android.app.Application
import android.content.Context
import android.content.Intent

import androidx.core.app.JobIntentService

import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingEvent
import com.motorola.ptt.MainApp
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.notification.geofence.GeofenceNotificationManager
import com.motorola.ptt.schedule.geofence.repository.TaskLocationRepository
import com.motorola.ptt.schedule.task.model.TaskLocationEvent
import com.motorola.ptt.schedule.task.model.TaskLocationEventCategory

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.runBlocking

class GeofenceJobIntentService : JobIntentService(), CoroutineScope by MainScope() {

    companion object {
        private const val TAG = "GeofenceJobIntentService"
        /**
         * The same job id is passed to every enqueueWork call for this service.
         */
        private const val JOB_ID = 573

        /**
         * Created once with the companion object and shared by all instances of the service.
         */
        internal val taskLocationRepository = TaskLocationRepository(MainApp.getInstance() as Application)

        fun enqueueWork(context: Context, intent: Intent) {
            enqueueWork(
                context, GeofenceJobIntentService::class.java, JOB_ID, intent
            )
        }
    }

    override fun onHandleWork(intent: Intent) {
        val geofencingEvent = GeofencingEvent.fromIntent(intent)

        // An errored event is only logged; no notification is touched and no event is sent.
        if (geofencingEvent.hasError()) {

            val errorMessage = GeofenceErrorMessages.getErrorString(this, geofencingEvent.errorCode)
            OLog.e(TAG, errorMessage)
            return
        }

        handleEvent(geofencingEvent)

    }

    private fun handleEvent(event: GeofencingEvent) {
        // Notification side effects happen here, during category mapping, before the request id is
        // read.
        val category = when (event.geofenceTransition) {
            Geofence.GEOFENCE_TRANSITION_ENTER -> {
                GeofenceNotificationManager.clearNotification()
                TaskLocationEventCategory.ENTER_GEOFENCE
            }
            Geofence.GEOFENCE_TRANSITION_EXIT -> {
                GeofenceNotificationManager.createNotification()
                TaskLocationEventCategory.EXIT_GEOFENCE
            }
            Geofence.GEOFENCE_TRANSITION_DWELL -> {
                TaskLocationEventCategory.DWELL
            }
            else -> {
                TaskLocationEventCategory.UNDEFINED
            }
        }

        OLog.d(TAG, "Geofence event received $category")

        // runBlocking holds the worker thread until sendEvent completes, so onHandleWork does not
        // return while the send is still pending.
        runBlocking {

            // The geofence request id has the form "<taskRemoteId>;<taskId>"
            val geofenceId = event.triggeringGeofences[0].requestId
            // Only the first triggering geofence is used, even when several fire together.
            var params: List<String>? = null

            try {
                params = geofenceId.split(";")
            } catch (e: Exception) {
                OLog.d(TAG, "Invalid geofence id: $geofenceId")
            }

            if (params == null) return@runBlocking

            // For example, request id "42;7" splits into ["42", "7"], giving taskRemoteId 42 and
            // taskId 7.
            val taskRemoteId = params[0]
            val taskId = params[1]

            // Dwell and undefined transitions are only logged. Only enter and exit events reach
            // the repository.
            when (category) {
                TaskLocationEventCategory.UNDEFINED -> {
                    OLog.d(TAG, "Undefined geofence event has occured. \n Error: ${event.errorCode}")
                }
                TaskLocationEventCategory.DWELL -> {
                    OLog.d(TAG, "User dwell in the area.")
                }
                else -> {
                    // toLong throws NumberFormatException if either id part is not numeric.
                    taskLocationRepository.sendEvent(
                        TaskLocationEvent(
                            taskId = taskId.toLong(),
                            taskRemoteId = taskRemoteId.toLong(),
                            timestamp = System.currentTimeMillis(),
                            category = category
                        )
                    )
                }
            }

        }
    }
}
