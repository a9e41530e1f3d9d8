/*
 * Wraps SignedInRest for the schedule tests, and start must run first. It moves the default time
 * zone so that it is midday now, starts the signed-in server on a temporary copy of the seed
 * carrying that zone, and grants the manifest's permissions. openSchedule builds on
 * openMainActivity, and settle then polls the looper until the shown tab stops changing.
 * deliverLocation, installCamera and takePhoto play the parts of play services and a camera app.
 * stop undoes the zone and resets two static caches.
 */
package com.motorola.ptt.schedule

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.location.Location
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.test.platform.app.InstrumentationRegistry
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.instacart.library.truetime.TrueTimeRx
import com.motorola.ptt.MainActivity
import com.motorola.ptt.R
import com.motorola.ptt.repository.SignedInRest
import com.motorola.ptt.repository.SignedInRest.awaitUntil
import com.motorola.ptt.schedule.view.ScheduleFragment
import java.io.File
import java.time.Duration
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.util.TimeZone
import localserver.RestServer
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * What the schedule tests add to SignedInRest: the portal's seed for the day, on a device in the
 * company's time zone with the manifest's permissions granted, the schedule screen as the app
 * opens it, and the location provider and camera that play services and the device would be.
 */
object SchedulePortal {
    /**
     * Captured once, when the object is first used and before start changes the default, so stop
     * can restore it.
     */
    private val zone = TimeZone.getDefault()
    private val app get() = RuntimeEnvironment.getApplication()
    val prefs get() = SignedInRest.prefs()

    /**
     * `seed` may change the server's data (rest-data.json) first. The company, and the device,
     * are put in a zone where it is now between 12:00 and 13:00, so the seed's times of day give
     * the same states whenever the tests run.
     */
    fun start(user: String = SignedInRest.USER, seed: (JsonObject) -> Unit = {}) {
        // At 15:40 UTC the offset is 12 - 15 = -3, giving "GMT-03:00" and 12:40 locally; at 02:10
        // UTC it is +10. Hours 0 to 23 give offsets from +12 down to -11, and %+03d always writes
        // a sign and two digits.
        val midday = TimeZone.getTimeZone(String.format("GMT%+03d:00", 12 - ZonedDateTime.now(ZoneOffset.UTC).hour))
        TimeZone.setDefault(midday)
        val data = JsonParser.parseString(File(RestServer.DEFAULT_DATA).readText()).asJsonObject
        data.addProperty("timezone", midday.id)
        seed(data)
        // Written to a temporary copy, so the default data file is never changed and each start
        // gets its own seed.
        val dataFile = File.createTempFile("rest-data", ".json").apply {
            deleteOnExit()
            writeText(data.toString())
        }.path
        SignedInRest.start(user, dataFile)
        // The terms the main screen asks for at the first start accepted; the push-to-talk service,
        // which the schedule does not use, switched off.
        prefs.edit().putBoolean("preference_new_terms_and_condition", true).putBoolean("service_enabled", false).commit()
        // Granting every requested permission keeps runtime permission checks from stopping the
        // screens under test.
        shadowOf(app).grantPermissions(*app.packageManager
            .getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions!!)
    }

    /**
     * Starts the app's main screen as a launcher or notification would, with the remote config's
     * ntp_url naming a local time server (its other values stay the app's defaults, which the
     * screen's config repository has just set).
     */
    fun openMainActivity(ntpHost: String = SntpResponder.silentHost, extras: Intent.() -> Unit = {}):
        ActivityController<MainActivity> {
        // Only built here; the remote-config defaults below are set before setup runs the
        // activity's lifecycle, so the screen sees them.
        val controller = Robolectric.buildActivity(MainActivity::class.java,
            Intent(app, MainActivity::class.java).apply(extras))
        val config = FirebaseRemoteConfig.getInstance()
        // Each listed key gets its current value back as its default, so of these defaults only
        // ntp_url differs from what the config already returns.
        config.setDefaultsAsync(listOf("metrics_enabled", "goals_enabled", "specific_devices", "create_account_url",
            "test_connection_url", "survey_configs", "task_configs", "schedule_configs")
            .associateWith<String, Any> { config.getString(it) } + ("ntp_url" to ntpHost))
        return controller.setup()
    }

    /** The schedule screen, opened as the workday (or the task) notification opens it. */
    fun openSchedule(ntpHost: String = SntpResponder.silentHost, tasks: Boolean = false):
        Pair<ActivityController<MainActivity>, ScheduleFragment> {
        val controller = openMainActivity(ntpHost) {
            putExtra(if (tasks) "extra_show_task" else "extra_show_workday", true)
            putExtra("extra_is_workday", !tasks)
        }
        val schedule = controller.get().supportFragmentManager.fragments.filterIsInstance<ScheduleFragment>().single()
        // Seven date items, one week, mean the date strip has been filled.
        awaitUntil { schedule.requireView().findViewById<RecyclerView>(R.id.recycler_view_dates)!!.adapter?.itemCount == 7 }
        return controller to schedule
    }

    /**
     * Waits until the schedule has stopped rebuilding its tabs (it rebuilds them on each answer
     * about the day, which comes back on the main thread) and `ready` holds for the tab it shows.
     */
    fun <T : Fragment> settle(tab: () -> T, ready: (T) -> Boolean) {
        var last: T? = null
        var steady = 0
        awaitUntil {
            val now = runCatching(tab).getOrNull()
            // last starts null, so a first poll seeing fragment A sets 0. A second poll with the
            // same A, ready, gives 1, and a third gives 2 and ends the wait. Any other instance, a
            // throw or a false ready sets 0 again.
            steady = if (now != null && now === last && ready(now)) steady + 1 else 0
            last = now
            // Advancing the main looper by a second runs posted and delayed work, and the short
            // sleep lets background threads reply between polls.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            Thread.sleep(100)
            steady >= 2
        }
    }

    /** The seed's workday plan, which is the same for every day. */
    fun JsonObject.workdayPlan(start: String, tolerance: Int) = getAsJsonObject("workday").apply {
        // The changes go straight into the seed's workday object, which apply also returns.
        addProperty("startTime", start)
        addProperty("startTimeTolerance", tolerance)
        addProperty("evidenceSupport", false)
    }

    /** The seed's task with this title. */
    fun JsonObject.task(title: String): JsonObject =
        getAsJsonArray("tasks").map { it.asJsonObject }.single { it["title"].asString == title }

    /**
     * A fix from the fused location provider. Play services does not run under Robolectric, so the
     * fix goes to the LocationCallback the screen handed to the provider.
     */
    fun deliverLocation(screen: Activity, latitude: Double, longitude: Double) {
        // Reflection finds the single field declared on the activity's own class whose type is a
        // LocationCallback; none, several, or one declared only in a superclass fails single.
        val callback = screen.javaClass.declaredFields.single { LocationCallback::class.java.isAssignableFrom(it.type) }
            .apply { isAccessible = true }.get(screen) as LocationCallback
        callback.onLocationResult(LocationResult.create(listOf(Location("fused").also {
            it.latitude = latitude
            it.longitude = longitude
        })))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** A camera app on the device, which saves a photo where the asking screen says. */
    fun installCamera() {
        // Registers a resolver entry, so package manager queries for ACTION_IMAGE_CAPTURE find an
        // activity.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera"; name = "Camera" } })
    }

    /**
     * The camera's side of a photo request the activity made: the activity goes to the back while
     * the photo is saved where it asked, then gets RESULT_OK and comes to the front again.
     */
    fun takePhoto(activity: Activity) {
        val request = shadowOf(activity).nextStartedActivityForResult!!
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.action)
        val instrumentation = InstrumentationRegistry.getInstrumentation()
        instrumentation.callActivityOnPause(activity)
        instrumentation.callActivityOnStop(activity)
        val name = request.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!.lastPathSegment
        // The output URI only gives a file name, so the app's external files, files and cache
        // folders are searched; single fails if the name is found nowhere or more than once.
        val output = listOf(app.getExternalFilesDir(null)!!, app.filesDir, app.cacheDir)
            .flatMap { it.walk().toList() }.single { it.name == name }
        output.outputStream().use {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        // The result arrives before restart and resume, the order in which Android delivers an
        // activity result on return.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null)
        instrumentation.callActivityOnRestart(activity)
        instrumentation.callActivityOnStart(activity)
        instrumentation.callActivityOnResume(activity)
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun stop() {
        SignedInRest.stop()
        TimeZone.setDefault(zone)
        // A new process knows no network time yet, nor the file roots of an earlier test's folders.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let {
            (it.get(null) as MutableMap<*, *>).clear()
        }
        TrueTimeRx::class.java.getDeclaredField("mInitialized").apply { isAccessible = true }.set(TrueTimeRx.build(), false)
    }
}

/**
 * The view of a list row, laid out as a screen of 1080 x 1920 would lay it out.
 */
fun RecyclerView.row(position: Int): View {
    // Exact measure specs and a layout make the RecyclerView bind the rows that fit in 1920
    // pixels; a position outside them has no view holder, and the !! fails.
    measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
    layout(0, 0, 1080, 1920)
    return findViewHolderForAdapterPosition(position)!!.itemView
}
