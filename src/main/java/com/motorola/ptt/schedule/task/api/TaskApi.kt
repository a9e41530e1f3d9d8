/*
 * Declares the Retrofit calls for tasks: fetching one employee's tasks over a date range, creating
 * a task, and posting a task event or a batch of activity events under a task's remote id. Each
 * method returns a Call, so nothing is sent until the caller executes or enqueues it.
 */
package com.motorola.ptt.schedule.task.api

import com.motorola.ptt.schedule.task.remote.TaskActivityEventRequest
import com.motorola.ptt.schedule.task.remote.TaskEventRequest
import com.motorola.ptt.schedule.task.remote.TaskRequest
import com.motorola.ptt.schedule.task.remote.TaskResponse
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface TaskApi {
    /**
     * Tasks of the employee with this ufmi between two yyyy-MM-dd dates.
     */
    @GET("task/employee/{ufmi}")
    fun getTask(
        @Path("ufmi") ufmi: String,
        @Query("startDate") startDate: String,
        @Query("endDate") endDate: String
    ): Call<List<TaskResponse>>

    /**
     * The three write calls return the raw ResponseBody, and nothing here parses the reply.
     */
    @POST("task")
    fun createTask(@Body task: TaskRequest): Call<ResponseBody>

    @POST("task/{taskId}/event")
    fun updateTask(@Path("taskId") remoteTaskId: Long, @Body taskEvent: TaskEventRequest): Call<ResponseBody>

    @POST("task/{taskId}/activity-event")
    fun updateActivity(
        @Path("taskId") remoteTaskId: Long,
        @Body activityEvents: List<TaskActivityEventRequest>
    ): Call<ResponseBody>
}
