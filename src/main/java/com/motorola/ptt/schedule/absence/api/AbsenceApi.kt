/*
 * A Retrofit call that lists the signed-in employee's absences between a start date and an end
 * date, both of which are always sent.
 */
package com.motorola.ptt.schedule.absence.api

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

interface AbsenceApi {
    /**
     * The signed-in employee's absences between two yyyy-MM-dd dates; the token tells who it is.
     */
    @GET("absence")
    fun getAbsences(@Query("startDate") startDate: String, @Query("endDate") endDate: String): Call<List<AbsenceResponse>>
}
