/*
 * Turns PTT failures into user feedback: short centered toasts, error tones through PttTonePlayer,
 * or a DialogActivity for device-state problems. getResIdByDisconnectCause is the shared lookup
 * for the call-alert and service paths. It maps a DisconnectCause to a message string resource and
 * a tone id, with -1 in both halves for unmapped causes. showErrorMessageFromApp does not use that
 * mapping; it checks app-enabled state, airplane mode and connectivity first, and only then shows
 * the error type's own string.
 */
package com.motorola.ptt

import android.content.Context
import android.content.Intent
import android.view.Gravity
import android.widget.Toast
import androidx.preference.PreferenceManager
import com.motorola.ptt.frameworks.dispatch.internal.DispatchConnection.DisconnectCause
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.util.NetworkUtils
import java.util.Locale
import kotlin.jvm.JvmOverloads
import kotlin.jvm.JvmStatic
import org.jetbrains.anko.runOnUiThread

object PttErrorMessage {

    private const val TAG = "PttErrorMessage"
    /**
     * Sentinel placed in both halves of the pair for an unmapped cause; callers compare against it
     * to skip both the toast and the tone.
     */
    private const val INVALID_ERROR_ID = -1

    // Maps a disconnect cause to a pair of (message string resource, tone id)
    private fun getResIdByDisconnectCause(disconnectCause: DisconnectCause): Pair<Int, Int> {
        // Several causes share one message but not always one tone; for example, INTERNET_TROUBLE
        // maps to error_internet_trouble with tone 4, while TARGET_NOT_OMICRON_ALLOWED maps to the
        // same string with tone 8.
        return when (disconnectCause) {
            DisconnectCause.NUMBER_NOT_IN_SERVICE ->
                Pair(R.string.error_number_not_in_service, 8)

            DisconnectCause.INTERNET_TROUBLE, DisconnectCause.OMEGA_NATIVE_TIMEOUT,
            DisconnectCause.OMICRON_CALL_TIMEOUT, DisconnectCause.OMICRON_BINDING_TIMEOUT ->
                Pair(R.string.error_internet_trouble, 4)

            DisconnectCause.OUT_OF_ORDER -> Pair(R.string.error_out_of_order, 4)

            DisconnectCause.SERVICE_RESTRICTED -> Pair(R.string.order_service_restricted, 8)

            DisconnectCause.NOT_AVAILABLE -> Pair(R.string.error_not_available, 8)

            DisconnectCause.SERVICE_CONFLICT -> Pair(R.string.error_service_conflict, 8)

            DisconnectCause.TARGET_UNAVAILABLE, DisconnectCause.CALL_TARGET_REJECTED,
            DisconnectCause.TARGET_UNAUTHORIZED ->
                Pair(R.string.error_target_unauthorized, 8)

            DisconnectCause.GENERAL_ERROR, DisconnectCause.CROWD_NOT_FOUND ->
                Pair(R.string.error_generic, 8)

            DisconnectCause.OUT_OF_SERVICE -> Pair(R.string.error_out_of_service, 8)

            DisconnectCause.TARGET_NOT_REACHABLE ->
                Pair(R.string.error_target_not_reachable, 8)

            DisconnectCause.UNDEFINED -> Pair(R.string.error_undefined, 8)

            DisconnectCause.BUSY_IN_DISPATCH ->
                Pair(R.string.error_busy_in_dispatch, 8)

            DisconnectCause.BUSY_IN_ANOTHER_CALL ->
                Pair(R.string.error_busy_in_another_call, 8)

            DisconnectCause.BUSY_IN_DATA -> Pair(R.string.error_busy_in_data, 8)

            DisconnectCause.EMERGENCY_KILL_SWITCH_ORIGINATOR_NOT_OMICRON_ALLOWED,
            DisconnectCause.TARGET_NOT_OMICRON_ALLOWED ->
                Pair(R.string.error_internet_trouble, 8)

            DisconnectCause.BAD_CROWD_VERSION -> Pair(R.string.wrong_version_message, 8)

            DisconnectCause.CALL_TARGETS_NOT_RESPONDING -> {
                Pair(R.string.no_crowdcall_members_available, 8)
            }

            DisconnectCause.CROWD_BUSY_IN_ANOTHER_CALL ->
                Pair(R.string.crowd_busy_in_another_call, 8)

            DisconnectCause.CALL_HAS_FLEET_RESTRICTION, DisconnectCause.CALL_NOT_ALLOWED ->
                Pair(R.string.call_not_allowed, 8)

            else -> {
                // Every cause not listed above lands here; callers log again when they see the
                // sentinel.
                OLog.e(TAG, "Invalid error ID received on PTT")
                Pair(INVALID_ERROR_ID, INVALID_ERROR_ID)
            }
        }
    }

    @JvmStatic
    fun showErrorMessageForCallAlert(context: Context, disconnectCause: DisconnectCause,
                                    detailCause: Int, isMototalkAlert: Boolean) {
        val (messageId, toneId) = getResIdByDisconnectCause(disconnectCause)

        // Branch order matters here. GENERAL_ERROR is tested before isMototalkAlert, so it always
        // carries the hex detail code. CALL_HAS_FLEET_RESTRICTION only gets its own message when
        // the alert is not a Mototalk alert.
        when {
            messageId == INVALID_ERROR_ID -> OLog.e(TAG, "Invalid error ID received on PTT")
            disconnectCause == DisconnectCause.GENERAL_ERROR -> {
                // detailCause is shown as uppercase hex; for example, 255 becomes "FF" and the
                // toast reads "<generic message> FF", while -1 prints as "FFFFFFFF".
                val digitHex = Integer.toHexString(detailCause).toUpperCase(Locale.ROOT)
                Toast.makeText(context, context.getString(messageId) + " " + digitHex, Toast.LENGTH_SHORT).apply {
                    show()
                    setGravity(Gravity.CENTER, 0, 0)
                }
            }
            isMototalkAlert -> {
                Toast.makeText(context, context.getString(messageId), Toast.LENGTH_SHORT).apply {
                    show()
                    setGravity(Gravity.CENTER, 0, 0)
                }
            }
            disconnectCause == DisconnectCause.CALL_HAS_FLEET_RESTRICTION -> {
                Toast.makeText(context, context.getString(R.string.call_alert_not_allowed),
                        Toast.LENGTH_SHORT).apply {
                    show()
                    setGravity(Gravity.CENTER, 0, 0)
                }
            }
            else -> {
                // The default call-alert text puts the call_alert_failed string first, then ", "
                // and the mapped message.
                Toast.makeText(context, context.getString(R.string.call_alert_failed) + ", " +
                        context.getString(messageId), Toast.LENGTH_SHORT).apply {
                        show()
                        setGravity(Gravity.CENTER, 0, 0)
                    }
            }
        }

        if (toneId != INVALID_ERROR_ID) {
            // Non-Mototalk alerts always play tone 1 whatever the mapping says; only Mototalk
            // alerts use the mapped tone id.
            PttTonePlayer.startTone(if (!isMototalkAlert) 1 else toneId)
        }
    }

    @JvmStatic
    fun showErrorMessageFromApp(context: Context, pttErrorType: PttErrorType) {
        // Verify if service is disabled and show dialog
        if (!PreferenceManager.getDefaultSharedPreferences(context).getBoolean("service_enabled", true)) {
            openDialogActivity(context, DialogActivity.DialogType.APP_NOT_ENABLED)
        } else if (NetworkUtils.isAirplaneModeOn(context)) {
            // Verify if Airplane Mode ON and show dialog
            openDialogActivity(context, DialogActivity.DialogType.IN_AIRPLANE_MODE)
        } else if (!NetworkUtils.isNetworkConnected(context)) {
            // Verify if network connection is not available and show dialog
            openDialogActivity(context, DialogActivity.DialogType.NO_CONNECTION)
        } else {
            // The toast is posted to the UI thread, so this can be called off the main thread; a
            // null stringResource shows nothing.
            context.runOnUiThread {
                val message = pttErrorType.stringResource
                if (message != null) {
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).apply {
                        show()
                        setGravity(Gravity.CENTER, 0, 0)
                    }
                }
            }
        }
    }

    /**
     * Because needPlayErrorTone follows the defaulted reason, JvmOverloads also gives Java callers
     * a (context, disconnectCause, needPlayErrorTone) overload.
     */
    @JvmStatic
    @JvmOverloads
    fun showErrorMessageFromService(context: Context, disconnectCause: DisconnectCause, reason: Int? = null,
                            needPlayErrorTone: Boolean) {
        val errorInfo = getResIdByDisconnectCause(disconnectCause)
        when {
            errorInfo.first == INVALID_ERROR_ID -> OLog.e(TAG, "Invalid error ID received on PTT")
            // Airplane mode takes priority over the mapped message and shows the airplane dialog
            // title string instead.
            NetworkUtils.isAirplaneModeOn(context) -> {
                    Toast.makeText(context, context.getString(R.string.airplane_enabled_dialog_title),
                            Toast.LENGTH_SHORT).apply {
                    show()
                    setGravity(Gravity.CENTER, 0, 0)
                }
            }
            reason != null -> {
                // reason is shown in uppercase hex just like the call-alert path; for example, 16
                // becomes "10".
                val networkErrorCodeStr = Integer.toHexString(reason).toUpperCase(Locale.ROOT)
                Toast.makeText(context, context.getString(errorInfo.first) + " " +
                    networkErrorCodeStr, Toast.LENGTH_SHORT).apply {
                    show()
                    setGravity(Gravity.CENTER, 0, 0)
                }
            }
            else -> {
                Toast.makeText(context, context.getString(errorInfo.first), Toast.LENGTH_SHORT).apply {
                    show()
                    setGravity(Gravity.CENTER, 0, 0)
                }
            }
        }

        // Unlike the call-alert path, this plays the mapped tone directly, and only when the
        // caller asks for it; a sentinel cause skips it because both halves are -1.
        if (errorInfo.second != INVALID_ERROR_ID && needPlayErrorTone) {
            PttTonePlayer.startTone(errorInfo.second)
        }
    }

    @JvmStatic
    fun openDialogActivity(context: Context, dialogType: DialogActivity.DialogType) {
        // The dialog type travels as its enum ordinal, so DialogActivity must read it back against
        // the same enum order. FLAG_ACTIVITY_NEW_TASK is set because the context may not be an
        // Activity.
        val intent = Intent(context, DialogActivity::class.java)
            .apply { putExtra("extra_dialog_type", dialogType.ordinal) }
            .apply { flags = Intent.FLAG_ACTIVITY_NEW_TASK }
        context.startActivity(intent)
    }
}
