/*
 * Tracks whether wired headphones are connected and what the push-to-talk floor is doing, and
 * turns a headphone button press into push-to-talk actions. Other code reports changes through
 * updateFloorState and updateHeadphoneState. onHeadphoneButtonPressed reads the stored floor state
 * to choose between broadcasting a local PTT down or up intent, playing a tone, or ignoring the
 * press. Unplugging while talking releases the floor through the XMPP command interface.
 * bindPttService and unbindPttService start and stop PttService, and a flag turns repeated calls
 * into no-ops.
 */
package com.motorola.ptt.callmanager

import android.content.Context
import android.content.Intent
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.PreferenceManager

import com.motorola.ptt.MainApp
import com.motorola.ptt.PttService
import com.motorola.ptt.PttTonePlayer
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch
import com.motorola.ptt.frameworks.dispatch.internal.iden.IdenDispatchPhone
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.XmppRil
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.util.NetworkUtils

object PttHeadphoneStateManager {

    private val TAG: String = PttHeadphoneStateManager::class.java.simpleName

    enum class PttHeadphoneState { PLUGGED, UNPLUGGED }
    enum class FloorState{STANDARD, TALKING, LISTENING, FULL_DUPLEX, INHIBIT, CONNECTING, UNKNOWN}

    private var currentFloorState: FloorState = FloorState.STANDARD

    private var isPttServiceBound = false


    /**
     * Computed once, when the object is first accessed, so MainApp.getInstance() must already
     * return a usable context by then.
     */
    private var currentPttHeadphoneState: PttHeadphoneState =
        if (isHeadsetOn()) PttHeadphoneState.PLUGGED else PttHeadphoneState.UNPLUGGED

    fun updateHeadphoneState(pttHeadphoneState: PttHeadphoneState) {
        OLog.v(TAG, pttHeadphoneState.toString())
        currentPttHeadphoneState = pttHeadphoneState

        when(pttHeadphoneState) {
            PttHeadphoneState.PLUGGED -> {
            }
            PttHeadphoneState.UNPLUGGED -> {
                // Unplugging while holding the floor releases it
                if (currentFloorState == FloorState.TALKING) {
                    // Both casts assume these concrete types; any other implementation throws
                    // ClassCastException here.
                    val ipDispatch = MainApp.getInstance().ipDispatch as IdenDispatchPhone
                    val rilInterface =
                        ipDispatch.getDispatchCommandsInterface(Dispatch.Technology.OMICRON) as XmppRil
                    rilInterface.releaseFloor()
                }
            }
        }
    }

    fun updateFloorState(floorState: FloorState) {
        OLog.v(TAG, floorState.toString())
        currentFloorState = floorState
    }

    /**
     * eventId is only logged. Returns true for STANDARD, TALKING, LISTENING, INHIBIT and
     * FULL_DUPLEX, and false for CONNECTING and UNKNOWN, which fall to the else branch.
     */
    fun onHeadphoneButtonPressed(eventId: Any): Boolean {
        OLog.v(TAG, eventId.toString())

        val context = MainApp.getInstance()
        var intent : Intent? = null
        val isKeyEventValid : Boolean

        when(currentFloorState) {
            FloorState.STANDARD -> {
                intent = Intent("com.motorola.ptt.ACTION_PTT_DOWN")
                intent.putExtra("extra_event_source", "custom")
                isKeyEventValid = true
                // With no network and the service_enabled preference unset (it defaults to false),
                // the press becomes an immediate down-then-up pair. intent is then cleared so the
                // final send below does not repeat the DOWN.
                if (!NetworkUtils.isNetworkConnected(context) && !PreferenceManager.getDefaultSharedPreferences(context).getBoolean("service_enabled", false)) {
                    // The DOWN goes out here first, so this UP releases it.
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
                    val upIntent =
                        Intent("com.motorola.ptt.ACTION_PTT_UP").apply { putExtra("extra_event_source", "custom") }
                    LocalBroadcastManager.getInstance(context).sendBroadcast(upIntent)
                    intent = null
                }
            }
            FloorState.TALKING -> {
                intent = Intent("com.motorola.ptt.ACTION_PTT_UP")
                intent.putExtra("extra_event_source", "custom")
                isKeyEventValid = true

                // In TALKING a press ends transmission by sending UP, together with the
                // clear-to-send tone.
                PttTonePlayer.startTone(PttTonePlayer.TONE_CLEAR_TO_SEND)
            }
            FloorState.LISTENING, FloorState.INHIBIT -> {
                OLog.d(TAG, "Headphone button pressed when listening to other party.")
                isKeyEventValid = true

                PttTonePlayer.startTone(PttTonePlayer.TONE_REJECT)
            }
            // Full duplex consumes the press without sending an intent or playing a tone.
            FloorState.FULL_DUPLEX -> isKeyEventValid = true

            else -> {
                OLog.d(TAG, "Headphone button pressed but do nothing!")
                isKeyEventValid = false
            }
        }

        if(intent != null) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
        }

        return isKeyEventValid
    }

    /**
     * Below API 23 it uses isWiredHeadsetOn. Otherwise it scans the output devices and reports
     * true only for wired headphones or a wired headset, so Bluetooth audio counts as unplugged.
     */
    fun isHeadsetOn(): Boolean {
        val audioManager = MainApp.getInstance().getSystemService(Context.AUDIO_SERVICE) as AudioManager
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return audioManager.isWiredHeadsetOn
        }
        for (device in audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            if (device.type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES || device.type == AudioDeviceInfo.TYPE_WIRED_HEADSET) {
                return true
            }
        }
        return false
    }

    /**
     * The flag is set even when receivedContext is null and nothing starts, so later calls will
     * not retry until unbindPttService clears it.
     */
    fun bindPttService(receivedContext: Context? = MainApp.getInstance()) {
        if (!isPttServiceBound) {
            OLog.d(TAG, "Binding Headset PTT Service")
            // From API 26 a service started while the app is in the background must use
            // startForegroundService and then promote itself to the foreground.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                receivedContext?.startForegroundService(Intent(receivedContext,
                    PttService::class.java))
            } else {
                receivedContext?.startService(Intent(receivedContext, PttService::class.java))
            }
            isPttServiceBound = true
        }
    }

    /**
     * Does nothing unless bindPttService has set the flag, so an unmatched stop is ignored.
     */
    fun unbindPttService(receivedContext: Context? = MainApp.getInstance()) {
        if (isPttServiceBound) {
            OLog.d(TAG, "Unbinding Headset PTT Service")
            receivedContext?.stopService(Intent(receivedContext, PttService::class.java))
            isPttServiceBound = false
        }
    }
}
