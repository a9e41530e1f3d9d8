/*
 * Retrofit calls for creating, updating, reading and deleting public profiles and for fetching
 * their images; each returns a Call that the caller must enqueue or execute.
 */
package com.motorola.ptt.api

import com.motorola.ptt.model.profile.remote.ProfileImageResponse
import com.motorola.ptt.model.profile.remote.ProfileRequest
import com.motorola.ptt.model.profile.remote.ProfileResponse
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Public profiles on the public-profile server. ufmis is a JSON array of quoted ids, e.g.
 * "[\"1*2*3\",\"4*5*6\"]".
 */
interface PublicProfileApi {

    @POST("profile")
    fun sendProfile(@Body profile: ProfileRequest): Call<ProfileResponse>

    @PUT("profile/{ufmi}")
    fun updateProfile(@Body profile: ProfileRequest, @Path("ufmi") ufmi: String): Call<ProfileResponse>

    /**
     * Many ids go in one request, joined in the JSON-array string shown above rather than as
     * repeated query parameters.
     */
    @GET("profile")
    fun getProfile(@Query("ufmis") ufmis: String): Call<List<ProfileResponse>>

    @GET("profile/image")
    fun getImages(@Query("ufmis") ufmis: String, @Query("thumbnail") thumbnail: Boolean): Call<List<ProfileImageResponse>>

    @DELETE("profile/{ufmi}")
    fun delete(@Path("ufmi") ufmi: String): Call<Any>
}
