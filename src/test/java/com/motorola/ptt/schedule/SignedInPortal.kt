package com.motorola.ptt.schedule

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.location.Location
import android.net.Uri
import android.provider.MediaStore
import android.content.pm.PackageManager
import android.os.Looper
import android.util.Base64
import android.view.View
import androidx.core.content.FileProvider
import androidx.test.platform.app.InstrumentationRegistry
import androidx.preference.PreferenceManager
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.instacart.library.truetime.TrueTimeRx
import com.motorola.ptt.MainActivity
import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.accounts.AccountHelper
import com.motorola.ptt.accounts.AccountOverrides
import com.motorola.ptt.database.AppDatabase
import com.motorola.ptt.schedule.view.ScheduleFragment
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.time.ZoneOffset
import java.time.ZonedDateTime
import localserver.OmicronServer
import org.robolectric.android.controller.ActivityController
import java.net.BindException
import java.time.Duration
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import localserver.RestServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The portal the schedule jobs talk to: RestServer on localhost:8080, the address the DEVELOPMENT
 * environment names for the token issuer and the portal, and a user signed in the way the login
 * screen leaves the app (account, NII credentials, dispatch id, welcome done, permissions granted),
 * whose subscription the server holds ACTIVE, on a device in the company's time zone. The token
 * comes through the app's own 401 path (TokenInterceptor).
 */
object SignedInPortal {
    private val zone = TimeZone.getDefault()
    const val USER = "55*100*1"
    private val passwords = mapOf("55*100*1" to "alpha-secret", "55*100*2" to "bravo-secret",
        "55*100*4" to "delta-secret")

    private val app get() = RuntimeEnvironment.getApplication()
    val prefs get() = PreferenceManager.getDefaultSharedPreferences(app)

    /**
     * `seed` may change the server's data (rest-data.json) first. The company, and the device,
     * are put in a zone where it is now between 12:00 and 13:00, so the seed's times of day give
     * the same states whenever the tests run.
     */
    fun start(user: String = USER, seed: (JsonObject) -> Unit = {}) {
        NamespaceAwareSaxParserFactory.install()
        val midday = TimeZone.getTimeZone(String.format("GMT%+03d:00", 12 - ZonedDateTime.now(ZoneOffset.UTC).hour))
        TimeZone.setDefault(midday)
        val data = JsonParser.parseString(File(RestServer.DEFAULT_DATA).readText()).asJsonObject
        data.addProperty("timezone", midday.id)
        seed(data)
        val dataFile = File.createTempFile("rest-data", ".json").apply {
            deleteOnExit()
            writeText(data.toString())
        }.path
        startServer(dataFile)
        RestServer.setSubscriptionState(user, "ACTIVE")
        AccountOverrides.environment = AccountOverrides.Env.DEVELOPMENT
        val password = passwords.getValue(user)
        val nii = user + ";" + Base64.encodeToString(password.toByteArray(), Base64.DEFAULT)
        val status = onWorker { com.motorola.ptt.subscription.SubscriptionLoginRetrieval().getSubAccount(app, nii) }
        assertEquals("ACTIVE", status.Status)
        AccountHelper.newAccount(app, user, password)
        AccountHelper.updateAccount(app, password,
            "${status.Username};${status.Password};${status.BUID};${status.Server};0", null, null)
        AccountHelper.setNIIAccount(app, nii)
        MainApp.getInstance().ipDispatch.setDispatchId(status.UFMI)
        prefs.edit().putBoolean("preferences_welcome_complete", true).commit()
        shadowOf(app).grantPermissions(*app.packageManager
            .getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions!!)
    }

    /** Other builds on this machine may hold the port for a while; wait for it rather than fail. */
    private fun startServer(dataFile: String) {
        repeat(600) {
            try {
                RestServer.start(8080, dataFile, OmicronServer.DEFAULT_ACCOUNTS)
                return
            } catch (busy: BindException) {
                Thread.sleep(500)
            }
        }
        fail("port 8080 stayed busy")
    }

    /**
     * Starts the app's main screen as a launcher or notification would, with the remote config's
     * ntp_url naming a local time server (its other values stay the app's defaults, which the
     * screen's config repository has just set).
     */
    fun openMainActivity(ntpHost: String = SntpResponder.silentHost, extras: Intent.() -> Unit = {}):
        ActivityController<MainActivity> {
        val controller = Robolectric.buildActivity(MainActivity::class.java,
            Intent(app, MainActivity::class.java).apply(extras))
        val config = FirebaseRemoteConfig.getInstance()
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
        awaitUntil { schedule.requireView().findViewById<RecyclerView>(R.id.recycler_view_dates)!!.adapter?.itemCount == 7 }
        return controller to schedule
    }

    /** The seed's workday plan, which is the same for every day. */
    fun JsonObject.workdayPlan(start: String, tolerance: Int) = getAsJsonObject("workday").apply {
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
        val output = listOf(app.getExternalFilesDir(null)!!, app.filesDir, app.cacheDir)
            .flatMap { it.walk().toList() }.single { it.name == name }
        output.outputStream().use {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null)
        instrumentation.callActivityOnRestart(activity)
        instrumentation.callActivityOnStart(activity)
        instrumentation.callActivityOnResume(activity)
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun stop() {
        RestServer.stop()
        TimeZone.setDefault(zone)
        // A new process knows no network time yet, nor the file roots of an earlier test's folders.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let {
            (it.get(null) as MutableMap<*, *>).clear()
        }
        TrueTimeRx::class.java.getDeclaredField("mInitialized").apply { isAccessible = true }.set(TrueTimeRx.build(), false)
        AccountOverrides.environment = AccountOverrides.Env.DEFAULT
        AppDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.let { field ->
            (field.get(null) as AppDatabase?)?.close()
            field.set(null, null)
        }
    }
}

/**
 * Waits up to ten seconds for background work, running the main looper meanwhile.
 */
fun awaitUntil(condition: () -> Boolean) {
    repeat(200) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(50)
    }
    fail("condition not reached")
}

/**
 * Runs blocking or database work off the main thread, as Room requires and the app's callers do.
 */
fun <T> onWorker(block: () -> T): T = runBlocking(Dispatchers.IO) { block() }

/**
 * Taps a view a second after the last tap, as a user would: the app's SafeClickListener ignores
 * taps within a second of the previous one (and, on the test clock, within the first second).
 */
fun View.tap() {
    assertTrue("a disabled view cannot be tapped", isEnabled)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))
    performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

/**
 * The view of a list row, laid out as a screen of 1080 x 1920 would lay it out.
 */
fun RecyclerView.row(position: Int): View {
    measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
    layout(0, 0, 1080, 1920)
    return findViewHolderForAdapterPosition(position)!!.itemView
}
