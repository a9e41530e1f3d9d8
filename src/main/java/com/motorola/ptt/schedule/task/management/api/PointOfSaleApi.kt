/*
 * Retrofit endpoint for paging through points of sale; every argument defaults to null, and
 * Retrofit leaves null query parameters out of the request URL.
 */
package com.motorola.ptt.schedule.task.management.api

import com.motorola.ptt.schedule.task.management.remote.PaginationResponse
import com.motorola.ptt.schedule.task.management.remote.PointOfSaleResponse
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

interface PointOfSaleApi {
    /**
     * One page of points of sale; a null name lists them all.
     */
    @GET("mobile-trade/point-of-sale")
    fun getPointOfSales(
        @Query("size") size: Int? = null,
        @Query("page") page: Int? = null,
        @Query("name") name: String? = null
    ): Call<PaginationResponse<PointOfSaleResponse>>
}
