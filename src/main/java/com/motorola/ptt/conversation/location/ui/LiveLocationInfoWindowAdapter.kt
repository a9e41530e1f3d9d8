/*
 * Fills the info window of a Google Maps marker for a live-location pin with the person's name and
 * the session's status. One view is inflated once and reused for every marker. getInfoContents
 * reads a Profile/LiveLocation pair from the marker tag and writes both text views. getInfoWindow
 * returns null, so the map keeps its default frame around these contents.
 */
package com.motorola.ptt.conversation.location.ui

import android.content.Context
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Marker
import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.model.livelocation.LiveLocation
import com.motorola.ptt.model.profile.Profile

class LiveLocationInfoWindowAdapter(private val context: Context, layoutInflater: LayoutInflater) : GoogleMap.InfoWindowAdapter {

    /**
     * Shared by all markers, so each call must overwrite every text view to avoid showing values
     * left over from another marker.
     */
    private val contents: View = layoutInflater.inflate(R.layout.live_location_info_contents, null)

    override fun getInfoContents(marker: Marker?): View {
        // marker tag is a Pair which contains Profile as first element and LiveLocation as second element
        val (profile, liveLocation) = marker?.tag as Pair<Profile, LiveLocation?>
        val name = contents.findViewById<TextView>(R.id.textView_profile_name)
        name.text =
                if (profile.ufmi == MainApp.getInstance().ipDispatch.getDispatchId()) {
                    context.resources.getString(R.string.profile_auto_reference)
                } else if (!profile.name.isNullOrBlank()) {
                    profile.name
                } else {
                    profile.ufmi
                }
        val updated = contents.findViewById<TextView>(R.id.textView_live_until)
        if (liveLocation != null) {
            updated.text =
                    if (liveLocation.sessionNumber != null) {
                        val timeString = DateUtils.formatDateTime(context,
                                liveLocation.lastUpdated,
                                DateUtils.FORMAT_SHOW_TIME)
                        context.resources.getString(R.string.live_location_last_updated_info_window) + ": " + timeString
                    } else {
                        context.resources.getString(R.string.live_location_ended)
                    }
        } else {
            // Cleared rather than left alone because the view is reused.
            updated.text = ""
        }
        return contents
    }

    override fun getInfoWindow(marker: Marker?): View? {
        return null
    }
}
