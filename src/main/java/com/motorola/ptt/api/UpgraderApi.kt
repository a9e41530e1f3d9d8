/*
 * @Streaming keeps Retrofit from buffering the whole APK in memory; the caller reads and closes
 * the body.
 */
package com.motorola.ptt.api

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Streaming
import retrofit2.http.Url

/**
 * Downloads a new version's APK from the full URL of an upgrade campaign.
 */
interface UpgraderApi {

    @Streaming
    @GET
    fun downloadFileWithDynamicUrlAsync(@Url fileUrl: String): Call<ResponseBody>
}
