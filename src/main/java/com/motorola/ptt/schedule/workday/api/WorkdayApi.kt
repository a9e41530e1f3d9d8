/*
 * Retrofit endpoints for workdays. One reads workday data through portal-info; the other two post
 * an event to a workday, one returning a Call and one suspending.
 */
package com.motorola.ptt.schedule.workday.api

import com.motorola.ptt.portal.PortalInfoResponse
import com.motorola.ptt.schedule.workday.model.RequestWorkdayEvent
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface WorkdayApi {
    /**
     * The same portal info as FeatureApi, asked for its workday resource between two yyyy-MM-dd
     * dates.
     */
    @GET("portal-info/{ufmi}")
    fun getWorkday(
        @Path("ufmi") ufmi: String,
        @Query("resources") resource: String,
        @Query("startDate") startDate: String,
        @Query("endDate") endDate: String
    ): Call<PortalInfoResponse>

    @POST("workday/{workdayId}/event")
    fun updateWorkday(@Path("workdayId") workdayRemoteId: Long?, @Body body: RequestWorkdayEvent): Call<ResponseBody>

    /**
     * Sends the same request as updateWorkday but suspends until the response arrives, so a
     * coroutine gets the Response directly.
     */
    @POST("workday/{workdayId}/event")
    suspend fun updateWorkdaySynchronously(
        @Path("workdayId") workdayRemoteId: Long?,
        @Body body: RequestWorkdayEvent
    ): Response<ResponseBody>
}
