/*
 * Reports GPS being switched on or off as a task location event. An ACTION_TASK broadcast first
 * stores a JSON-decoded Task in this receiver instance. A later PROVIDERS_CHANGED broadcast to the
 * same instance is ignored until that task is set. For each handled change, goAsync keeps the
 * broadcast open while GpsTask reads the GPS provider state in the background. GpsTask then
 * launches a coroutine that sends the event through TaskLocationRepository and finishes the
 * pending result in onPostExecute.
 */
package com.motorola.ptt.schedule.geofence.broadcast

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.os.AsyncTask

import com.google.gson.Gson
import com.motorola.ptt.MainApp
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.schedule.geofence.repository.TaskLocationRepository
import com.motorola.ptt.schedule.task.model.Task
import com.motorola.ptt.schedule.task.model.TaskLocationEvent
import com.motorola.ptt.schedule.task.model.TaskLocationEventCategory

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

class GpsBroadcastReceiver : BroadcastReceiver() {

    companion object {
        private const val TAG = "GpsBroadcastReceiver"
        private const val PROVIDERS_CHANGED = "android.location.PROVIDERS_CHANGED"
    }

    /**
     * Set only by the ACTION_TASK branch. It stays null until then, and Gson returns null for a
     * null JSON string, so a missing extra leaves it null.
     */
    var task: Task? = null

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            null -> return
            PROVIDERS_CHANGED -> {
                this.task?.let {
                    // goAsync lets the broadcast outlive onReceive. The returned PendingResult
                    // must be finished, which GpsTask does in onPostExecute.
                    val pendingResult = goAsync()
                    val asyncTask = GpsTask(pendingResult, intent, context, it)
                    asyncTask.execute()
                }
            }
            "com.motorola.ptt.ACTION_TASK" -> {
                // Replaces any earlier task. The extra is parsed as a JSON-serialized Task.
                task = Gson().fromJson(intent.extras?.getString("extra_task_value"), Task::class.java)
            }
            else -> {
                OLog.d(TAG, "Intent not handled")
            }
        }
    }

    private class GpsTask internal constructor(
        private val pendingResult: PendingResult,
        private val intent: Intent,
        context: Context,
        val currentTask: Task?
    ) : AsyncTask<String, Int, String>(), CoroutineScope by MainScope() {

        var asyncContext: Context = context

        private val geofenceRepository = TaskLocationRepository(MainApp.getInstance() as Application)

        override fun doInBackground(vararg params: String?): String {
            val locationManager = asyncContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            val gpsStatus = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)

            // For example, with the GPS provider enabled the event category is GPS_ON, otherwise
            // GPS_OFF.
            val category =
                if (gpsStatus) TaskLocationEventCategory.GPS_ON else TaskLocationEventCategory.GPS_OFF

            // The coroutine runs in MainScope, and doInBackground does not wait for it before
            // returning.
            launch {
                val task = TaskLocationEvent(
                    taskId = currentTask?.id,
                    taskRemoteId = currentTask?.remoteId,
                    timestamp = System.currentTimeMillis(),
                    category = category
                )
                geofenceRepository.sendEvent(task)
            }


            OLog.i(TAG, "Location Providers changed, is GPS Enabled: " + gpsStatus)
            // The returned string is only logged and passed to onPostExecute, which does not use
            // it.
            val result = toString()
            OLog.d(TAG, result)
            return result
        }

        override fun onPostExecute(result: String) {
            super.onPostExecute(result)
            // Releases the broadcast held open by goAsync in onReceive.
            pendingResult.finish()
        }
    }
}
