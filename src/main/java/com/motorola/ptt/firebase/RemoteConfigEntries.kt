/*
 * Copies values from a FirebaseRemoteConfigRepository into the default SharedPreferences so other
 * code can read them as local settings. setupRemoteConfigEntries is the only entry point and runs
 * every step in turn. Each step opens its own editor and calls apply, so writes are queued
 * asynchronously rather than awaited. Three values are JSON strings parsed by getJsonObject; any
 * flag missing from them, or any string that fails to parse, is stored as true. The create-account
 * flag is instead found by matching this device's build identifiers against a list inside the
 * specificDevices JSON.
 */
package com.motorola.ptt.firebase

import android.content.Context
import android.os.Build
import androidx.preference.PreferenceManager
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.motorola.ptt.frameworks.logger.OLog

class RemoteConfigEntries(private val context: Context,
        private val remoteConfigs: FirebaseRemoteConfigRepository) {

    /**
     * The steps write disjoint preference keys, so their order does not change the stored result.
     */
    fun setupRemoteConfigEntries() {
        setupMetricsPermissions()
        setupTestConnectionUrl()
        setupProblematicDevicesList()

        setupCreateAccount()
        setupSurveyConfigs()
        setupTaskConfigs()
        setupScheduleConfigs()
    }

    private fun setupMetricsPermissions() {
        val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context)
        sharedPrefs.edit().putBoolean("preference_has_metrics", remoteConfigs.hasMetrics)
            .apply()
    }

    private fun setupTestConnectionUrl() {
        val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context)
        sharedPrefs.edit()
            .putString("preference_test_connection_url", remoteConfigs.testConnectionUrl)
            .apply()
    }

    private fun setupProblematicDevicesList() {
        val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context)
        sharedPrefs.edit()
            .putString("preference_problematic_devices", remoteConfigs.specificDevices)
            .apply()
    }

    private fun setupCreateAccount() {
        val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context)
        val createAccountUrl = remoteConfigs.createAccountUrl
        val specificDevices = remoteConfigs.specificDevices

        // A null or unparsable specificDevices string gives null here, which leaves options null
        // and the flag false.
        val devices = getJsonObject(specificDevices)
        val options = devices?.get("create_account_option")

        // Three build identifiers are tried, so a match on any one of device, model or product
        // name enables the option.
        val deviceProperties = arrayOf(Build.DEVICE, Build.MODEL, Build.PRODUCT)
        val enabled = isCreateAccountEnabled(options?.asJsonArray, deviceProperties)

        // Inside this scope block the inner apply() resolves to the editor's apply, committing
        // both keys in one edit.
        sharedPrefs.edit().apply {
            putBoolean("preference_has_create_account", enabled)
            putString("preference_create_account_url", createAccountUrl)
            apply()
        }
    }

    /**
     * Case-insensitive substring test that returns true as soon as any device property contains
     * any remote entry, and false for a null array. Example: entry "moto" and model "Moto G"
     * lowercase to "moto g", which contains "moto", so the method returns true.
     */
    private fun isCreateAccountEnabled(remoteProperties: JsonArray?, deviceProperties: Array<String>) : Boolean {
        remoteProperties?.forEach { remoteProperty ->
            deviceProperties.forEach {
                if (it.toLowerCase().contains(remoteProperty.asString.toLowerCase())) return true
            }
        }

        return false
    }

    private fun setupSurveyConfigs() {
        val surveyConfigs = getJsonObject(remoteConfigs.surveyConfigs)
        setupSearch(surveyConfigs)
        setupFilter(surveyConfigs)
        setupCropImage(surveyConfigs)
        setupScanButton(surveyConfigs)
    }

    private fun setupTaskConfigs() {
        val taskConfigs = getJsonObject((remoteConfigs.taskConfigs))
        setupLocationDirections(taskConfigs)
    }

    private fun setupScheduleConfigs() {
        val scheduleConfigs = getJsonObject(remoteConfigs.scheduleConfigs)
        setupGoals(scheduleConfigs)
        setupClockWarning(scheduleConfigs)
    }

    /**
     * Any exception from parsing is logged and turned into null, including a value that parses but
     * is not a JSON object, so callers fall back to their defaults instead of failing.
     */
    private fun getJsonObject(configs: String?) : JsonObject? {
        var result: JsonObject? = null

        try {
            result = JsonParser().parse(configs).asJsonObject
        } catch (ex: Exception) {
            OLog.e(TAG, "Couldn't parse json $configs\n" + "Error: $ex")
        }

        return result
    }

    /**
     * Each flag setter below follows one pattern: read a boolean key from the parsed object, and
     * store true when the object is null or the key is absent. Example: {"enable_search": false}
     * stores false, while the same object leaves enable_filter at true.
     */
    private fun setupSearch(surveyConfigs: JsonObject?) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putBoolean("preference_survey_enable_search", surveyConfigs?.get("enable_search")?.asBoolean ?: true)
            .apply()
    }

    private fun setupFilter(surveyConfigs: JsonObject?) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putBoolean("preference_survey_enable_filter", surveyConfigs?.get("enable_filter")?.asBoolean ?: true)
            .apply()
    }

    private fun setupCropImage(surveyConfigs: JsonObject?) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putBoolean("preference_survey_enable_crop_image", surveyConfigs?.get("enable_crop_image")?.asBoolean ?: true)
            .apply()
    }

    private fun setupScanButton(surveyConfigs: JsonObject?) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putBoolean("preference_survey_show_scan_button", surveyConfigs?.get("show_scan_button")?.asBoolean ?: true)
            .apply()
    }

    private fun setupLocationDirections(taskConfigs: JsonObject?) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putBoolean("preference_task_enable_location_directions", taskConfigs?.get("enable_location_directions")?.asBoolean ?: true)
            .apply()
    }

    private fun setupClockWarning(scheduleConfigs: JsonObject?) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putBoolean("preference_schedule_enable_clock_warning", scheduleConfigs?.get("enable_clock_warning")?.asBoolean ?: true)
            .apply()
    }

    private fun setupGoals(scheduleConfigs: JsonObject?) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putBoolean("preference_schedule_enable_goals", scheduleConfigs?.get("enable_goals")?.asBoolean ?: true)
            .apply()
    }

    companion object {
        private const val TAG = "RemoteConfigEntries"
    }
}
