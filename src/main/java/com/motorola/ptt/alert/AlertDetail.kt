/*
 * Plays a repeating alert tone for a call alert from address, and tears it down again.
 * Construction starts everything at once. The init block schedules two exact wake-up alarms that
 * broadcast the dismiss action to CallAlertReceiver, posts a tone runnable that reposts itself,
 * takes transient audio focus, overrides the input address with this alert's origin, and registers
 * a call-state listener. removeAlertSound reverses these steps. stopAlertRingtone only silences
 * the tone, and it also runs when a cellular call goes off hook or rings. The init block must stay
 * below the property declarations, because Kotlin runs initializers in textual order and init uses
 * the alarm manager, the intents, the handler and the listeners.
 */
package com.motorola.ptt.alert

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Handler
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager

import androidx.preference.PreferenceManager

import com.motorola.ptt.CallAlertReceiver
import com.motorola.ptt.MainApp
import com.motorola.ptt.PttTonePlayer
import com.motorola.ptt.frameworks.dispatch.internal.iden.CallAlertConnection
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.input.InputManager
import com.motorola.ptt.input.OverriddenAddress
import com.motorola.ptt.input.OverriddenOrigin
import com.motorola.ptt.notification.alert.AlertNotificationManager
import com.motorola.ptt.util.DeviceProfile
import com.motorola.ptt.util.PttUtils

class AlertDetail(val address: String, val context: Context = MainApp.getInstance()) {
    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val telephonyManager =
        context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
    private val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
    /**
     * Ringtone duration in ms, read from preferences and 60000 by default; a value of zero or less
     * means init sets no ringtone timeout alarm.
     */
    private var alertRingtoneTimeout = sharedPreferences.getInt(
        "alertdurationId",
        DEFAULT_CALL_ALERT_RINGTONE_TIMEOUT
    )
    /**
     * The stored tone index is shifted by 12 before it is passed to PttTonePlayer.startTone, so
     * the default of 0 plays tone 12.
     */
    private var ringtoneId =
        sharedPreferences.getInt("alerttoneId", DEFAULT_CALL_ALERT_RINGTONE_ID) + 12
    private var alertRingtoneRunnable: Runnable? = null
    private val phoneStateListener: PhoneStateListener = object : PhoneStateListener() {
        override fun onCallStateChanged(state: Int, incomingNumber: String) {
            when (state) {
                TelephonyManager.CALL_STATE_IDLE -> {
                    OLog.d(TAG, "Call is in idle state")
                }
                // A cellular call that rings or is answered silences the alert and clears its
                // pending notification, but the 15-minute clear alarm, this listener and the
                // overridden input address remain until removeAlertSound.
                TelephonyManager.CALL_STATE_OFFHOOK, TelephonyManager.CALL_STATE_RINGING -> {
                    stopAlertRingtone()
                    AlertNotificationManager.clearPendingAlertNotification()
                }
                else -> {
                    // Call state was not identified.
                    OLog.e(TAG, "Call state unidentified")
                }
            }
        }

    }
    private val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    /**
     * Fires after ALERT_CLEAR_TIMEOUT. Request code 0 keeps it apart from ringToneTimerOutIntent,
     * which has the same action and target, so cancelling one leaves the other scheduled.
     */
    private val clearAllTimerOutPendingIntent: PendingIntent = PendingIntent.getBroadcast(
        context, 0,
        Intent("com.motorola.ptt.DISMISS_INCALL_ALERT").setClass(context, CallAlertReceiver::class.java), PendingIntent.FLAG_UPDATE_CURRENT
    )
    /**
     * Handler() binds to the Looper of the thread that constructs the alert, so the tone runnable
     * runs on that thread.
     */
    private val alertRingtoneHandler = Handler()
    /**
     * Only logs focus changes; losing focus does not stop the tone.
     */
    private val audioFocusListener: AudioManager.OnAudioFocusChangeListener =
        object : AudioManager.OnAudioFocusChangeListener {
            override fun onAudioFocusChange(focusChange: Int) {
                when (focusChange) {
                    AudioManager.AUDIOFOCUS_LOSS -> OLog.i(
                        TAG,
                        "PttMTCallAlert: Received AUDIOFOCUS_LOSS"
                    )
                    AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> OLog.i(
                        TAG,
                        "PttMTCallAlert: Received AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK"
                    )
                    AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> OLog.i(
                        TAG,
                        "PttMTCallAlert: Received AUDIOFOCUS_LOSS_TRANSIENT"
                    )
                    AudioManager.AUDIOFOCUS_GAIN -> OLog.i(
                        TAG,
                        "PttMTCallAlert: received AUDIOFOCUS_GAIN"
                    )
                    else -> OLog.e(TAG, "PttMTCallAlert: Unknown audio focus change code")
                }
            }
        }
    /**
     * Request code 1; fires when the ringtone duration ends and is cancelled whenever the tone is
     * stopped.
     */
    private val ringToneTimerOutIntent: PendingIntent = PendingIntent.getBroadcast(
        context, 1,
        Intent("com.motorola.ptt.DISMISS_INCALL_ALERT").setClass(context, CallAlertReceiver::class.java), PendingIntent.FLAG_UPDATE_CURRENT
    )

    /**
     * Removing the callbacks ends the repeat loop, because the runnable reposts itself only when
     * it runs.
     */
    private fun stopAlertRingtone() {
        alertRingtoneRunnable?.let { alertRingtoneHandler.removeCallbacks(it) }
        alarmManager.cancel(ringToneTimerOutIntent)
        // The tone player is left running while a dispatch call is active; otherwise the alert
        // tone is stopped.
        if (!PttUtils.isDispatchCallActive()) {
            PttTonePlayer.stopTone()
        }
        audioManager.abandonAudioFocus(audioFocusListener)
    }

    /**
     * Full teardown: cancels both alarms, silences the tone, drops the ALERT-origin address
     * override and unregisters the call-state listener.
     */
    fun removeAlertSound() {
        alarmManager.cancel(clearAllTimerOutPendingIntent)
        alarmManager.cancel(ringToneTimerOutIntent)
        stopAlertRingtone()
        InputManager.getInstance().clearOverriddenAddressFrom(OverriddenOrigin.ALERT)
        val telephonyManager =
            MainApp.getInstance().getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE)
    }

    companion object {
        private const val TAG = "AlertDetail"
        private const val DEFAULT_CALL_ALERT_RINGTONE_ID = 0
        private const val DEFAULT_CALL_ALERT_RINGTONE_TIMEOUT = 60000 // in ms
        // Set a hard timeout for the alert. When triggered, it will dismiss all alerts.
        private const val ALERT_CLEAR_TIMEOUT = 900000 // in ms; 15 minutes
        private const val ALERT_TIME_REPEAT = 15000 // in ms
    }

    init {

        // Cancel alert sound after ALERT_CLEAR_TIMEOUT timeout
        alarmManager.setExact(
            AlarmManager.RTC_WAKEUP,
            System.currentTimeMillis() + ALERT_CLEAR_TIMEOUT,
            clearAllTimerOutPendingIntent
        )
        OLog.d(
            TAG,
            "Alert ringtone timeout is $alertRingtoneTimeout ms"
        )
        // Example: with the default of 60000 ms the alarm fires at now plus 60500 ms; with 0 only
        // the 15-minute clear alarm is set.
        if (alertRingtoneTimeout > 0) {
            alarmManager.setExact(
                AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + alertRingtoneTimeout + 500,
                ringToneTimerOutIntent
            )
        }

        // Schedule ringtone play every ALERT_TIME_REPEAT ms
        alertRingtoneRunnable = object : Runnable {
            override fun run() {
                // Make sure we are not yet on a call
                val connection = MainApp.getInstance().ipDispatch.foregroundDispatchCall.connection
                // Plays when there is no foreground connection, when it is no longer alive, or
                // when it is the call alert connection itself; any other live call suppresses the
                // tone for this round only.
                if (connection == null || !connection.isAlive || connection is CallAlertConnection) {
                    PttTonePlayer.startTone(ringtoneId)
                }
                // Reposts itself every 15000 ms whether or not it played, so the loop runs until
                // stopAlertRingtone removes it.
                alertRingtoneRunnable?.let { alertRingtoneHandler.postDelayed(it, ALERT_TIME_REPEAT.toLong()) }
            }
        }
        // The first tone plays on the next handler turn rather than after 15 s.
        alertRingtoneRunnable?.let { alertRingtoneHandler.post(it) }
        // The manufacturer is compared case-insensitively; a match requests focus on the
        // notification stream, anything else on the ring stream.
        val streamType = if(DeviceProfile.getManufacturer().equals("motorola", true))
            AudioManager.STREAM_NOTIFICATION else AudioManager.STREAM_RING

        audioManager.requestAudioFocus(
            audioFocusListener,
            streamType,
            AudioManager.AUDIOFOCUS_GAIN_TRANSIENT
        )
        InputManager.getInstance().setOverriddenAddress(OverriddenAddress(address, OverriddenOrigin.ALERT))

        // Set up telephony listener
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE)
    }
}
