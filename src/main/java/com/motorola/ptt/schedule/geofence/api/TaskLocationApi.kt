/*
 * Declares the Retrofit call that posts a batch of location events for one task, with the task's
 * remote id placed in the URL path.
 */
package com.motorola.ptt.schedule.geofence.api

import com.motorola.ptt.schedule.task.remote.TaskLocationEventRequest
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Path

interface TaskLocationApi {
    @POST("task/{taskId}/location-event")
    fun sendTaskLocationEvent(
        @Path("taskId") taskRemoteId: Long,
        @Body events: List<TaskLocationEventRequest>
    ): Call<ResponseBody>
}
