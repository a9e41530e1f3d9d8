/*
 * Retrofit interface for the mobile-trade form endpoints: it fetches one form with its questions,
 * lists forms by date and employee or company forms, and posts survey answers. Each method returns
 * an unexecuted Call that the caller must run to send the request.
 */
package com.motorola.ptt.schedule.trade.form.api

import com.motorola.ptt.schedule.trade.form.remote.FormSummaryResponse
import com.motorola.ptt.schedule.trade.form.remote.FormWithQuestionsResponse
import com.motorola.ptt.schedule.trade.form.remote.SurveyRequest
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface FormApi {
    @GET("mobile-trade/form/{formId}")
    fun getForm(@Path("formId") formId: Long, @Query("pointOfSaleId") posId: Long?=null): Call<FormWithQuestionsResponse>
    @GET("mobile-trade/form")
    fun getMyListForms(@Query("date") date: String, @Query("employeeId") employeeId: Long, @Query("pointOfSaleId") posId: Long?=null): Call<List<FormSummaryResponse>>
    @GET("mobile-trade/company/form")
    fun getCompanyForms(@Query("theme") theme: String?=null, @Query("isActive") isActive: Int? = 1): Call<List<FormSummaryResponse>>
    @POST("mobile-trade/survey")
    fun sendSurveyAnswers(@Body answers: SurveyRequest): Call<ResponseBody>
}
