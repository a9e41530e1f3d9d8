/*
 * Reacts to headset plug broadcasts by refreshing the service notification, saving the plug state
 * in the default shared preferences and, when the service_enabled preference is set, asking
 * PttHeadphoneStateManager to bind or unbind the PTT service. Broadcasts with any other action are
 * ignored. The context field is set on each accepted broadcast before either handler reads
 * preferences through it.
 */
package com.motorola.ptt.headset

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.os.IBinder
import androidx.preference.PreferenceManager
import com.motorola.ptt.MainApp
import com.motorola.ptt.PttService.PttServiceBinder
import com.motorola.ptt.callmanager.PttHeadphoneStateManager
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.notification.service.ServiceNotificationManager

class HeadsetBroadcastReceiver : BroadcastReceiver() {
    private lateinit var context: Context
    private var pttServiceBinder: PttServiceBinder? = null
    /**
     * Keeps the PttServiceBinder passed in on connection and clears it on disconnect; a binder of
     * any other type is logged and not kept.
     */
    private val connection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            if (service is PttServiceBinder) {
                OLog.d(TAG, "Ptt service connected")
                pttServiceBinder = service
            } else {
                OLog.d(TAG, "service is not PttServiceBinder!")
            }
        }

        override fun onServiceDisconnected(className: ComponentName) {
            OLog.d(TAG, "Service disconnected")
            pttServiceBinder = null
        }
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent?.action == Intent.ACTION_HEADSET_PLUG) {
            // A null context falls back to the application instance, so the handlers still have a
            // context for the preferences.
            this.context = context ?: MainApp.getInstance()
            ServiceNotificationManager.updateNotification()
            // A broadcast without a state extra reads as 0 and counts as an unplug; any state
            // other than 0 or 1 does nothing.
            when (intent?.getIntExtra("state", 0)) {
                0 -> handleHeadsetUnplugged()
                1 -> handleHeadsetPlugged()
            }
        }
    }

    private fun handleHeadsetUnplugged() {
        OLog.d(TAG, "Headset Unplugged")
        val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this.context)
        // The flag is stored whatever service_enabled holds, so it tracks the headset even while
        // the service is off.
        sharedPrefs.edit().putBoolean("preference_headset_is_plugged", false).apply()

        if (isServiceEnabled(sharedPrefs)) {
            PttHeadphoneStateManager.unbindPttService()
        }
    }

    private fun handleHeadsetPlugged() {
        OLog.d(TAG, "Headset Plugged")
        val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this.context)
        sharedPrefs.edit().putBoolean("preference_headset_is_plugged", true).apply()

        if (isServiceEnabled(sharedPrefs)) {
            PttHeadphoneStateManager.bindPttService()
        }
    }

    /**
     * The service counts as disabled until service_enabled is stored as true.
     */
    private fun isServiceEnabled(sharedPrefs: SharedPreferences) =
        sharedPrefs.getBoolean("service_enabled", false)

    companion object {
        const val TAG = "HeadsetBroadcastReceiver"
    }
}
