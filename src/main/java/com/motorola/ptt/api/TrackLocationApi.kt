/*
 * Retrofit calls for reporting the device location, reading portal resources for a user and
 * answering a tracking-permission request. The body of sendLocation is a free-form map left to the
 * converter to serialize.
 */
package com.motorola.ptt.api

import com.motorola.ptt.tracklocation.remote.TrackLocationRequest
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Company location tracking. sendLocation and requestResource go to the track-location (portal)
 * server, sendPermissionResponse to the public-profile server.
 */
interface TrackLocationApi {

    /**
     * Call<Void>: only success or failure matters, and there is no body to read.
     */
    @POST("track-location")
    fun sendLocation(@Body body: HashMap<String, Any>): Call<Void>

    /**
     * resources is a bracketed list of names, e.g. "[company]"; the answer maps each name to its
     * value.
     */
    @GET("portal-info/{ufmi}")
    fun requestResource(@Path("ufmi") ufmi: String, @Query("resources") resources: String): Call<HashMap<String, Any>>

    @PUT("profile/{ufmi}/track-location-permission")
    fun sendPermissionResponse(@Body request: TrackLocationRequest, @Path("ufmi") ufmi: String): Call<Any>
}
