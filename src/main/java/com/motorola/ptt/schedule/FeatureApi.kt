/*
 * Suspending Retrofit call for the portal info of one ufmi; each filter entry adds its own
 * resources query parameter.
 */
package com.motorola.ptt.schedule

import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

interface FeatureApi {
    @GET("portal-info/{ufmi}")
    suspend fun getFeatures(@Path("ufmi") ufmi: String, @Query("resources") filter: List<String>): Features
}
