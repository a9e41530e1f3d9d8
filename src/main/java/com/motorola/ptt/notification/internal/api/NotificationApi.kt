/*
 * Retrofit calls that list, mark read and delete the signed-in user's internal notifications. Each
 * returns a Call, which the caller must execute or enqueue.
 */
package com.motorola.ptt.notification.internal.api

import com.motorola.ptt.notification.internal.model.NotificationDismissRequest
import com.motorola.ptt.notification.internal.model.NotificationResponse
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.PUT
import retrofit2.http.Query

/**
 * Internal notifications of the signed-in user on the workday server. A null isVisualized asks
 * for every notification.
 */
internal interface NotificationApi {

    @GET("notification")
    fun getNotifications(
        @Query("isVisualized") isVisualized: Int?,
        @Query("page") page: Int,
        @Query("size") size: Int
    ): Call<NotificationResponse>

    @PUT("notification/visualized")
    fun markNotificationAsRead(@Body request: NotificationDismissRequest): Call<ResponseBody>

    /**
     * ids is a JSON array of remote ids, e.g. "[3,7]".
     */
    @DELETE("notification")
    fun deleteNotifications(@Query("ids") ids: String): Call<ResponseBody>
}
