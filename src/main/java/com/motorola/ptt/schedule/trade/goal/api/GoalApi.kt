/*
 * Retrofit endpoint returning an employee's goals for a year, optionally filtered by month; a null
 * month omits that query parameter.
 */
package com.motorola.ptt.schedule.trade.goal.api

import com.motorola.ptt.schedule.trade.goal.response.GoalResponse
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

interface GoalApi {

    @GET("mobile-trade/goal")
    fun getGoals(@Query("employeeId") employeeId: Long, @Query("year") year: Int, @Query("month") month: String? = null): Call<List<GoalResponse>>

}
