/*
 * Wraps the Firebase Remote Config singleton and exposes its keys as typed properties.
 * Construction applies a one-hour minimum fetch interval, registers the bundled XML defaults and
 * starts an asynchronous fetch-and-activate whose result is only logged. Reads go straight to
 * Remote Config, so they return defaults or earlier activated values until the fetch completes.
 */
package com.motorola.ptt.firebase

import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.motorola.ptt.R
import com.motorola.ptt.frameworks.logger.OLog

class FirebaseRemoteConfigRepository {

    companion object {
        const val TAG = "FirebaseRemoteConfigRepository"
    }

    private val instance = FirebaseRemoteConfig.getInstance()

    /**
     * With 3600 seconds, a fetch within an hour of the last one is served from the cache instead
     * of the server.
     */
    private val standardConfigSettings = FirebaseRemoteConfigSettings.Builder()
        .setMinimumFetchIntervalInSeconds(3600)
        .build()

    init {
        instance.apply {
            setConfigSettingsAsync(standardConfigSettings)
            setDefaultsAsync(R.xml.remote_config_defaults)
            // The constructor does not wait for this, and a failed fetch leaves the defaults or
            // the values activated earlier in effect.
            fetchAndActivate()
                .addOnCompleteListener{ task ->
                    if (task.isSuccessful) {
                        OLog.d(TAG, "Config params updated: ${task.result}")
                    } else {
                        OLog.e(TAG, "Failed to fetch Firebase RemoteConfig")
                    }
                }
        }
    }

    // Setters only store the value locally; getters always read from remote config.
    var ntpUrl: String = "time.google.com"
        get() = instance.getString("ntp_url")

    /**
     * If the key is in neither the remote values nor the XML defaults, getBoolean returns false,
     * not this true initializer.
     */
    var hasMetrics: Boolean = true
        get() = instance.getBoolean("metrics_enabled")

    var hasGoals: Boolean = true
        get() = instance.getBoolean("goals_enabled")

    var specificDevices: String = "{\"use_new_recorder\":[\"a21s\",\"a51\"],\"create_account_option\":[\"defy\"]}"
        get() = instance.getString("specific_devices")

    var createAccountUrl: String = "trial.app-service.example"
        get() = instance.getString("create_account_url")

    var testConnectionUrl: String = "http://tools.vendor.example/ping"
        get() = instance.getString("test_connection_url")

    var surveyConfigs: String = "{\"enable_search\":true,\"enable_filter\":true,\"enable_crop_image\":true,\"show_scan_button\":true}"
        get() = instance.getString("survey_configs")

    var taskConfigs: String = "{\"enable_location_directions\":true}"
        get() = instance.getString("task_configs")

    var scheduleConfigs: String = "{\"enable_clock_warning\":true,\"enable_goals\":true}"
        get() = instance.getString("schedule_configs")
}
