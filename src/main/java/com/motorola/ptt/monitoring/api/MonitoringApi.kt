/*
 * A Retrofit call for the monitored employees' tasks. The caller must pass the epoch-millisecond
 * moment as text.
 */
package com.motorola.ptt.monitoring.api

import com.motorola.ptt.monitoring.remote.TaskEmployeeResponse
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

interface MonitoringApi {
    /**
     * The monitored employees with their task at the given moment, epoch milliseconds.
     */
    @GET("task/monitoring")
    fun getTaskEmployees(@Query("timestamp") timestamp: String): Call<List<TaskEmployeeResponse>?>
}
