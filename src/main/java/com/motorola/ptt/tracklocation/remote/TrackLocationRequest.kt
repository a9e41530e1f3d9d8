/*
 * Request body carrying a single optional track-location permission string.
 */
package com.motorola.ptt.tracklocation.remote

data class TrackLocationRequest(
    var trackLocationPermission: String? = ""
)
