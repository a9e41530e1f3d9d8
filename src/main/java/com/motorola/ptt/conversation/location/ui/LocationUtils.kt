/*
 * Helpers for the live-location feature. They draw a map pin bitmap with a round profile photo,
 * cancel the alarm broadcasts tied to a live-location session, and send or queue the message that
 * ends a session. They also parse "lat,lng" strings, measure great-circle distance to test whether
 * two points are within range, and scan installed apps for the mock-location permission. When
 * there is no connection, sendLiveLocationEndMessage stores end messages in the default
 * SharedPreferences string set "preference_should_send_end_location" as "sessionId#lat,lng"
 * entries instead of sending them.
 */
package com.motorola.ptt.conversation.location.ui

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.RectF
import android.graphics.Shader
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import com.google.android.gms.maps.model.LatLng
import com.motorola.ptt.MainApp
import com.motorola.ptt.MainReceiver
import com.motorola.ptt.MainService
import com.motorola.ptt.R
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch
import com.motorola.ptt.frameworks.dispatch.internal.iden.IdenDispatchPhone
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.XmppRil
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.EndLocationMessage
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.model.livelocation.LiveLocation
import com.motorola.ptt.model.profile.Profile
import com.motorola.ptt.profile.ProfileUtils
import kotlin.jvm.JvmStatic
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

object LocationUtils {

    const val TAG = "LocationUtils"
    /**
     * The mean Earth radius in metres, so every distance computed here is in metres.
     */
    const val EARTH_RADIUS = 6371000.0
    const val PERMISSION_ACCESS_MOCK_LOCATION = "android.permission.ACCESS_MOCK_LOCATION"

    /**
     * The pin is 62x76 dp, and the photo is a 52 dp circle inset 5 dp from its top-left corner.
     * The result is null only if creating the bitmap throws. A failure later in drawing is caught
     * and printed, and the partly drawn bitmap is still returned.
     */
    fun generateProfileBitmap(context: Context, profile: Profile): Bitmap? {
        var bitmap: Bitmap? = null
        try {
            bitmap = Bitmap.createBitmap(dp(62f, context), dp(76f, context), Bitmap.Config.ARGB_8888)
            bitmap!!.eraseColor(Color.TRANSPARENT)

            val canvas = Canvas(bitmap!!)

            val iconDrawable = ContextCompat.getDrawable(context, R.drawable.livepin)
            iconDrawable?.setBounds(0, 0, dp(62f, context), dp(76f, context))

            // MULTIPLY tints the pin drawable with the theme colour while keeping its shading.
            iconDrawable?.setColorFilter(
                    ContextCompat.getColor(context, R.color.theme_color),
                    PorterDuff.Mode.MULTIPLY
            )
            iconDrawable?.draw(canvas)

            val profilePaint = Paint(Paint.ANTI_ALIAS_FLAG)
            val profileRectF = RectF()

            canvas.save()

            val imagePath = if (profile.ufmi == MainApp.getInstance().getIpDispatch().getDispatchId()) {
                val profile = ProfileUtils.getMyProfile()
                if (profile.getImagePath(context).isNotEmpty()) profile.getImagePath(context) else profile.getThumbnailImagePath(context)
            } else {
                if (profile.getThumbnailImagePath(context).isNotEmpty()) profile.getThumbnailImagePath(context) else profile.getImagePath(context)
            }
            // Without a profile bitmap, the bundled placeholder contact picture is used.
            var bmp: Bitmap? = ProfileUtils.getProfileBitmap(context, profile, false)
            if (bmp == null) {
                bmp = BitmapFactory.decodeResource(context.resources, R.drawable.ic_contact_picture_holo_light)
            }
            if (bmp != null) {
                val shader = BitmapShader(bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
                val matrix = Matrix()
                // The scale comes from the width only. For example, a 200 px wide photo at density
                // 2 gives 104 / 200 = 0.52. A shorter image has its edge pixels stretched by
                // CLAMP.
                val scale: Float = dp(52f, context).toFloat() / bmp.width
                matrix.postScale(scale, scale)
                profilePaint.shader = shader
                shader.setLocalMatrix(matrix)
                profileRectF.set(dp(0f, context).toFloat(), dp(0f, context).toFloat(), dp(52f, context).toFloat(), dp(52f, context).toFloat())
                // Moves the origin so the 52 dp circle sits 5 dp in from the pin's top-left
                // corner.
                canvas.translate(dp(5f, context).toFloat(), dp(5f, context).toFloat())
                // A corner radius of 26 dp is half of 52 dp, which turns the rounded rectangle
                // into a circle filled by the scaled photo.
                canvas.drawRoundRect(profileRectF, dp(26f, context).toFloat(), dp(26f, context).toFloat(), profilePaint)
            }

            canvas.restore()

            try {
                // Detaches the canvas from the bitmap. Any exception here is ignored so the bitmap
                // is still returned.
                canvas.setBitmap(null)
            } catch (e: Exception) {
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        return bitmap
    }

    private fun dp(value: Float, context: Context): Int {
        if (value == 0f) {
            return 0
        }

        // Rounds up, so 62 dp at density 2.625 is 162.75 and becomes 163 px.
        return Math.ceil(context.resources.displayMetrics.density.toDouble() * value.toDouble()).toInt()
    }

    /**
     * The request code (id), the action and the MainReceiver target must match those used when the
     * alarm was set, so the same PendingIntent is found. A null id cancels nothing, but the log
     * line is still written.
     */
    fun cancelLiveLocationAlarm(id: Int?, intentAction: String) {
        val context = MainApp.getInstance().applicationContext
        val iUpdate = Intent(intentAction)
        iUpdate.setClass(context, MainReceiver::class.java)
        val pendingIntent = id?.let { PendingIntent.getBroadcast(context, it, iUpdate, 0 /* no flags */) }
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

        // Both the alarm and the PendingIntent itself are cancelled.
        pendingIntent?.let { alarmManager.cancel(it) }
        pendingIntent?.cancel()

        OLog.d("CancelLiveLocationAlarm", "AlarmManager cancelled to Live Location Id $id")
    }

    fun sendLiveLocationEndMessage(liveLocation: LiveLocation) {
        val message = EndLocationMessage()
        message.sessionId = liveLocation.sessionNumber
        // Stored as "lat,lng", the same shape that parseStringToLatLng reads back.
        message.latestLocation = "${liveLocation.latitude},${liveLocation.longitude}"

        // When connected, the message goes out over the XMPP interface and the session's alarm is
        // cancelled. Otherwise it is queued in preferences and the alarm is left in place. The
        // casts throw if the dispatch objects are of other types.
        if (MainService.hasConnection(MainApp.getInstance())) {
            ((MainApp.getInstance().ipDispatch as IdenDispatchPhone).getDispatchCommandsInterface(Dispatch.Technology.OMICRON) as XmppRil).
            sendEndLocationMessage(message)

            cancelLiveLocationAlarm(liveLocation.liveLocationId?.toInt(), "com.motorola.ptt.CONTROL_LIVE_LOCATION_TIME")
        } else {
            addEndLocationMessage(message)
        }
    }

    private fun addEndLocationMessage(endLocationMessage: EndLocationMessage) {
        val preferences = PreferenceManager.getDefaultSharedPreferences(MainApp.getInstance())
        // Copy the stored set, the instance returned by SharedPreferences must not be modified
        val endLocationMessagesToSend = preferences.getStringSet("preference_should_send_end_location", HashSet())?.let { HashSet(it) }
        val editor = preferences.edit()

        // Each entry is "sessionId#lat,lng", and an identical entry already in the set is not
        // added twice.
        endLocationMessagesToSend?.add("${endLocationMessage.sessionId}#${endLocationMessage.latestLocation}")

        editor.clear()
        // Writes the whole updated set with a fresh editor. apply() stores it asynchronously.
        preferences.edit().putStringSet("preference_should_send_end_location", endLocationMessagesToSend).apply()
    }

    fun parseStringToLatLng(locationString: String, separator: String = ","): LatLng {
        OLog.d(TAG, "Workday location is $locationString")

        if (!locationString.contains(separator)) {
            throw IllegalArgumentException(
                    "Workday location \"$locationString\" should contain \"$separator\" " + "but it doesn't"
            )
        }

        val sourceLatLng = locationString.split(separator)
        if (sourceLatLng.size != 2) {
            throw IllegalArgumentException("Workday location \"$locationString\" is not in the expected format")
        }

        val lat = sourceLatLng[0].toDouble()
        val lng = sourceLatLng[1].toDouble()

        return LatLng(lat, lng)
    }

    /**
     * Uses the haversine formula: a is the haversine of the central angle and c is that angle in
     * radians. For example, points exactly 1 degree of latitude apart give c ≈ 0.017453, so about
     * 111,195 m.
     */
    private fun calculateDistanceBetweenTwoPoints(pointOne: LatLng, pointTwo: LatLng): Double {
        val latDistance = Math.toRadians(pointTwo.latitude - pointOne.latitude)
        val lonDistance = Math.toRadians(pointTwo.longitude - pointOne.longitude)
        val a = (sin(latDistance / 2) * sin(latDistance / 2)
                + (cos(Math.toRadians(pointOne.latitude)) * cos(Math.toRadians(pointTwo.latitude))
                * (sin(lonDistance / 2) * sin(lonDistance / 2))))
        val c = 2 * atan2(sqrt(a), sqrt(1 - a))
        val distance = EARTH_RADIUS * c

        OLog.d(TAG, "Distance: $distance")

        return distance
    }

    /**
     * offset is in metres, and a distance exactly equal to it counts as in range. The distance is
     * returned too so callers can log or show it.
     */
    fun isInRange(start: LatLng, end: LatLng, offset: Int): Pair<Boolean, Double> {
        val distance = calculateDistanceBetweenTwoPoints(start, end)
        return Pair(distance <= offset, distance)
    }

    @JvmStatic
    fun hasAppsWithMockLocationPermission(context: Context): Boolean {
        val pm = context.packageManager

        // Returns true at the first other app that requests the mock-location permission. This
        // app's own request is ignored.
        val packages = pm.getInstalledApplications(PackageManager.GET_META_DATA)
        for (applicationInfo in packages) {
            try {

                // Get package info to check permissions
                val packageInfo = pm.getPackageInfo(
                        applicationInfo.packageName,
                        PackageManager.GET_PERMISSIONS
                )

                // Check for permissions
                if (packageInfo.requestedPermissions != null) {
                    for (permInfo in packageInfo.requestedPermissions) {
                        if (permInfo == PERMISSION_ACCESS_MOCK_LOCATION &&
                                applicationInfo.packageName != context.packageName
                        ) {

                            // Another app requests the mock location permission
                            return true
                        }
                    }
                }
            } catch (e: PackageManager.NameNotFoundException) {
                // A package that cannot be looked up is logged and skipped, so the scan goes on
                // with the next app.
                OLog.e(TAG, e.toString())
            }
        }

        return false
    }
}
