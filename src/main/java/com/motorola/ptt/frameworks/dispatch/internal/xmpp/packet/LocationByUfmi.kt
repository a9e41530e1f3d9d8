/*
 * Holds one unit's position and the live-location ids recorded for it, and turns those ids into a
 * parenthesised, comma-separated list.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet

import android.util.Base64
import com.motorola.ptt.model.livelocation.LiveLocation

class LocationByUfmi(
    var ufmi: String,
    var latitude: Double,
    var longitude: Double,
    var locationBase64: String,
    private var liveLocationIdList: ArrayList<Long>? = ArrayList(),
    var latestLocationDate: Long? = null,
    var isSharing: Boolean
) {
    /**
     * Encodes the text "latitude,longitude" as single-line Base64; a null liveLocationId leaves
     * the id list null.
     */
    constructor(liveLocation: LiveLocation, ufmi: String, isSharing: Boolean) : this(
        ufmi,
        liveLocation.latitude,
        liveLocation.longitude,
        Base64.encodeToString("${liveLocation.latitude},${liveLocation.longitude}".toByteArray(), Base64.NO_WRAP),
        liveLocation.liveLocationId?.let { arrayListOf(it) },
        liveLocation.lastUpdated,
        isSharing
    )

    fun addLiveLocationId(liveLocationId: Long) {
        if (liveLocationIdList.isNullOrEmpty()) {
            liveLocationIdList = ArrayList()
        }
        liveLocationIdList?.add(liveLocationId)
    }

    fun getIdsForQuery(): String {
        val idsList = StringBuilder()
        liveLocationIdList?.forEach {
            idsList.append("$it,")
        }
        // dropLast(1) removes the trailing comma, so ids 3 and 7 give "3,7," and then "(3,7)"; a
        // null or empty list gives "()".
        return "(${idsList.dropLast(1)})"
    }
}
