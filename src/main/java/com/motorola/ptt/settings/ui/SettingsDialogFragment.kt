/*
 * Builds one of several warning dialogs picked by an integer id in the fragment arguments, and
 * returns it already shown. Buttons on the Wi-Fi and roaming dialogs either write flags to the
 * default shared preferences or send explicit broadcasts to MainReceiver. The touch-button and
 * camera warnings only offer OK.
 */
package com.motorola.ptt.settings.ui

import android.app.Dialog
import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.preference.PreferenceManager

import com.motorola.ptt.MainReceiver
import com.motorola.ptt.R
import com.motorola.ptt.dialogs.BaseDialog

class SettingsDialogFragment : AppCompatDialogFragment() {
    companion object {
        const val EXTRA_DIALOG_ID = "extra_dialog_id"
        const val WARN_MOBILE_NETWORK = 1
        const val WARN_WIFI_SLEEP_POLICY = 2
        const val WARN_SCREEN_BUTTON = 3
        const val WARN_CAMERA_BUTTON = 5
        const val WARN_ROAMING_PTT_ACTIVATED = 6
        const val WARN_ROAMING_PTT_DEACTIVATED = 7

        /**
         * Puts the id into the arguments bundle, which onCreateDialog reads back, so the fragment
         * needs to be created through this method.
         */
        fun newInstance(dialogId: Int): SettingsDialogFragment {
            val bundle = Bundle().apply {
                putInt(EXTRA_DIALOG_ID, dialogId)
            }
            return SettingsDialogFragment().apply {
                arguments = bundle
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireActivity()
        val prefs = PreferenceManager.getDefaultSharedPreferences(requireActivity())
        // A single editor is captured by the button listeners, and each listener calls apply right
        // after its put, so nothing is written until a button is clicked.
        val editor = prefs.edit()
        // requireArguments throws if the fragment has no arguments, and a bundle without the key
        // gives 0, which matches no constant and reaches the else branch.
        val dialogId = requireArguments().getInt(EXTRA_DIALOG_ID)

        val builder = when (dialogId) {
            WARN_MOBILE_NETWORK -> {
                BaseDialog(requireActivity()).apply {
                    setTitle(R.string.wifi_change_dialog_title)
                    setDescription(R.string.wifi_change_dialog_message)
                    setCancelable(false)
                    // Confirming writes nothing and keeps the current setting; only Cancel stores
                    // preferences_wifi_only as true.
                    setPositiveButton(R.string.talkback_send_btn) { _, _ -> }
                    setNegativeColor(R.color.moto_btn_textcolor_disabled)
                    setNegativeButton(R.string.cancel_label) { _, _ ->
                        editor.putBoolean("preferences_wifi_only", true).apply()
                    }
                }
            }
            WARN_WIFI_SLEEP_POLICY -> {
                AlertDialog.Builder(context).apply {
                    setTitle(R.string.wifi_sleep_policy_dialog_title)
                    setMessage(R.string.wifi_sleep_policy_dialog_message)
                    setCancelable(false)
                    // DialogFragment applies its own cancelable flag to the dialog it hosts, so
                    // the fragment flag is cleared too and the dialog can't be dismissed without
                    // choosing Yes or No.
                    this@SettingsDialogFragment.isCancelable = false
                    // Yes stores preferences_wifi_only as true and No stores it as false, so
                    // either answer overwrites the stored flag.
                    setPositiveButton(R.string.yes_label) { _, _ ->
                        editor.putBoolean("preferences_wifi_only", true)
                            .apply()
                    }
                    setNegativeButton(R.string.no_label) { _, _ ->
                        editor.putBoolean("preferences_wifi_only", false)
                            .apply()
                    }
                }
            }
            WARN_SCREEN_BUTTON -> {
                AlertDialog.Builder(context).apply {
                    setTitle(R.string.ptt_touch_button_warning_title)
                    setMessage(R.string.ptt_touch_button_warning_desc)
                    // A null listener means OK just closes the dialog, and no preference changes.
                    setPositiveButton(R.string.ok_label, null)
                }
            }
            WARN_CAMERA_BUTTON -> {
                AlertDialog.Builder(context).apply {
                    setTitle(R.string.ptt_camera_button_warning_title)
                    setMessage(R.string.ptt_camera_button_warning_desc)
                    setPositiveButton(R.string.ok_label, null)
                }
            }
            WARN_ROAMING_PTT_ACTIVATED -> {
                BaseDialog(requireActivity()).apply {
                    setTitle(R.string.data_roaming_attention_title)
                    setDescription(R.string.data_roaming_on_summary)
                    // Yes sends the roaming-on broadcast and leaves preferences_data_roaming_flag
                    // alone, while No clears that flag; cancelling with back or an outside touch
                    // does neither.
                    setPositiveButton(R.string.yes_label) { dialog, _ ->
                        val intentDataOn = Intent()
                        intentDataOn.action = "com.motorola.ptt.data_roaming_on_action"
                        // Inside apply, this is the BaseDialog, so its context is used, and
                        // setClass makes the intent explicit so only MainReceiver gets it.
                        intentDataOn.setClass(this.context, MainReceiver::class.java)
                        this.context.sendBroadcast(intentDataOn)
                        dialog.dismiss()
                    }
                    setNegativeButton(R.string.no_label) { dialog, _ ->
                        editor.putBoolean("preferences_data_roaming_flag", false)
                        editor.apply()
                        dialog.dismiss()
                    }
                    setCancelable(true)
                }
            }
            WARN_ROAMING_PTT_DEACTIVATED -> {
                BaseDialog(requireActivity()).apply {
                    setTitle(R.string.data_roaming_attention_title)
                    setDescription(R.string.data_roaming_off_summary)
                    // Only this button sends the roaming-off broadcast; cancelling the dialog
                    // sends nothing.
                    setPositiveButton(R.string.ok_label) { dialog, _ ->
                        val intentDataOff = Intent()
                        intentDataOff.action = "com.motorola.ptt.data_roaming_off_action"
                        intentDataOff.setClass(this.context, MainReceiver::class.java)
                        this.context.sendBroadcast(intentDataOff)
                        dialog.dismiss()
                    }
                    setCancelable(true)
                }
            }
            else -> AlertDialog.Builder(context)
        }

        return builder.show()
    }
}
