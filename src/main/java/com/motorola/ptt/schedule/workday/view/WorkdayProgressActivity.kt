/*
 * Takes a single event from the intent extras to an on-screen outcome. onCreate decodes the
 * workday and the event from JSON extras and subscribes to EventUpdateWorkday on RxBus. It then
 * either sends at once or starts a location request, and the first fix or an 18 second timeout
 * decides what happens next. send hands the event to WorkdayViewModel, and the final screen comes
 * only from showResult when a status code arrives on the bus. showFinalState is the one place that
 * ends the progress display and reveals the button that closes the screen.
 */
package com.motorola.ptt.schedule.workday.view

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.lifecycle.ViewModelProvider
import androidx.preference.PreferenceManager
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.model.LatLng
import com.google.gson.Gson
import com.motorola.ptt.R
import com.motorola.ptt.bus.RxBus
import com.motorola.ptt.bus.event.WorkdayRxEvent
import com.motorola.ptt.conversation.location.ui.LocationUtils
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.schedule.geofence.TaskLocationManager
import com.motorola.ptt.schedule.view.BaseProgressActivity
import com.motorola.ptt.schedule.workday.model.Evidence
import com.motorola.ptt.schedule.workday.model.Location
import com.motorola.ptt.schedule.workday.model.Workday
import com.motorola.ptt.schedule.workday.model.WorkdayEvent
import com.motorola.ptt.schedule.workday.model.WorkdayEventCategory
import com.motorola.ptt.schedule.workday.repository.WorkdayEventRepository
import com.motorola.ptt.schedule.workday.viewmodel.WorkdayViewModel
import com.motorola.ptt.util.setSafeOnClickListener
import ezvcard.util.org.apache.commons.codec.binary.Base64
import io.reactivex.disposables.Disposable
import java.io.File

/**
 * Sends one workday event and shows the outcome. A workday with a mandatory location first takes
 * the device position and refuses an event outside the workday's tolerance radius. An event that
 * could not reach the server stays pending and is sent again later by MainService.
 */
class WorkdayProgressActivity : BaseProgressActivity() {

    private lateinit var workdayViewModel: WorkdayViewModel
    private var workday: Workday? = null
    private var workdayEvent: WorkdayEvent? = null
    /**
     * Holds an ordinal of WorkdayEventCategory; it is -1 when the extra is absent, which eventName
     * maps to its fallback title.
     */
    private var category: Int = -1
    private var eventTime: String = ""
    /**
     * Null when the workday has no coordinates or they fail to parse; the range check and the map
     * button are then skipped.
     */
    private var workdayLocation: LatLng? = null
    /**
     * Set only by showOutOfRange; it makes the button open the map to the workday location before
     * closing.
     */
    private var isOutOfRange = false
    private var disposable: Disposable? = null
    private var locationProvider: FusedLocationProviderClient? = null
    /**
     * Main-looper handler that posts and cancels timeoutRunnable.
     */
    private val handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.schedule_progress_screen)
        workdayViewModel = ViewModelProvider(this).get(WorkdayViewModel::class.java)

        // Gson gives null for a missing JSON extra, and send then returns without sending
        // anything.
        intent?.extras?.let {
            category = it.getInt("extra_workday_category", -1)
            eventTime = it.getString("extra_time_workday") ?: ""
            workday = Gson().fromJson(it.getString("extra_workday_value"), Workday::class.java)
            workdayEvent = Gson().fromJson(it.getString("extra_workday_event"), WorkdayEvent::class.java)
        }
        workdayLocation = workday?.parseLocation()?.coordinates?.let {
            // An unparseable coordinate string is treated like having no location, rather than
            // ending the screen.
            try {
                LocationUtils.parseStringToLatLng(it)
            } catch (e: IllegalArgumentException) {
                null
            }
        }

        findViewById<Button>(R.id.btn_report).visibility = View.GONE
        // Hidden but still taking its space until showFinalState makes it visible, so it cannot
        // close the screen in the middle of a send.
        findViewById<Button>(R.id.btn_understand).apply {
            visibility = View.INVISIBLE
            setSafeOnClickListener {
                // Only after an out-of-range refusal does the click open the map; in every case it
                // finishes the activity.
                workdayLocation?.let { if (isOutOfRange) launchMapIntent(it) }
                finish()
            }
        }

        // Subscribed before any send so that a fast answer is not missed; any EventUpdateWorkday
        // event ends the screen, whichever event it reports.
        disposable = RxBus.listen(WorkdayRxEvent.EventUpdateWorkday::class.java)
            .subscribe { showResult(it.statusCode) }

        // Compared with true because the workday, and so the flag, may be null; a null workday
        // goes straight to send, which then does nothing.
        if (workday?.isLocationMandatory == true) {
            findViewById<TextView>(R.id.text_view_event).text = getString(R.string.workday_getting_location)
            requestLocation()
        } else {
            send(null)
        }
    }

    private fun send(location: Location?) {
        val workday = workday ?: return
        val event = workdayEvent ?: return
        findViewById<TextView>(R.id.text_view_event).text = getString(R.string.workday_sending_event)
        // Overwrites any location already in the event; the value is null when location is not
        // mandatory.
        event.location = location
        // The path may be a URI string or a plain path: Uri.parse gives the path part of a file
        // URI, and the string itself is the fallback. A read failure is logged and the event is
        // still sent, without evidence.
        event.evidencePath?.takeIf { it.isNotEmpty() }?.let { path ->
            try {
                val data = Base64.encodeBase64String(File(Uri.parse(path).path ?: path).readBytes())
                event.remoteEvidence = Evidence(data, PHOTO_EXTENSION, path)
            } catch (e: Exception) {
                OLog.e(TAG, "The evidence file could not be read: $e")
            }
        }
        workdayViewModel.addWorkdayEvent(event, workday)
    }

    private fun requestLocation() {
        // Posted before the permission check, so without fine-location permission no updates are
        // requested and the timeout ends the wait after 18 seconds.
        handler.postDelayed(timeoutRunnable, LOCATION_TIMEOUT_IN_MILLIS)
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            // Asks for updates every 5000 ms at high accuracy; only the first fix is used, because
            // the callback stops updates at once.
            val request = LocationRequest().apply {
                interval = 5000
                fastestInterval = 5000
                priority = LocationRequest.PRIORITY_HIGH_ACCURACY
            }
            locationProvider = LocationServices.getFusedLocationProviderClient(this)
            locationProvider?.requestLocationUpdates(request, locationCallback, Looper.getMainLooper())
        }
    }

    private val locationCallback = object : LocationCallback() {
        override fun onLocationResult(locationResult: LocationResult) {
            // A result without a fix is ignored and the wait goes on.
            val last = locationResult.lastLocation ?: return
            // Stops both the updates and the timeout before deciding, so neither a second fix nor
            // the timeout can overwrite the outcome.
            stopLocationUpdates()
            val current = LatLng(last.latitude, last.longitude)
            val target = workdayLocation
            if (target != null) {
                // A missing tolerance counts as 0; showOutOfRange displays the distance in metres.
                val (outOfRange, distance) =
                    TaskLocationManager.isOutOfRange(workday?.locationTolerance?.toInt() ?: 0, target, current)
                if (outOfRange) {
                    showOutOfRange(distance)
                    return
                }
            }
            // The coordinates go in as one "lat,lng" string, for example "-23.5,-46.6"; the other
            // fields stay empty.
            send(Location("", "", "${current.latitude},${current.longitude}", ""))
        }
    }

    private val timeoutRunnable = Runnable {
        // The failure screen reuses the out-of-location icon; isOutOfRange stays false, so the
        // button only closes the screen.
        stopLocationUpdates()
        showFinalState(R.drawable.ic_circle_out_location, getString(R.string.workday_location_failed_title),
            getString(R.string.workday_location_failed_description))
    }

    private fun stopLocationUpdates() {
        // Called from the callback, the timeout and onDestroy; the provider is null when updates
        // were never requested.
        handler.removeCallbacks(timeoutRunnable)
        locationProvider?.removeLocationUpdates(locationCallback)
    }

    private fun showOutOfRange(distance: Double) {
        isOutOfRange = true
        // Above 1000 m it shows kilometres: 1534.7 gives "1.53 Km", 850 gives "850.00 m", and
        // exactly 1000 stays "1000.00 m". Formatting uses the default locale, so the decimal mark
        // may be a comma.
        val distanceText = if (distance > 1000.0) "${String.format("%.2f", distance / 1000.0)} Km"
        else "${String.format("%.2f", distance)} m"
        showFinalState(R.drawable.ic_circle_out_location, getString(R.string.out_of_range_location, distanceText), null)
        findViewById<Button>(R.id.btn_understand).text = getString(R.string.go_there_label)
    }

    /**
     * 2xx is sent; -1 (a failed call) and NO_INTERNET were stored as pending, so the resend flag
     * is raised for MainService; any other code is an error.
     */
    private fun showResult(statusCode: Int) {
        // Runs the view updates on the main thread, whatever thread delivers the bus event.
        runOnUiThread {
            when {
                statusCode in 200..299 ->
                    showFinalState(R.drawable.ic_circle_check, null, null, "${getString(eventName())} $eventTime")
                statusCode == WorkdayEventRepository.NO_INTERNET || statusCode == -1 -> {
                    // Raised for both the no-internet code and -1, so a later run resends the
                    // stored event.
                    PreferenceManager.getDefaultSharedPreferences(this).edit()
                        .putBoolean("should_send_workday_to_server", true).apply()
                    showFinalState(R.drawable.ic_circle_no_connection, getString(R.string.schedule_no_connection_title),
                        getString(R.string.schedule_no_connection_description), "${getString(eventName())} $eventTime")
                }
                else -> showFinalState(R.drawable.ic_schedule_error, getString(R.string.error_label),
                    getString(R.string.error_undefined))
            }
        }
    }

    /**
     * A null error, description or event hides that text view; the progress bar is forced to full.
     */
    private fun showFinalState(icon: Int, error: String?, description: String?, event: String? = null) {
        findViewById<ProgressBar>(R.id.progress_bar).progress = 100
        findViewById<ImageView>(R.id.image_view_check).apply {
            setImageResource(icon)
            visibility = View.VISIBLE
        }
        findViewById<TextView>(R.id.text_view_error).apply {
            text = error
            visibility = if (error == null) View.GONE else View.VISIBLE
        }
        findViewById<TextView>(R.id.text_view_error_description).apply {
            text = description
            visibility = if (description == null) View.GONE else View.VISIBLE
        }
        findViewById<TextView>(R.id.text_view_event).apply {
            text = event
            visibility = if (event == null) View.GONE else View.VISIBLE
        }
        findViewById<Button>(R.id.btn_understand).visibility = View.VISIBLE
    }

    /**
     * Matches on enum ordinals, so reordering WorkdayEventCategory changes which title shows; -1
     * and any unlisted category get the end-earlier title.
     */
    private fun eventName(): Int = when (category) {
        WorkdayEventCategory.Start.ordinal, WorkdayEventCategory.StartOutOfTolerance.ordinal ->
            R.string.workday_event_started_event_name
        WorkdayEventCategory.End.ordinal, WorkdayEventCategory.EndOutOfTolerance.ordinal ->
            R.string.workday_timeline_ended_event_name
        WorkdayEventCategory.StartInterval.ordinal -> R.string.workday_event_started_break_event_name
        WorkdayEventCategory.EndInterval.ordinal -> R.string.workday_timeline_ended_break
        WorkdayEventCategory.Skip.ordinal -> R.string.workday_event_skip_event_name
        WorkdayEventCategory.DelayedStart.ordinal -> R.string.workday_delay_title
        else -> R.string.workday_end_earlier_title
    }

    override fun onDestroy() {
        // Stops bus events and location work so that no callback touches the views of a destroyed
        // activity.
        disposable?.dispose()
        stopLocationUpdates()
        // Cleared on every exit, whatever outcome the screen reached.
        PreferenceManager.getDefaultSharedPreferences(this).edit()
            .putBoolean("preference_is_during_workday_process", false).apply()
        super.onDestroy()
    }

    companion object {
        const val TAG = "WorkdayProgressActivity"
        const val PHOTO_EXTENSION = "jpg"
        const val LOCATION_TIMEOUT_IN_MILLIS = 18_000L
    }
}
