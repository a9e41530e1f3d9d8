/*
 * Shows one of a fixed set of dialogs, picked by an integer ordinal in the "extra_dialog_type"
 * extra, and finishes the activity once that dialog is dismissed. onCreate decodes the ordinal and
 * builds a BaseDialog. showDialog fills in the title, text and buttons for the chosen type and
 * attaches a dismiss listener. The shouldFinishOnDismiss flag is shared between the turn-on button
 * and that listener, so the activity can stay open while mandatory permissions are still missing;
 * onRequestPermissionsResult then finishes it. Enter and exit transitions are both turned off.
 */
package com.motorola.ptt

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import com.motorola.ptt.accounts.NdmAccount
import com.motorola.ptt.dialogs.BaseDialog
import com.motorola.ptt.permission.PermissionManager
import com.motorola.ptt.settings.ui.SettingsActivity

/**
 * Activity that displays the dialog selected by the dialog type extra
 * and finishes when the dialog is dismissed.
 */
class DialogActivity : BaseActivity() {

    enum class DialogType {
        UNDEFINED,
        APP_NOT_ENABLED,
        IN_AIRPLANE_MODE,
        NO_CONNECTION,
        DATA_ROAMING_DISABLED,
        FILE_NAME_NOT_EXIST,
        AUDIO_DUMP_INSUFFICIENT_MEMORY;

        companion object {
            /**
             * Maps each ordinal to its constant, so toDialogType(3) gives DATA_ROAMING_DISABLED,
             * while an unknown value such as 99 or -1 falls back to UNDEFINED.
             */
            private val fromOrdinal = values().associateBy { it.ordinal }
            fun toDialogType(ordinal: Int) = fromOrdinal[ordinal] ?: UNDEFINED
        }
    }

    private var dialogType: DialogType = DialogType.UNDEFINED
    private var baseDialog: BaseDialog? = null
    /**
     * While false, dismissing the dialog leaves the activity open; only the turn-on button clears
     * it, when mandatory permissions are missing.
     */
    var shouldFinishOnDismiss = true

    /** {@inheritDoc} */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Zero animation resources show the activity without an entry transition; the finish
        // override does the same on exit.
        overridePendingTransition(0, 0)

        dialogType = DialogType.toDialogType(
            intent.getIntExtra("extra_dialog_type", DialogType.UNDEFINED.ordinal))

        // Reset on every creation so a recreated activity finishes on dismiss again.
        shouldFinishOnDismiss = true
        baseDialog = BaseDialog(this)
        baseDialog?.let { showDialog(it, this) }
    }

    private fun showDialog(shownDialog: BaseDialog, activity: DialogActivity) {
        baseDialog?.apply {
            when (dialogType) {
                DialogType.APP_NOT_ENABLED -> {
                    setTitle(getString(R.string.app_not_enabled_dialog_title, getString(R.string.app_name)))
                    setDescription(getString(R.string.app_not_enabled_dialog_message, getString(R.string.app_name)))
                    setPositiveButton(R.string.turn_on_label) {
                        // If the mandatory permissions are held, NDM is enabled at once. Otherwise
                        // the flag keeps the activity alive after dismiss, and
                        // onRequestPermissionsResult, matched by REQUEST_MANDATORY_PERMISSIONS,
                        // finishes it later.
                        PermissionManager.hasMandatoryPermissions(activity, REQUEST_MANDATORY_PERMISSIONS).apply {
                            if (this) {
                                NdmAccount.setNdmEnabled(true)
                            } else {
                                shouldFinishOnDismiss = false
                            }
                        }
                        dialog.dismiss()
                    }
                    setNegativeButton(R.string.cancel_label) {
                        dialog.dismiss()
                    }
                }
                DialogType.IN_AIRPLANE_MODE -> {
                    setTitle(R.string.airplane_enabled_dialog_title)

                    // When no system activity resolves the airplane-mode settings intent, the text
                    // switches to manual instructions and the button opens the in-app
                    // SettingsActivity instead.
                    var settingsIntent = Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS)
                    if (settingsIntent.resolveActivity(packageManager) != null) {
                        setDescription(R.string.airplane_enabled_dialog_message)
                    } else {
                        setDescription(R.string.airplane_enabled_manual_dialog_message)
                        settingsIntent = Intent(activity, SettingsActivity::class.java)
                    }

                    // Copied into a val so the button lambda captures the intent chosen above.
                    val action = settingsIntent
                    setPositiveButton(R.string.activity_label_settings) {
                        startActivity(action)
                        dialog.dismiss()
                    }

                    setNegativeButton(R.string.cancel_label) {
                        dialog.dismiss()
                    }
                }
                DialogType.NO_CONNECTION -> {
                    setTitle(R.string.internet_not_available_dialog_title)
                    setDescription(R.string.internet_not_available_dialog_message)
                    var intent = Intent(Settings.ACTION_WIRELESS_SETTINGS)
                    // Same fallback as airplane mode: the in-app settings screen is used when no
                    // system activity handles wireless settings.
                    if (intent.resolveActivity(packageManager) == null) {
                        intent = Intent(activity, SettingsActivity::class.java)
                    }
                    val action = intent
                    setPositiveButton(R.string.activity_label_settings) {
                        startActivity(action)
                        dialog.dismiss()
                    }
                    setNegativeButton(R.string.cancel_label) {
                        dialog.dismiss()
                    }
                    setCancelable(false)
                }
                DialogType.DATA_ROAMING_DISABLED -> {
                    setTitle(R.string.data_roaming_disabled_dialog_title)
                    setDescription(R.string.data_roaming_disabled_dialog_message)
                    var intent = Intent(Settings.ACTION_DATA_ROAMING_SETTINGS)
                    if (intent.resolveActivity(packageManager) == null) {
                        intent = Intent(activity, SettingsActivity::class.java)
                    }
                    val action = intent
                    setPositiveButton(R.string.activity_label_settings) {
                        startActivity(action)
                        dialog.dismiss()
                    }
                    setNegativeButton(R.string.cancel_label) {
                        dialog.dismiss()
                    }
                    setCancelable(false)
                }

                DialogType.FILE_NAME_NOT_EXIST -> {
                    setTitle(R.string.file_name_not_exist_dialog_title)
                    setPositiveButton(android.R.string.ok) {
                        dialog.dismiss()
                    }
                }
                DialogType.AUDIO_DUMP_INSUFFICIENT_MEMORY -> {
                    setTitle(R.string.audio_dump_low_memory_title)
                    setDescription(R.string.audio_dump_low_memory_message)
                    setPositiveButton(android.R.string.ok) {
                        dialog.dismiss()
                    }
                }
                else -> {
                    // unknown dialog type: close the activity
                    finish()
                }
            }
            // Applies to every dialog type, so only the buttons can dismiss the dialog, not back
            // presses or outside touches.
            setCancelable(false)
        }
        // The isFinishing check avoids a second finish call when the dialog is dismissed during
        // teardown, as onDestroy does.
        shownDialog.setOnDismissListener(DialogInterface.OnDismissListener {
            if (shouldFinishOnDismiss && !isFinishing){
                finish()
            }
        })
        shownDialog.showDialog()
    }

    /**
     * @param requestCode The request code passed in [.requestPermissions].
     * @param permissions The requested permissions.
     * @param grantResults The grant results for the corresponding permissions which is either
     * [PackageManager#PERMISSION_GRANTED] or [PackageManager#PERMISSION_DENIED].
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // NDM is enabled only when verifyPermissions accepts every grant result, and the activity
        // finishes either way. Other request codes go straight to super.
        if (requestCode == REQUEST_MANDATORY_PERMISSIONS) {
            if (PermissionManager.verifyPermissions(*grantResults)) {
                NdmAccount.setNdmEnabled(true)
            }
            finish()
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dismissing here keeps the dialog window from outliving its destroyed activity.
        baseDialog?.dialog?.dismiss()
    }

    override fun finish() {
        super.finish()
        // Called after super.finish so the exit transition is also suppressed.
        overridePendingTransition(0, 0)
    }

    companion object {
        const val TAG = "DialogActivity"

        /**
         * Ties the permission request made from the turn-on button to the check in
         * onRequestPermissionsResult.
         */
        private const val REQUEST_MANDATORY_PERMISSIONS: Int = 1000

        /**
         * Only builds and returns an Intent for the NO_CONNECTION dialog; the caller must start
         * it. FLAG_ACTIVITY_NEW_TASK lets a context that is not an activity launch it.
         */
        @JvmStatic
        fun showNetworkUnavailableDialog(packageContext: Context) = Intent(
            packageContext,
            DialogActivity::class.java
        ).apply {
            putExtra("extra_dialog_type", DialogType.NO_CONNECTION.ordinal)
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
    }
}
