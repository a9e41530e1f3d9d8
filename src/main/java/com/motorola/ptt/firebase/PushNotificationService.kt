/*
 * Receives Firebase Cloud Messaging pushes and turns them into local app changes: account
 * re-enabling, location tracking, schedule and absence changes, remote end-user logging, and
 * feature flags kept in shared preferences. onMessageReceived accepts only non-empty messages from
 * FCM_SERVER_ID and parses the first data value as JSON. It then takes exactly one branch:
 * ACCOUNT_STATUS first, else "operation", else "features". Each handler updates repositories,
 * preferences or services, then sends a LocalBroadcastManager intent so screens can refresh. The
 * companion exposes deleteToken for removing the Firebase instance ID.
 */
package com.motorola.ptt.firebase

import android.content.Intent
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.widget.Toast

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.PreferenceManager

import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonSyntaxException
import com.motorola.ptt.MainApp
import com.motorola.ptt.frameworks.logger.EndUserLogger
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.notification.livelocation.SharingLocationNotificationManager
import com.motorola.ptt.schedule.FeatureRepository
import com.motorola.ptt.schedule.absence.repository.AbsenceRepository
import com.motorola.ptt.schedule.task.repository.TaskRepository
import com.motorola.ptt.schedule.workday.repository.WorkdayRepository
import com.motorola.ptt.tracklocation.TrackLocationManager
import com.motorola.ptt.util.invoke
import com.motorola.ptt.util.let

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.runOnUiThread

class PushNotificationService : FirebaseMessagingService() {

    /**
     * Resolved once at construction from the application context; it is the same default
     * preferences file that onMessageReceived reads and edits directly.
     */
    private val sharedPreferences: SharedPreferences =
            PreferenceManager.getDefaultSharedPreferences(MainApp.getInstance().applicationContext)

    /**
     * FCM calls this off the main thread, so UI work is posted to the UI thread. Repository and
     * preference writes run on the calling thread.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)

        // Debug switch: when "preference_debug_fcm" is on, the raw data map is shown as a toast.
        // Toasts must be shown from the UI thread, hence runOnUiThread.
        if (PreferenceManager.getDefaultSharedPreferences(MainApp.getInstance())
                        .getBoolean("preference_debug_fcm", false)) {
            MainApp.getInstance().runOnUiThread {
                Toast.makeText(this, remoteMessage.data.toString(),
                        Toast.LENGTH_SHORT).show()
            }
        }

        remoteMessage.data.also {
            // Messages with an empty data map, or from any other sender, are dropped without
            // logging.
            if (it.isNotEmpty() && remoteMessage.from == FCM_SERVER_ID) {
                // Only the first value of the data map, in the map's iteration order, is read as
                // the JSON payload. Its key is ignored here and in every doAction method.
                if (isJSONValid(remoteMessage.data.values.first())) {
                    OLog.d(TAG, "Firebase Cloud Message received:  + ${remoteMessage.data}")

                    val jsonElement = JsonParser().parse(remoteMessage.data.values.first())
                    val asJsonObject = jsonElement.asJsonObject

                    // The three keys are checked in order and are mutually exclusive. A payload
                    // holding both ACCOUNT_STATUS and operation is handled only as an account
                    // status.
                    if (asJsonObject.has("ACCOUNT_STATUS")) {
                        val status = asJsonObject["ACCOUNT_STATUS"].asString
                        // Any status other than "Active" is ignored; this branch never disables
                        // the app.
                        if (status == "Active") {
                            MainApp.getInstance().setEnabled()
                            // Reset value after enabling app
                            PreferenceManager.getDefaultSharedPreferences(MainApp.getInstance()).edit()
                                    .remove("preference_subscription_status").apply()
                        }
                    } else if (asJsonObject.has("operation")) {
                        val operation = asJsonObject["operation"].asString
                        // For example, "start-location" splits to first = "location" and second =
                        // "start", so doActionLocation receives "start". Values matching no case
                        // in the when are ignored.
                        val operationInfo = getOperation(operation)
                        when (operationInfo.first) {
                            "notification" -> doActionNotification(remoteMessage)
                            "location" -> doActionLocation(operationInfo.second, asJsonObject)
                            "workday" -> doActionSchedule(operationInfo.second, true, remoteMessage)
                            "task" -> doActionSchedule(operationInfo.second, false, remoteMessage)
                            "endUserLogging" -> doActionEndUserLog(operationInfo.second, remoteMessage)
                            "absence" -> doActionAbsence(operationInfo.second, remoteMessage)
                        }
                    } else if (asJsonObject.has("features")) {
                        val features = asJsonObject["features"].asJsonArray
                        // Each entry is expected to be an object with "name" and, optionally,
                        // "enabled". Unknown names fall through the when and are skipped.
                        for (featureJson in features) {
                            val feature = featureJson as JsonObject
                            val featureName = feature["name"].asString ?: continue
                            when (featureName) {
                                "Workday" -> handleWorkDay(feature)
                                "Task" -> handleTaskManager(feature)
                                "Task Management" -> handleTaskCreation(feature)
                                "Task Monitoring" -> handleMonitoring(feature)
                                "Survey Report" -> handleReports(feature)
                                "Map View" -> handleMapView(feature)
                            }
                        }
                        // The company name is stored only inside the features branch, after all
                        // feature entries have been processed.
                        if (asJsonObject.has("company")) {
                            sharedPreferences.edit()
                                    .putString("preference_company_name", asJsonObject["company"].asString).apply()
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns (text after the first '-', text before it), so the category comes first. Without a
     * '-', both substringAfter and substringBefore return the whole input: "notification" gives
     * ("notification", "notification").
     */
    private fun getOperation(data: String): Pair<String, String> {
        val status = data.substringAfter("-")
        val operation = data.substringBefore("-")
        return Pair(status, operation)
    }

    /**
     * Stopping location tracking uses the literal "end" rather than the STOP constant ("stop")
     * that end-user logging uses.
     */
    private fun doActionLocation(operation: String, jsonRemoteMessage: JsonObject) {
        when (operation) {
            START -> {
                // A start message without "frequency" changes nothing. The status is marked
                // TRACKING/ACCEPTED before the interval reaches the main service binder.
                if (jsonRemoteMessage.has("frequency")) {
                    TrackLocationManager.updateTrackingStatus(TrackLocationManager.RequestStatus.TRACKING,
                            TrackLocationManager.RequestAnswer.ACCEPTED)
                    val interval = jsonRemoteMessage["frequency"].asLong
                    MainApp.getInstance().mainServiceBinder.updateTrackLocationFrequency(interval)
                }
            }
            "end" -> {
                TrackLocationManager.updateTrackingStatus(TrackLocationManager.RequestStatus.NOT_TRACKING,
                        TrackLocationManager.RequestAnswer.ACCEPTED)
                MainApp.getInstance().mainServiceBinder.disableTrackLocation()
            }
        }
    }

    /**
     * isWorkday chooses between workday and task handling for the same operations. The payload is
     * parsed again from the first data value. Operations other than remove, create and update are
     * ignored.
     */
    private fun doActionSchedule(operation: String, isWorkday: Boolean, remoteMessage: RemoteMessage){
        val scheduleJsonElement = JsonParser().parse(remoteMessage.data.values.first())
        val asJsonObject = scheduleJsonElement.asJsonObject
        when (operation) {
            "remove" -> {
                if(isWorkday) {
                    val workdayRepository = WorkdayRepository(application)
                    // Each element of "dates" is passed as a string to deleteWorkdayByDate. The
                    // schedule broadcast is sent whether or not any dates were present.
                    if(asJsonObject.has("dates")){
                        asJsonObject("dates")?.asJsonArray?.forEach {
                            workdayRepository.deleteWorkdayByDate(it.asString)
                        }
                    }
                    sendBroadcastToScheduleFragment()
                } else {
                    // Parse failures in this block, such as a non-numeric "id" reaching toLong(),
                    // are caught and only logged, so no broadcast is sent.
                    try {
                        val startDate = asJsonObject("startDate")?.asString.toString()
                        val endDate = asJsonObject("endDate")?.asString.toString()
                        val taskRemoteID = asJsonObject("id")?.asString?.toLong()
                        // Deletion and the broadcast need both dates to be non-empty. With a null
                        // id no rows are deleted, but the broadcast still goes out, carrying a
                        // null taskRemoteId.
                        if (startDate.isNotEmpty() && endDate.isNotEmpty()) {
                            taskRemoteID?.let {
                                TaskRepository(application).deleteTaskByRemoteId(it,startDate,endDate)
                                TaskRepository(application).deleteTaskByDate(startDate,endDate)
                            }
                            sendBroadcastToScheduleFragment(isUpdated = false, taskRemoteId = taskRemoteID)
                        }
                    }catch (e: Exception) {
                        OLog.e(TAG, "Couldn't parse all attributes, error: $e")
                    }
                }
            }
            "create", "update" -> {
                if(isWorkday) {
                    if(asJsonObject.has("dates")) {
                        asJsonObject("dates")?.asJsonArray?.forEach {
                            val startDate = it.asString
                        }
                    }
                    // Workday create/update parsing is delegated to
                    // WorkdayPushNotificationService, which gets the raw data map and the
                    // operation name.
                    WorkdayPushNotificationService().parseFcmMessage(remoteMessage.data, operation)
                    sendBroadcastToScheduleFragment()
                } else {
                    val startDate = asJsonObject("startDate")?.asString.toString()
                    TaskPushNotificationService().parseFcmMessage(remoteMessage.data, operation)
                    // Only task updates carry isUpdated = true and the remote id in the broadcast.
                    // Creates send a plain SCHEDULE_UPDATE.
                    if (operation == "update") {
                        val taskRemoteID = asJsonObject("id")?.asString?.toLong()
                        sendBroadcastToScheduleFragment(isUpdated = true, taskRemoteId = taskRemoteID)
                    } else {
                        sendBroadcastToScheduleFragment()
                    }
                }
            }
        }
    }

    private fun doActionNotification(remoteMessage: RemoteMessage) {
        // Parsing is delegated with the raw data map. The NOTIFICATION_UPDATE broadcast follows.
        InternalPushNotificationService().parseFcmMessage(remoteMessage.data)
        sendNotificationBroadcastReceiver()
    }

    private fun doActionAbsence(action: String, remoteMessage: RemoteMessage) {
        val absenceJsonElement = JsonParser().parse(remoteMessage.data.values.first())
        val asJsonObject = absenceJsonElement.asJsonObject
        when (action) {
            "remove" -> {
                // A missing id is replaced by -1L before calling deleteByRemoteId.
                val absenceId = asJsonObject("id")?.asLong
                AbsenceRepository(application).deleteByRemoteId(absenceId ?: -1L)
                sendBroadcastToScheduleFragment()
            }
            "create", "update" -> {
                sendBroadcastToScheduleFragment()
            }
        }
    }

    private fun doActionEndUserLog(action: String, remoteMessage: RemoteMessage) {
        val endUserLogJsonElement = JsonParser().parse(remoteMessage.data.values.first())

        val asJsonObject = endUserLogJsonElement.asJsonObject
        when (action) {
            START -> {
                val duration = asJsonObject("duration")?.asLong
                // Title and description default to empty strings when absent. duration is
                // optional.
                val title = asJsonObject("title")?.asString ?: ""
                val description = asJsonObject("description")?.asString ?: ""
                EndUserLogger.startLogging(title, description)
                // Duration is given in minutes
                duration?.let {
                    // Posted to the main looper so the callback runs on the main thread after the
                    // delay. For example, duration 5 gives 5 * 60 * 1000 = 300000 ms. The
                    // arithmetic is done in Long.
                    Handler(Looper.getMainLooper()).postDelayed({
                        EndUserLogger.stopLogging()
                        EndUserLogger.sendLog(isRemote = true)
                    }, it * 60 * 1000)
                }
            }
            STOP -> {
                // Stops immediately and sends the log flagged as remote.
                EndUserLogger.stopLogging()
                EndUserLogger.sendLog(isRemote = true)
            }
            else -> {
                OLog.e(TAG, "Couldn't handle operation $action for EndUserLog FCM.")
            }
        }
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // The token is only logged; this method does not store it or send it anywhere.
        OLog.d(TAG, "Firebase Token: $token")
    }

    /**
     * Any input Gson parses into some object counts as valid, including non-object JSON. Only
     * JsonSyntaxException is caught; other exceptions propagate.
     */
    private fun isJSONValid(jsonInString: String): Boolean {
        return try {
            Gson().fromJson(jsonInString, Any::class.java)
            true
        } catch (ex: JsonSyntaxException) {
            false
        }
    }

    private fun isFeatureEnabled(jsonObject: JsonObject): Boolean {
        // A missing "enabled" key counts as disabled. For example, {"name":"Task"} stores 0 in
        // handleTaskManager.
        if(jsonObject.has("enabled") && jsonObject["enabled"].asBoolean) {
            return true
        }
        return false
    }

    private fun handleMapView(element: JsonObject) {
        if (isFeatureEnabled(element)) {
            TrackLocationManager.showTrackLocationNotification()
        } else {
            // A pending share notification is cleared first. Tracking is then reset to
            // NOT_TRACKING/NOT_REQUESTED and stopped in the main service, even if it was not
            // running.
            if (TrackLocationManager.isPending()) {
                SharingLocationNotificationManager.clearDismissibleNotification()
            }
            TrackLocationManager.updateTrackingStatus(TrackLocationManager.RequestStatus.NOT_TRACKING,
                    TrackLocationManager.RequestAnswer.NOT_REQUESTED)
            MainApp.getInstance().mainServiceBinder.disableTrackLocation()
        }
    }

    private fun handleWorkDay(element: JsonObject) {
        if (isFeatureEnabled(element)) {
            // The WorkdayState ordinal is stored rather than its name, so readers must decode it
            // with the same enum order.
            sharedPreferences.edit().putInt(
                    "preference_work_day_status", FeatureRepository.WorkdayState.ENABLED.ordinal).apply()
        } else {
            sharedPreferences.edit().putInt(
                    "preference_work_day_status", FeatureRepository.WorkdayState.DISABLED.ordinal).apply()
        }
        sendBroadcastToScheduleFragmentToFeaturesUpdate()
    }

    private fun handleTaskManager(element: JsonObject) {
        if (isFeatureEnabled(element)) {
            // Stored as 1 for enabled, 0 for disabled. The same encoding is used for task
            // creation, monitoring and survey reports.
            sharedPreferences.edit().putInt("preference_task_status", 1).apply()
        } else {
            sharedPreferences.edit().putInt("preference_task_status", 0).apply()
        }
        sendBroadcastToScheduleFragmentToFeaturesUpdate()
    }

    private fun handleTaskCreation(element: JsonObject) {
        if (isFeatureEnabled(element)) {
            sharedPreferences.edit().putInt("preference_task_creation_status", 1).apply()
        } else {
            sharedPreferences.edit().putInt("preference_task_creation_status", 0).apply()
        }
        sendBroadcastToScheduleFragmentToFeaturesUpdate()
    }

    private fun handleReports(element: JsonObject) {
        if (isFeatureEnabled(element)) {
            sharedPreferences.edit().putInt("preference_survey_report_status", 1).apply()
        } else {
            sharedPreferences.edit().putInt("preference_survey_report_status", 0).apply()
        }

        // Reports and monitoring each send their own feature-update action rather than
        // SCHEDULE_FEATURES_UPDATE.
        val updateIntent = Intent("android.intent.action.REPORT_FEATURES_UPDATE")
        LocalBroadcastManager.getInstance(MainApp.getInstance()).sendBroadcast(updateIntent)
    }

    private fun handleMonitoring(element: JsonObject) {
        if (isFeatureEnabled(element)) {
            sharedPreferences.edit().putInt("preference_monitoring_status", 1).apply()
        } else {
            sharedPreferences.edit().putInt("preference_monitoring_status", 0).apply()
        }

        val updateIntent = Intent("android.intent.action.ACTION_MONITORING_FEATURES_UPDATE")
        LocalBroadcastManager.getInstance(MainApp.getInstance()).sendBroadcast(updateIntent)
    }

    private fun sendBroadcastToScheduleFragment(isUpdated: Boolean? = null,
                                                taskRemoteId: Long? = null) {
        // With both defaults left as null, the intent carries only the SCHEDULE_UPDATE action.
        val updateIntent = Intent("android.intent.action.SCHEDULE_UPDATE").apply {
            // Extras are only added when both values are present
            Pair(isUpdated, taskRemoteId).let { updated, remoteId ->
                putExtra("isUpdated", updated)
                putExtra("taskRemoteId", remoteId)
            }
        }

        LocalBroadcastManager.getInstance(MainApp.getInstance()).sendBroadcast(updateIntent)
    }

    private fun sendBroadcastToScheduleFragmentToFeaturesUpdate() {
        val updateIntent = Intent("android.intent.action.SCHEDULE_FEATURES_UPDATE")
        LocalBroadcastManager.getInstance(MainApp.getInstance()).sendBroadcast(updateIntent)
    }

    private fun sendNotificationBroadcastReceiver() {
        val notificationUpdate = Intent("android.intent.action.NOTIFICATION_UPDATE")
        LocalBroadcastManager.getInstance(MainApp.getInstance()).sendBroadcast(notificationUpdate)
    }

    companion object {
        private const val TAG = "PushNotificationService"
        private const val START = "start"
        private const val STOP = "stop"
        /**
         * onMessageReceived compares RemoteMessage.from against this value to decide whether to
         * process a message.
         */
        private const val FCM_SERVER_ID = "YOUR_FCM_SENDER_ID"

        @JvmStatic
        fun deleteToken() {
            // deleteInstanceId is a blocking Firebase call, so it runs in a background block. The
            // success log is written only if the call returns without throwing.
            doAsync {
                FirebaseInstanceId.getInstance().deleteInstanceId()
                OLog.d(TAG, "Token removed successfully")
            }
        }
    }
}
