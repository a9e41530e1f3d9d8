/*
 * Returns the answer as a raw String for the caller to parse; Retrofit leaves a null planName out
 * of the query.
 */
package com.motorola.ptt.api

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * The answer is XML: <info> elements each holding Base64 <title> and <description> and an <icon>
 * name.
 */
interface HowToSubscribeApi {

    @GET("how-to-subscribe")
    fun getHowToSubscribeItems(@Query("language") language: String, @Query("plan") planName: String?): Call<String>
}
