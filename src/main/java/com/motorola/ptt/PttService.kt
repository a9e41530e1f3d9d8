/*
 * Turns headset hook presses and volume key presses into two local broadcasts, headset PTT key
 * down and key up. onCreate sets up an active media session that reports a playing state and uses
 * a remote volume provider, so volume keys reach the provider and media buttons reach the
 * callback. Both paths build the same intents and pass them through sendHeadsetBroadcast, which
 * drops nulls. onDestroy deactivates and releases the session, and the binder exposes no methods.
 */
package com.motorola.ptt

import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.KeyEvent

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.media.VolumeProviderCompat

import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.notification.service.ServiceNotificationManager
import com.motorola.ptt.thirds.DeviceInputBroadcastReceiver

class PttService : Service() {
    /**
     * A new binder replaces the old one on every onBind call.
     */
    var binder: PttServiceBinder? = null
    companion object {
        const val TAG = "PttService"

        /**
         * These match the direction values that onAdjustVolume receives: lower, no change
         * (release) and raise.
         */
        const val VOLUME_DOWN = -1
        const val VOLUME_RELEASED = 0
        const val VOLUME_UP = 1
    }

    private lateinit var mediaSession: MediaSessionCompat

    override fun onBind(intent: Intent?): IBinder? {
        OLog.d(TAG, "Headset PTT Service bound")
        binder = PttServiceBinder()
        return binder
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // From Android O the service is put in the foreground with notification id 1, and the
        // notification is rebuilt first if it has no channel yet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (ServiceNotificationManager.serviceNotification.channelId == null)
                ServiceNotificationManager.updateNotification()
            startForeground(1, ServiceNotificationManager.serviceNotification)
        }
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onCreate() {
        super.onCreate()


        mediaSession = MediaSessionCompat(this, PttService.TAG,
                ComponentName(packageName, DeviceInputBroadcastReceiver::class.java.name), null)

        // The session has to be active and report STATE_PLAYING before the system routes media and
        // volume keys to it.
        mediaSession.isActive = true

        val state = PlaybackStateCompat.Builder()
                .setState(PlaybackStateCompat.STATE_PLAYING, 0, 0.0f)
                .build()

        mediaSession.setPlaybackState(state)

        val myVolumeProvider =
            object : VolumeProviderCompat(VolumeProviderCompat.VOLUME_CONTROL_RELATIVE, 100, 100) {
                override fun onAdjustVolume(direction: Int) {
                    // Volume down maps to the key-down intent and volume up to the key-up intent,
                    // so the two volume keys act as press and release.
                    val intent = when (direction) {
                        VOLUME_DOWN -> Intent("com.motorola.ptt.ACTION_HEADSET_KEY_DOWN")
                        VOLUME_RELEASED -> {OLog.d(TAG, "Volume button released"); null}
                        VOLUME_UP -> Intent("com.motorola.ptt.ACTION_HEADSET_KEY_UP")
                        else -> null
                    }
                    sendHeadsetBroadcast(intent)
                }
            }
        mediaSession.setPlaybackToRemote(myVolumeProvider)

        mediaSession.setCallback(object : MediaSessionCompat.Callback() {
            override fun onMediaButtonEvent(mediaButtonEvent: Intent?): Boolean {
                // A null intent or a missing extra gives a null keyEvent, which goes to the
                // logging branch and sends nothing.
                val keyEvent: KeyEvent? = mediaButtonEvent?.getParcelableExtra(Intent.EXTRA_KEY_EVENT)
                val intent = if (keyEvent?.keyCode == KeyEvent.KEYCODE_HEADSETHOOK) {
                    when (keyEvent.action) {
                        KeyEvent.ACTION_DOWN -> Intent("com.motorola.ptt.ACTION_HEADSET_KEY_DOWN")
                        KeyEvent.ACTION_UP -> Intent("com.motorola.ptt.ACTION_HEADSET_KEY_UP")
                        else -> null
                    }
                } else {
                    OLog.d(TAG, "Key event pressed + " + keyEvent)
                    null
                }
                sendHeadsetBroadcast(intent)
                // The superclass is still called after the broadcast, so its default media button
                // handling keeps running.
                return super.onMediaButtonEvent(mediaButtonEvent)
            }
        })
    }


    /**
     * A null intent means the event is ignored, and broadcasts are sent only within this app's
     * process.
     */
    private fun sendHeadsetBroadcast(broadcastIntent: Intent?) {
        if (broadcastIntent != null)
            LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(broadcastIntent)
    }

    override fun onDestroy() {
        OLog.d(TAG, "Unbinding Headset PTT Service")

        // The session is deactivated before release so it stops taking key events first.
        mediaSession.isActive = false
        mediaSession.release()

        super.onDestroy()
    }

    class PttServiceBinder : Binder()
}
