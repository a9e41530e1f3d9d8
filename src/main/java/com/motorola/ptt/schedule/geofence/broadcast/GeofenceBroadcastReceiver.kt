/*
 * Receives geofence broadcasts, logs them and hands the unchanged intent to
 * GeofenceJobIntentService's work queue. The receiver itself does not parse the event.
 */
package com.motorola.ptt.schedule.geofence.broadcast

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.schedule.geofence.service.GeofenceJobIntentService

/**
 *  Triggered by the Geofence. Hands the geofence event over to
 *  [GeofenceJobIntentService] for processing.
 */
class GeofenceBroadcastReceiver : BroadcastReceiver() {
    companion object {
        private const val TAG = "GeofenceBroadcastReceiver"
    }

    override fun onReceive(context: Context, intent: Intent) {
        OLog.d(TAG, "Geofence event triggered!")
        // The same intent is forwarded, so the service can rebuild the GeofencingEvent from its
        // extras.
        GeofenceJobIntentService.enqueueWork(context, intent)
    }
}
