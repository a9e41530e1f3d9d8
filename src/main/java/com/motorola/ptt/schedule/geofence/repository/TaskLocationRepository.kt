/*
 * Registers and removes circular geofences with the Play Services geofencing client, and uploads
 * task location events to a Retrofit API. Geofence transitions are delivered to
 * GeofenceBroadcastReceiver through one shared broadcast PendingIntent. sendEvent posts a single
 * event and always stores it locally, marking it pending when offline, when the call throws an
 * IOException or when the response is not successful. sendPendingEvents later re-sends the stored
 * pending rows grouped by task and rewrites their pending state. Either path sets the same
 * shared-preferences flag to true when anything is left pending.
 */
package com.motorola.ptt.schedule.geofence.repository

import android.Manifest
import android.app.Application
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager

import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager

import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.model.LatLng
import com.motorola.ptt.MainApp
import com.motorola.ptt.database.AppDatabase
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.repository.BaseRepository
import com.motorola.ptt.schedule.geofence.api.TaskLocationApi
import com.motorola.ptt.schedule.geofence.broadcast.GeofenceBroadcastReceiver
import com.motorola.ptt.schedule.task.dao.TaskLocationEventDao
import com.motorola.ptt.schedule.task.model.TaskLocationEvent
import com.motorola.ptt.schedule.task.remote.TaskLocationEventCategoryRequest
import com.motorola.ptt.schedule.task.remote.TaskLocationEventRequest
import com.motorola.ptt.util.NetworkUtils
import com.motorola.ptt.util.UrlUtils

import java.io.IOException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.ResponseBody

import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Delegating to MainScope means the launch in sendPendingEvents starts on the main dispatcher, so
 * database and network work is moved to Dispatchers.IO explicitly.
 */
class TaskLocationRepository(application: Application) :
    BaseRepository(application),
    CoroutineScope by MainScope() {

    private val taskLocationEventDao: TaskLocationEventDao =
        AppDatabase.getInstance(application).taskLocationEventDao()

    /**
     * The base URL comes from UrlUtils.getWorkdayBaseUrl, and Gson serializes the request bodies
     * passed to TaskLocationApi.
     */
    private val api = Retrofit.Builder()
        .baseUrl(UrlUtils.getWorkdayBaseUrl(application))
        .client(client)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(TaskLocationApi::class.java)

    private val context = application.applicationContext
    private val geofenceClient = LocationServices.getGeofencingClient(context)
    /**
     * It is built lazily on the first add, with request code 0 and FLAG_UPDATE_CURRENT. Every
     * registered geofence therefore reuses this one PendingIntent and reports to the same
     * receiver.
     */
    private val geofencePendingIntent: PendingIntent by lazy {
        val intent = Intent(context, GeofenceBroadcastReceiver::class.java)
        PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    /**
     * The Int radius is passed as meters. Dwell fires after 5000 ms inside the region. With
     * NEVER_EXPIRE, a geofence stays registered until removeGeofence is called with the same id.
     */
    private fun buildGeofence(latLng: LatLng, range: Int, geofenceId: String): Geofence =
        Geofence.Builder()
            .setRequestId(geofenceId)
            .setCircularRegion(
                latLng.latitude,
                latLng.longitude,
                range.toFloat()
            ) // in meters
            .setTransitionTypes(
                Geofence.GEOFENCE_TRANSITION_ENTER or
                Geofence.GEOFENCE_TRANSITION_DWELL or
                Geofence.GEOFENCE_TRANSITION_EXIT
            )
            .setLoiteringDelay(5000) //  how long the user should be inside the geofence
            .setExpirationDuration(Geofence.NEVER_EXPIRE) // how much time the geofence will be active
            .build()

    fun addCircularGeofence(geofenceId: String, center: LatLng, radius: Int) {
        val geofence = buildGeofence(center, radius, geofenceId)
        OLog.d(TAG, "Geofence added ${center.latitude}, ${center.longitude}")
        // If ACCESS_FINE_LOCATION is not granted, the method returns without registering anything
        // and without telling the caller, although the log above has already been written.
        if (geofence != null && ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            // INITIAL_TRIGGER_EXIT makes the client raise an exit transition right away if the
            // device is already outside the region when the geofence is registered.
            val geofenceRequest = GeofencingRequest.Builder()
                .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_EXIT)
                .addGeofences(listOf(geofence))
                .build()
            // Registration is asynchronous. Success or failure is only logged, so callers cannot
            // tell whether the geofence is active.
            geofenceClient.addGeofences(
                geofenceRequest,
                geofencePendingIntent
            ).addOnSuccessListener {
                OLog.d(TAG, "Geofence added successfully")
            }.addOnFailureListener {
                OLog.d(TAG, "Occurred an error at try to add geofence")
            }
        }
    }

    fun removeGeofence(geofenceId: String) {
        geofenceClient.removeGeofences(listOf(geofenceId)).addOnSuccessListener {
            OLog.d(TAG, "Geofence removed successfully")
        }.addOnFailureListener {
            OLog.d(TAG, "Occurred an error at try to remove geofence")
        }
    }

    /**
     * The category is converted by an extension defined in TaskLocationEventCategoryRequest's
     * scope, and the timestamp is copied unchanged.
     */
    private fun TaskLocationEvent.toRequest() =
        TaskLocationEventRequest(with(TaskLocationEventCategoryRequest) { category.toRequest() }, timestamp)

    private fun List<TaskLocationEvent>.toRequest() = map { event -> event.toRequest() }

    /**
     * Returns the HTTP code when a response arrives. Otherwise it returns NO_INTERNET when
     * offline, or DEFAULT_ERROR when taskRemoteId is null or execute throws an IOException. For
     * example, a 500 reply returns 500 and stores the event as pending.
     */
    suspend fun sendEvent(taskLocationEvent: TaskLocationEvent) = withContext(Dispatchers.IO) {
        val application = MainApp.getInstance()
        // A null taskRemoteId leaves call null, so the online branch yields no response and falls
        // through to DEFAULT_ERROR with pending true.
        val call = taskLocationEvent.taskRemoteId?.run {
            api.sendTaskLocationEvent(this, listOf(taskLocationEvent.toRequest()))
        }

        val (responseCode, isPending) = if (!NetworkUtils.isNetworkConnected(application)) {
            NO_INTERNET to true
        } else {
            var response: Response<ResponseBody>? = null
            try {
                response = call?.execute()
            } catch (exception: IOException) {
                OLog.d(TAG, "Failure to send TaskLocationEvent: ${exception.message}")
            }
            response?.run {
                if (!isSuccessful) {
                    OLog.d(TAG, "Occurred an error to send TaskLocationEvent: ${message()}")
                }
                code() to !isSuccessful
            } ?: (DEFAULT_ERROR to true)
        }

        // The event is inserted whether or not the send worked, so failed events are kept for
        // sendPendingEvents to retry.
        taskLocationEvent.isPending = isPending
        taskLocationEventDao.insert(taskLocationEvent)
        if (isPending) {
            // The flag is only ever set to true in this class, never cleared.
            val preference = PreferenceManager.getDefaultSharedPreferences(MainApp.getInstance())
            preference.edit()
                .putBoolean(
                    "preference_should_send_location_event_to server",
                    true
                )
                .apply()
        }
        responseCode
    }

    // WARNING: This method does not retrieve/sync with the backend but only send the pending events
    fun sendPendingEvents() = launch {
        val pendingEvents = withContext(Dispatchers.IO) {
            taskLocationEventDao.selectPending()
        }

        // With no pending rows, nothing is sent and the preference is left untouched.
        if (pendingEvents.isEmpty()) return@launch

        // Each task gets one request carrying all its events. For example, pending events for ids
        // A, A and B produce two parallel calls, one with two events and one with one.
        val jobs = pendingEvents
            .groupBy(TaskLocationEvent::taskRemoteId)
            .toList()
            .map { (taskRemoteId, events) ->
                async(Dispatchers.IO) {
                    // A group with a null taskRemoteId returns true without touching the database,
                    // so its rows stay pending and the flag gets set.
                    val call = taskRemoteId?.run {
                        api.sendTaskLocationEvent(this, events.toRequest())
                    } ?: return@async true

                    val application = MainApp.getInstance()
                    (if (!NetworkUtils.isNetworkConnected(application)) {
                        NO_INTERNET to true
                    } else {
                        var response: Response<ResponseBody>? = null
                        try {
                            response = call.execute()
                        } catch (exception: IOException) {
                            OLog.d(TAG, "Failure to send TaskLocationEvent: ${exception.message}")
                        }
                        response?.run {
                            if (!isSuccessful) {
                                OLog.d(
                                    TAG,
                                    "Occurred an error to send TaskLocationEvent: ${message()}"
                                )
                            }
                            code() to !isSuccessful
                        } ?: (DEFAULT_ERROR to true)
                    }).let { (responseCode, isPending) ->
                        OLog.d(
                            TAG,
                            "Sending task location events $events " +
                                "received $responseCode"
                        )
                        // Success rewrites the rows as not pending. Any failure writes them back
                        // still pending, so the next run selects them again.
                        val updatedEvents = events.map { event -> event.copy(isPending = isPending) }
                        taskLocationEventDao.update(updatedEvents)

                        if (!isPending) {
                            OLog.d(
                                TAG,
                                "Task location events $events sent successfully"
                            )
                        }
                        isPending
                    }
                }
            }

        // any stops awaiting at the first group that is still pending. The other async children
        // still finish, because launch does not complete before them.
        val shouldSendToServer = jobs.any { job -> job.await() }
        if (shouldSendToServer) {
            PreferenceManager.getDefaultSharedPreferences(MainApp.getInstance()).edit()
                .putBoolean(
                    "preference_should_send_location_event_to server",
                    true
                )
                .apply()
        }
    }

    companion object {
        const val TAG = "TaskLocationRepository"
        /**
         * Both values are negative so they cannot be confused with an HTTP status code returned by
         * code().
         */
        const val DEFAULT_ERROR = -1
        const val NO_INTERNET = -2
    }
}
