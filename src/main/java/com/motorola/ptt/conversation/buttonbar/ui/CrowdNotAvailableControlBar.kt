/*
 * Builds a bar that shows only text: newInstance puts the crowd_inactive string resource id under
 * the "text" argument, and the bar reports to a plain ControlBarListener.
 */
package com.motorola.ptt.conversation.buttonbar.ui

import android.os.Bundle
import com.motorola.ptt.R

class CrowdNotAvailableControlBar : TextControlBar<ControlBarListener>() {

    companion object {
        @JvmStatic
        fun newInstance() = CrowdNotAvailableControlBar().apply {
            arguments = Bundle().apply {
                putInt("text", R.string.crowd_inactive)
            }
        }
    }
}
