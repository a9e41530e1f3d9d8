/*
 * Follows one working task through its location events. After the task is started, GPS is switched
 * off, the task's geofence is left, and GPS is switched on while the portal cannot be reached;
 * each step is checked through events, which reads the task_location_event table. leaveGeofence
 * plays play services and the job scheduler by calling the receiver and the job directly. Finally
 * the portal address is restored and sendPendingEvents clears the pending flag.
 */
package com.motorola.ptt.schedule.geofence

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.os.Parcel
import android.os.Parcelable
import android.widget.Button
import com.google.android.gms.location.Geofence
import com.motorola.ptt.R
import com.motorola.ptt.database.AppDatabase
import com.motorola.ptt.schedule.SchedulePortal
import com.motorola.ptt.repository.SignedInRest.awaitUntil
import com.motorola.ptt.schedule.geofence.broadcast.GeofenceBroadcastReceiver
import com.motorola.ptt.schedule.geofence.broadcast.GpsBroadcastReceiver
import com.motorola.ptt.schedule.geofence.repository.TaskLocationRepository
import com.motorola.ptt.schedule.geofence.service.GeofenceJobIntentService
import com.motorola.ptt.repository.SignedInRest.onWorker
import com.motorola.ptt.repository.SignedInRest.tap
import com.motorola.ptt.schedule.task.view.TaskScreens
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TaskLocationEventsTest {

    private val app = RuntimeEnvironment.getApplication()

    @After
    fun signOut() = SchedulePortal.stop()

    /** The stored location events as (category, pending). */
    private fun events() = onWorker {
        AppDatabase.getInstance(app).openHelper.readableDatabase
            .query("SELECT category, is_pending FROM task_location_event ORDER BY id").use {
                // The sequence ends at the first null, when the cursor has no more rows;
                // is_pending is an integer, 1 meaning pending.
                generateSequence { if (it.moveToNext()) it.getString(0) to (it.getInt(1) == 1) else null }.toList()
            }
    }

    /**
     * What play services hands the app's receiver when the device leaves a registered geofence;
     * the job scheduler then runs the job the receiver enqueued.
     */
    private fun leaveGeofence(requestId: String) {
        val geofence = Geofence.Builder().setRequestId(requestId).setCircularRegion(-23.5535, -46.6520, 100f)
            .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT).setExpirationDuration(Geofence.NEVER_EXPIRE).build()
        // The geofence goes into the intent as marshalled parcel bytes inside a list; recycle
        // comes after marshall has copied them out.
        val bytes = Parcel.obtain().run {
            (geofence as Parcelable).writeToParcel(this, 0)
            marshall().also { recycle() }
        }
        // The transition type and geofence list go under the keys a play services geofence intent
        // carries.
        val intent = Intent(app, GeofenceBroadcastReceiver::class.java)
            .putExtra("com.google.android.location.intent.extra.transition", Geofence.GEOFENCE_TRANSITION_EXIT)
            .putExtra("com.google.android.location.intent.extra.geofence_list", arrayListOf(bytes))
        GeofenceBroadcastReceiver().onReceive(app, intent)
        val job = Robolectric.buildService(GeofenceJobIntentService::class.java).create().get()
        // onHandleWork is not public, so reflection calls it on the test thread, with the same
        // intent the receiver got.
        GeofenceJobIntentService::class.java.getDeclaredMethod("onHandleWork", Intent::class.java)
            .apply { isAccessible = true }.invoke(job, intent)
    }

    @Test
    fun aWorkingTasksGpsAndGeofenceChangesReachThePortal() {
        SchedulePortal.start()
        val screens = TaskScreens()
        val details = screens.details("Shelf check")
        tap(details.findViewById<Button>(R.id.button_task_action)!!)
        // The fix, about 11 m from the geofence centre and so inside its 100 m radius, goes to the
        // progress screen the action button opened.
        screens.progress(shadowOf(details).nextStartedActivity) { SchedulePortal.deliverLocation(it, -23.5536, -46.6521) }
        // The screen shows the start sent before the app, still on the thread that sent it, registers its GPS
        // receiver and hands it the task; a provider change before that goes unheard.
        awaitUntil { shadowOf(app).registeredReceivers.any { (it.broadcastReceiver as? GpsBroadcastReceiver)?.task != null } }

        // Robolectric, like a device, may tell a provider change more than once; each one is an event.
        val locationManager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        // Waits until the GPS_OFF event has been stored.
        awaitUntil { events().isNotEmpty() }
        leaveGeofence("1001;1")
        // Waits until the exit is stored and every event has been sent to the portal, leaving none
        // pending.
        awaitUntil { events().any { it.first == "EXIT_GEOFENCE" } && events().none { it.second } }
        assertEquals(setOf("GPS_OFF", "EXIT_GEOFENCE"), events().map { it.first }.toSet())
        val notifications = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        assertEquals(1, shadowOf(notifications).allNotifications.size)

        val portal = "preference_workday_server_address"
        // The port is freed as soon as it is read, so nothing is expected to listen there and the
        // GPS_ON event stays pending.
        SchedulePortal.prefs.edit().putString(portal, "http://localhost:${ServerSocket(0).use { it.localPort }}/").commit()
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // The app stores the event, then sets the resend flag, on its IO thread: wait for both.
        val resend = "preference_should_send_location_event_to server"
        awaitUntil { events().any { it.first == "GPS_ON" } && SchedulePortal.prefs.getBoolean(resend, false) }
        assertTrue(events().filter { it.first == "GPS_ON" }.all { it.second })
        SchedulePortal.prefs.edit().remove(portal).commit()
        // Called directly rather than waiting for the app to resend on its own.
        TaskLocationRepository(app).sendPendingEvents()
        awaitUntil { events().none { it.second } }
    }
}
