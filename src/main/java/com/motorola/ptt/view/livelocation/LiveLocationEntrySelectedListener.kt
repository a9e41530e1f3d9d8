/*
 * Callback for a click on one live-location entry.
 */
package com.motorola.ptt.view.livelocation

import com.motorola.ptt.entry.LiveLocationEntry

interface LiveLocationEntrySelectedListener {

    fun onLiveLocationEntryClick(liveLocationEntry: LiveLocationEntry)
}
