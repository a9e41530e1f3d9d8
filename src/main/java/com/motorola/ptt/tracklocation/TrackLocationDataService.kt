/*
 * Sends the device's location, battery and GPS state, and location-sharing permission replies to
 * remote servers, and fetches a company name. Both send methods do nothing unless isServiceEnabled
 * is true, which is read once from default shared preferences at construction; requestCompanyName
 * runs whatever that flag says. Retrofit clients are built lazily on first use and reused:
 * trackLocationApi serves sendLocation and requestCompanyName against the track-location base URL,
 * and trackLocationPermissionApi targets the public profile server. Every call is enqueued
 * asynchronously, and results only log, set a preference flag or publish on RxBus.
 */
package com.motorola.ptt.tracklocation

import android.app.Application
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager

import androidx.preference.PreferenceManager

import com.google.android.gms.maps.model.LatLng
import com.motorola.ptt.MainApp
import com.motorola.ptt.api.TrackLocationApi
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.notification.livelocation.SharingLocationNotificationManager
import com.motorola.ptt.repository.BaseRepository
import com.motorola.ptt.bus.RxBus
import com.motorola.ptt.bus.event.CompanyNameRxEvent
import com.motorola.ptt.tracklocation.remote.TrackLocationRequest
import com.motorola.ptt.util.UrlUtils

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class TrackLocationDataService(val application: Application) : BaseRepository(application) {

    companion object {
        const val TAG = "TrackLocationDataService"
    }

    private lateinit var trackLocationApi: TrackLocationApi
    private lateinit var trackLocationPermissionApi: TrackLocationApi

    /**
     * Loaded only in init, so a later change to the "service_enabled" preference takes effect only
     * if this field is set directly.
     */
    var isServiceEnabled = false

    init {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(application)
        this.isServiceEnabled = sharedPref.getBoolean("service_enabled", false)
    }

    /**
     * Builds a two-level map, {"operation": "location", "data": {...}}, and enqueues it; nothing
     * is sent or logged when the service is disabled.
     */
    fun sendLocation(latLng: LatLng?, locationPermission: Boolean, isGpsEnabled: Boolean) {
        if (isServiceEnabled) {

            // toInt truncates the percentage, e.g. 87.5 becomes 87; an unavailable battery status
            // yields 0.
            val batteryLevel = getPercentageBatteryLevel().toInt()

            val data = HashMap<String, Any>()
            val location = HashMap<String, Any>()

            // Formats as "lat,lng", e.g. LatLng(41.9, -87.6) gives "41.9,-87.6"; a null position
            // gives "NA".
            location["location"] = latLng?.let { "${it.latitude},${it.longitude}" }
                ?: "NA"
            location["batteryLevel"] = if (batteryLevel > 0) batteryLevel.toString() else "N/A"
            location["gpsOn"] = isGpsEnabled
            location["location"] = latLng?.let { "${it.latitude},${it.longitude}" }
                ?: "NA"
            location["user"] = MainApp.getInstance().ipDispatch.dispatchId
            // This later write replaces the earlier batteryLevel entry, so a level of 0 or below
            // is sent as "NA".
            location["batteryLevel"] = if (batteryLevel > 0) {
                batteryLevel.toString()
            } else {
                "NA"
            }
            // The permission flag travels as "gpsAllowed", separate from "gpsOn", which carries
            // isGpsEnabled.
            location["gpsAllowed"] = locationPermission

            data["data"] = location
            data["operation"] = "location"

            // Built once on first use and then reused by requestCompanyName as well, which has the
            // same check.
            if (!::trackLocationApi.isInitialized) {
                trackLocationApi = Retrofit.Builder().baseUrl(UrlUtils.getTrackLocationBaseUrl(MainApp.getInstance()))
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                    .create(TrackLocationApi::class.java)
            }

            val call = trackLocationApi.sendLocation(data)
            OLog.d(TAG, "Request: ${call.request()}")
            // Outcomes are only logged; a failed location update is not retried or stored.
            call.enqueue(object : Callback<Void> {

                override fun onFailure(call: Call<Void>, t: Throwable) {
                    OLog.v(
                        TAG,
                        "Send Location message failed: ${t.message}"
                    )
                }

                override fun onResponse(call: Call<Void>, response: Response<Void>) {
                    OLog.d(TAG, "Response: $response")
                    if (response.isSuccessful) {
                        OLog.v(
                            TAG,
                            "Send Location message successful."
                        )
                    } else {
                        OLog.v(
                            TAG,
                            "Send Location did not succeed. Code: ${response.code()}."
                        )
                    }
                }
            })
        }
    }

    /**
     * Sends the user's reply, wrapped in a TrackLocationRequest, to the public profile server,
     * with ufmi as the second argument of the API call.
     */
    fun sendPermissionResponse(
        response: String,
        ufmi: String
    ) {
        // Runs before the isServiceEnabled check, so the notification is cleared even when nothing
        // is sent.
        SharingLocationNotificationManager.clearDismissibleNotification()

        if (isServiceEnabled) {
            val request = TrackLocationRequest(response)
            if (!::trackLocationPermissionApi.isInitialized) {
                trackLocationPermissionApi =
                    Retrofit.Builder().baseUrl(UrlUtils.getPublicProfileServerUrl(MainApp.getInstance()))
                        .client(client)
                        .addConverterFactory(GsonConverterFactory.create())
                        .build().create(TrackLocationApi::class.java)
            }

            val call = trackLocationPermissionApi.sendPermissionResponse(request, ufmi)
            OLog.d(TAG, "Request: ${call.request()}")
            call.enqueue(object : Callback<Any> {
                override fun onFailure(call: Call<Any>, t: Throwable) {
                    OLog.d(TAG, "Send Permission Response message failed: ${t.message}")
                    // Both a transport failure and a non-successful response set this flag to
                    // true; this class never resets it.
                    PreferenceManager.getDefaultSharedPreferences(MainApp.getInstance()).edit()
                        .putBoolean("preference_should_send_confirmation_to_server", true)
                        .apply()
                }

                override fun onResponse(call: Call<Any>, response: Response<Any>) {
                    OLog.d(TAG, "Response: $response")
                    if (!response.isSuccessful) {
                        PreferenceManager.getDefaultSharedPreferences(MainApp.getInstance()).edit()
                            .putBoolean("preference_should_send_confirmation_to_server", true)
                            .apply()
                        OLog.d(TAG, "Response is ${response.body()}")
                    } else {
                        OLog.d(TAG, "Permission sent successfully!")
                    }
                }
            })
        }
    }

    /**
     * registerReceiver with a null receiver just returns the last sticky ACTION_BATTERY_CHANGED
     * intent. Example: level 45 and scale 50 give 0.9, returned as 90.0; a null intent returns 0.
     */
    private fun getPercentageBatteryLevel(): Float {
        val ifilter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        val batteryStatus: Intent? = application.registerReceiver(null, ifilter)

        val batteryPct = batteryStatus?.let { bm ->
            val level: Int = bm.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
            val scale: Int = bm.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
            level / scale.toFloat()
        }
        return (batteryPct ?: 0f) * 100
    }

    /**
     * Asks the track-location server for the "[company]" resource of this dispatch id and
     * publishes the result as a CompanyNameRxEvent.
     */
    fun requestCompanyName() {
        if (!::trackLocationApi.isInitialized) {
            trackLocationApi = Retrofit.Builder().baseUrl(UrlUtils.getTrackLocationBaseUrl(MainApp.getInstance()))
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(TrackLocationApi::class.java)
        }

        val call = trackLocationApi.requestResource(MainApp.getInstance().ipDispatch.dispatchId, "[company]")
        OLog.d(TAG, "Request: ${call.request()}")
        call.enqueue(object : Callback<HashMap<String, Any>> {

            override fun onFailure(call: Call<HashMap<String, Any>>, t: Throwable) {
                OLog.v(
                    TAG,
                    "Company name request failed : ${t.message}"
                )
                // Failures publish an empty name, which subscribers cannot tell apart from a
                // response with no company.
                RxBus.publish(CompanyNameRxEvent.EventCompanyNameReceived(""))
            }

            override fun onResponse(
                call: Call<HashMap<String, Any>>,
                response: Response<HashMap<String, Any>>
            ) {
                OLog.d(TAG, "Response: $response")
                if (response.isSuccessful) {
                    OLog.v(
                        TAG,
                        "Company name request successful."
                    )
                    // A null body or a missing "company" key leaves companyName null.
                    val companyName = response.body()?.get("company")
                    // A company value of any other type publishes nothing
                    if (companyName is String?) {
                        if (companyName != null) {
                            RxBus.publish(CompanyNameRxEvent.EventCompanyNameReceived(companyName))
                        } else {
                            // A null name is published as an empty string rather than skipped.
                            RxBus.publish(CompanyNameRxEvent.EventCompanyNameReceived(""))
                        }
                    }
                } else {
                    OLog.v(
                        TAG,
                        "Company name request did not succeed. Code: ${response.code()}."
                    )
                    RxBus.publish(CompanyNameRxEvent.EventCompanyNameReceived(""))
                }
            }
        })
    }
}
