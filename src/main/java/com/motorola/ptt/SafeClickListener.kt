/*
 * Wraps a click callback so clicks that arrive within defaultInterval milliseconds of the last
 * accepted click are ignored.
 */
package com.motorola.ptt

import android.os.SystemClock
import android.view.View

class SafeClickListener(private var defaultInterval: Int = 1000, private val onSafeClick: (View) -> Unit) : View.OnClickListener {
    private var lastTimeClicked: Long = 0
    override fun onClick(v: View) {
        if (SystemClock.elapsedRealtime() - lastTimeClicked < defaultInterval) {
            return
        }
        // The time is recorded only on accepted clicks.
        lastTimeClicked = SystemClock.elapsedRealtime()
        onSafeClick(v)
    }
}
