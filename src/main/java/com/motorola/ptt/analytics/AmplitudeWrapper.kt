/*
 * Sends analytics events to Amplitude, with the current dispatch ID set as the user ID. init must
 * run first: until it sets the client, logEvent(String) does nothing and logEvent(CustomEvent)
 * only logs an error. The string overload parses a JSON event with eventName and customAttributes
 * keys, while the CustomEvent overload serialises its attributes with Gson. Both fall back to
 * INVALID_EVENT_NAME when the name is missing. Only the CustomEvent overload checks the metrics
 * preference.
 */
package com.motorola.ptt.analytics

import android.app.Application
import android.content.Context

import androidx.preference.PreferenceManager

import com.amplitude.api.Amplitude
import com.amplitude.api.AmplitudeClient
import com.google.gson.Gson
import com.motorola.ptt.MainApp
import com.motorola.ptt.frameworks.logger.OLog

import kotlin.jvm.JvmStatic

import org.json.JSONException
import org.json.JSONObject

object AmplitudeWrapper {
    private const val TAG = "AmplitudeWrapper"
    private const val INVALID_EVENT_NAME = "Invalid Event Format"
    private var amplitudeClient: AmplitudeClient? = null
    @JvmStatic
    fun init(context: Context) {
        // Initialize only once
        if (amplitudeClient == null) {
            val client = Amplitude.getInstance().initialize(context, "YOUR_AMPLITUDE_API_KEY")

            // Enable foreground tracking
            amplitudeClient = client.enableForegroundTracking(context.applicationContext as Application)
        }
    }

    fun logEvent(event: String) {
        amplitudeClient?.let {client ->
            val currentDispatchId: String = MainApp.getInstance().ipDispatch.dispatchId
            client.setUserId(currentDispatchId)

            // Each key is read in its own try block, so a missing or mistyped key does not discard
            // the others.
            var outcomeObject: JSONObject? = null
            var name: String? = null
            var metaData: JSONObject? = null

            try {
                outcomeObject = JSONObject(event)
            } catch (e: JSONException) {
                OLog.w(TAG, "Event not in the expected format: \n"+e.message)
            }
            // Unpack json
            try {
                name = outcomeObject?.getString("eventName")
            } catch (e: JSONException) {
                OLog.w(TAG, "Event name not in the expected format: \n"+e.message)
            }
            try {
                metaData = outcomeObject?.getJSONObject("customAttributes")
            } catch (e: JSONException) {
                OLog.w(TAG, "Event attributes not in the expected format: \n"+e.message)
            }
            // Example: {"eventName":"x"} has no customAttributes, so metaData stays null and only
            // the name is logged. {"a":1} has neither key and is logged whole under
            // INVALID_EVENT_NAME. Text that is not JSON reaches the last branch and is logged raw
            // as the event name.
            if(name!= null && metaData != null) {
                client.logEvent(name, metaData)
            } else if (metaData != null) {
                client.logEvent(INVALID_EVENT_NAME, metaData)
            } else if (name != null) {
                client.logEvent(name)
            } else if (outcomeObject != null) {
                client.logEvent(INVALID_EVENT_NAME, outcomeObject)
            } else {
                OLog.w(TAG, "Undesired event format: \n" + event)
                client.logEvent(event)
            }
        }
    }

    fun logEvent(event: CustomEvent) {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MainApp.getInstance())
        val isMetricsEnabled =
            sharedPreferences.getBoolean("preference_has_metrics", false)
        // Metrics count as disabled when the preference has never been set.
        if (!isMetricsEnabled) {
            // Log locally instead of sending
            OLog.d(TAG, "Event that would be sent: $event")
            return
        }
        amplitudeClient?.let {client ->
            val currentDispatchId: String = MainApp.getInstance().ipDispatch.dispatchId
            client.setUserId(currentDispatchId)

            val name = event.name
            // Gson serialises the attribute values of any type into JSON.
            val metaData = JSONObject(Gson().toJson(event.attributes))

            // isNotBlank and isEmpty differ here: a whitespace-only name such as " " fails all
            // four checks and reaches the else branch, which logs toString() as the event name. An
            // empty name with no attributes logs the whole event, serialised by Gson, under
            // INVALID_EVENT_NAME.
            if(name.isNotBlank() && event.attributes.isNotEmpty()) {
                client.logEvent(name, metaData)
            } else if (name.isEmpty() && event.attributes.isNotEmpty()) {
                client.logEvent(INVALID_EVENT_NAME, metaData)
            } else if (name.isNotBlank()) {
                client.logEvent(name)
            } else if (name.isEmpty()) {
                val gson = Gson()
                val json = gson.toJson(event)
                client.logEvent(INVALID_EVENT_NAME, JSONObject(json))
            } else {
                OLog.w(TAG, "Undesired event format: \n" + event)
                client.logEvent(event.toString())
            }
        } ?: run {
            OLog.e(TAG, "Can't log metrics, amplitude client is null!")
        }

    }
}
