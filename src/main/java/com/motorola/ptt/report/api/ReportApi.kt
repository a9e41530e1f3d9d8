/*
 * A Retrofit call that runs one report on the server for given dates, question, aggregation and
 * axis.
 */
package com.motorola.ptt.report.api

import com.motorola.ptt.report.remote.ReportResponse
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

interface ReportApi {
    /**
     * Query names follow ReportTemplateRequest; dates are yyyy-MM-dd, aggregationType an
     * AggregationType name and axis an AxisType name.
     */
    @GET("mobile-trade/report")
    fun getReport(
        @Query("startDate") startDate: String?,
        @Query("endDate") endDate: String?,
        @Query("remoteQuestionId") remoteQuestionId: Long?,
        @Query("aggregationType") aggregationType: String,
        @Query("axis") axis: String
    ): Call<ReportResponse>
}
