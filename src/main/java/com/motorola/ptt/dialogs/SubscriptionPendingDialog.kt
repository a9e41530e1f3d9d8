/*
 * Shows a one-button alert with the pending-account message. The button has no listener, so it
 * only closes the dialog.
 */
package com.motorola.ptt.dialogs

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.motorola.ptt.R

class SubscriptionPendingDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Throws when the fragment has no activity.
        val builder = AlertDialog.Builder(activity ?: throw NullPointerException())
        return builder
            .setMessage(R.string.pending_account_message)
            .setPositiveButton(R.string.got_it, null)
            .show()
    }
}
