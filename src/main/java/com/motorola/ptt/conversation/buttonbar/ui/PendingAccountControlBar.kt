/*
 * Builds a text control bar that shows the pending-account message, passing its string resource
 * through the fragment arguments under the "text" key.
 */
package com.motorola.ptt.conversation.buttonbar.ui

import android.os.Bundle
import com.motorola.ptt.R

class PendingAccountControlBar : TextControlBar<ControlBarListener>() {

    companion object {
        @JvmStatic
        fun newInstance() = PendingAccountControlBar().apply {
            arguments = Bundle().apply {
                putInt("text", R.string.pending_account_message)
            }
        }
    }
}
