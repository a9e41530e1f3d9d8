/*
 * Keeps the company location-tracking state in the default shared preferences and drives the fused
 * location updates that feed TrackLocationDataService. The user's answer comes in through
 * showTrackLocationNotification and sendRequestResponse, the company's status through
 * updateTrackingStatus, and the interval through updateFrequency. startTrackLocationManager
 * re-arms the updates from the stored state. Each entry point that needs the data service creates
 * it on first use, so every caller shares one instance for the life of the process. A location fix
 * is posted only while the stored status says tracking, together with the permission and GPS state
 * at that moment.
 */
package com.motorola.ptt.tracklocation

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Looper
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.maps.model.LatLng
import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.conversation.ConversationEventDAO
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.notification.livelocation.SharingLocationNotificationManager

/**
 * Company location tracking: the user's answer to the company's request
 * (preference_track_location_response), whether the company is tracking now
 * (preference_track_location_status), and the periodic location posts while it is.
 */
object TrackLocationManager {

    private const val TAG = "TrackLocationManager"
    private const val PREF_RESPONSE = "preference_track_location_response"
    private const val PREF_STATUS = "preference_track_location_status"
    private const val PREF_FREQUENCY = "preference_track_location_frequency"
    /**
     * The interval used when no frequency is stored: 15 × 60 × 1000 = 900000 ms, which is fifteen
     * minutes.
     */
    private const val DEFAULT_FREQUENCY = 15 * 60 * 1000L

    /**
     * value is what preference_track_location_response stores; a missing answer reads as
     * NOT_REQUESTED (-1), and the server sends the names.
     */
    enum class RequestAnswer(val value: Int) {
        NOT_REQUESTED(-1),
        PENDING(0),
        ACCEPTED(1),
        DENIED(2)
    }

    enum class RequestStatus {
        TRACKING,
        NOT_TRACKING
    }

    /**
     * Created lazily by whichever entry point runs first. The location callback only checks
     * isInitialized and never creates it.
     */
    lateinit var trackLocationDataService: TrackLocationDataService

    private val locationCallback = object : LocationCallback() {
        override fun onLocationResult(locationResult: LocationResult) {
            val context = MainApp.getInstance()
            val location = locationResult.lastLocation
            val hasPermission = ContextCompat.checkSelfPermission(context,
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
            val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            // A fix that arrives after tracking has stopped, or before the service exists, is
            // dropped.
            if (::trackLocationDataService.isInitialized && isTracking()) {
                // A result without a last location is still posted, with a null position, so the
                // permission and GPS state still go out.
                trackLocationDataService.sendLocation(location?.let { LatLng(it.latitude, it.longitude) },
                        hasPermission, locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
            }
        }
    }

    private fun preferences() = PreferenceManager.getDefaultSharedPreferences(MainApp.getInstance())

    /**
     * False until the company's status has been stored as TRACKING, and false again after
     * clearTrackLocationStatus.
     */
    fun isTracking(): Boolean = preferences().getBoolean(PREF_STATUS, false)

    fun isPending(): Boolean =
            preferences().getInt(PREF_RESPONSE, RequestAnswer.NOT_REQUESTED.value) == RequestAnswer.PENDING.value

    fun getCompanyName(context: Context): String =
            PreferenceManager.getDefaultSharedPreferences(context)
                    .getString("preference_company_name", null)
                    ?: context.getString(R.string.generic_company_name)

    /**
     * Removing the keys sends every reader back to its default: the answer reads as NOT_REQUESTED,
     * the status as not tracking, and the frequency as fifteen minutes.
     */
    fun clearTrackLocationStatus(context: Context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .remove(PREF_RESPONSE)
                .remove(PREF_STATUS)
                .remove(PREF_FREQUENCY)
                .apply()
        // The dismissible notification is the one that asks for an answer, so it goes once the
        // answer is wiped.
        SharingLocationNotificationManager.clearDismissibleNotification()
    }

    /**
     * Stores the answer and sends it; a failed send sets preference_should_send_confirmation_to_server
     * so MainService sends the stored answer again.
     */
    fun sendRequestResponse(answer: RequestAnswer) {
        val application = MainApp.getInstance()
        // May run before startTrackLocationManager, so the service is created here if no one has
        // created it yet.
        if (!::trackLocationDataService.isInitialized) {
            trackLocationDataService = TrackLocationDataService(application)
        }
        // The resend flag is cleared before the send, so a failed send can set it again.
        preferences().edit()
                .putInt(PREF_RESPONSE, answer.value)
                .putBoolean("preference_should_send_confirmation_to_server", false)
                .apply()
        // Denying also stops tracking at once; any other answer leaves the stored status as it is.
        if (answer == RequestAnswer.DENIED) {
            updateTrackingStatus(RequestStatus.NOT_TRACKING, answer)
        }
        // The server receives the enum name, e.g. ACCEPTED, not the stored number 1, together with
        // this device's dispatch id.
        trackLocationDataService.sendPermissionResponse(answer.name, application.ipDispatch.dispatchId)
    }

    fun updateTrackingStatus(status: RequestStatus, answer: RequestAnswer) {
        // Status and answer are written in one edit, so a reader never sees one without the other.
        preferences().edit()
                .putBoolean(PREF_STATUS, status == RequestStatus.TRACKING)
                .putInt(PREF_RESPONSE, answer.value)
                .apply()
        // The fixed notification stays while company tracking or any active live-location share is
        // on. It is cleared only when both are off.
        if (status == RequestStatus.TRACKING ||
                ConversationEventDAO().haveActiveLiveLocations(MainApp.getInstance())) {
            SharingLocationNotificationManager.updateNotification()
        } else {
            SharingLocationNotificationManager.clearFixedNotification()
        }
    }

    /**
     * Asks the user through the dismissible notification, unless an answer was already given.
     */
    fun showTrackLocationNotification() {
        // NOT_REQUESTED becomes PENDING, and a PENDING answer is asked again. A stored ACCEPTED
        // (1) or DENIED (2) shows nothing.
        val answer = preferences().getInt(PREF_RESPONSE, RequestAnswer.NOT_REQUESTED.value)
        if (answer == RequestAnswer.NOT_REQUESTED.value || answer == RequestAnswer.PENDING.value) {
            preferences().edit().putInt(PREF_RESPONSE, RequestAnswer.PENDING.value).apply()
            SharingLocationNotificationManager.createNotification()
        }
    }

    /**
     * Only passes the flag to the data service; it neither starts nor stops location updates.
     */
    fun setServiceStatusEnabled(context: Context, enabled: Boolean) {
        if (!::trackLocationDataService.isInitialized) {
            trackLocationDataService = TrackLocationDataService(context.applicationContext as Application)
        }
        trackLocationDataService.isServiceEnabled = enabled
    }

    fun startTrackLocationManager(application: Application, client: FusedLocationProviderClient?) {
        if (!::trackLocationDataService.isInitialized) {
            trackLocationDataService = TrackLocationDataService(application)
        }
        // Nothing is requested unless the stored status is tracking. The stored frequency is used,
        // or 900000 ms when none is stored.
        if (isTracking()) {
            requestLocationUpdates(application, preferences().getLong(PREF_FREQUENCY, DEFAULT_FREQUENCY), client)
        }
    }

    fun updateFrequency(application: Application, frequency: Long, client: FusedLocationProviderClient?) {
        // The frequency is stored first, so a later startTrackLocationManager uses it even if this
        // request is turned down for lack of a client or permission.
        preferences().edit().putLong(PREF_FREQUENCY, frequency).apply()
        if (!::trackLocationDataService.isInitialized) {
            trackLocationDataService = TrackLocationDataService(application)
        }
        // Unlike startTrackLocationManager, this requests updates whether or not tracking is on;
        // the callback still drops fixes while the status is not tracking.
        requestLocationUpdates(application, frequency, client)
    }

    fun unregisterFusedLocation(context: Context, client: FusedLocationProviderClient?) {
        OLog.d(TAG, "Stopping track location updates")
        // With a null client nothing is removed.
        client?.removeLocationUpdates(locationCallback)
    }

    private fun requestLocationUpdates(context: Context, frequency: Long, client: FusedLocationProviderClient?) {
        // Without a client or fine-location permission the method returns before touching any
        // registration.
        if (client == null || ContextCompat.checkSelfPermission(context,
                        Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            OLog.w(TAG, "Track location updates not requested")
            return
        }
        // Removing the callback first keeps a single registration, so a new frequency replaces the
        // old interval instead of adding a second stream of fixes.
        client.removeLocationUpdates(locationCallback)
        val request = LocationRequest()
        request.interval = frequency
        // With the fastest interval equal to the interval, fixes do not arrive more often than the
        // frequency, e.g. once per 900000 ms by default.
        request.fastestInterval = frequency
        request.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        // Fixes are delivered on the main looper, so the callback runs on the main thread.
        client.requestLocationUpdates(request, locationCallback, Looper.getMainLooper())
    }
}
