/*
 * Fetches one page of points of sale from a remote API and hands them back through a LiveData that
 * starts empty and is filled later, when the Retrofit call completes. A successful page is
 * appended to any list the caller already holds, and the server's total count is saved in the
 * default shared preferences. Failures and error responses never post to the LiveData. Instead
 * they publish a status code on RxBus, so callers must observe both channels.
 */
package com.motorola.ptt.schedule.task.management.repository

import android.app.Application
import androidx.lifecycle.MutableLiveData
import androidx.preference.PreferenceManager
import com.google.gson.Gson
import com.motorola.ptt.MainApp
import com.motorola.ptt.bus.RxBus
import com.motorola.ptt.bus.event.PointOfSaleRxEvent
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.repository.BaseRepository
import com.motorola.ptt.schedule.task.management.api.PointOfSaleApi
import com.motorola.ptt.schedule.task.management.model.GeoLocation
import com.motorola.ptt.schedule.task.management.model.PointOfSale
import com.motorola.ptt.schedule.task.management.remote.PaginationResponse
import com.motorola.ptt.schedule.task.management.remote.PointOfSaleErrorBody
import com.motorola.ptt.schedule.task.management.remote.PointOfSaleResponse
import com.motorola.ptt.schedule.task.management.remote.toPointOfSales
import com.motorola.ptt.util.UrlUtils
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.net.SocketTimeoutException

class PointOfSaleRepository(application: Application)
  : BaseRepository(application, 120L) {

    /**
     * Built once per repository instance from the configured point-of-sale URL and the client
     * property, with Gson converting response bodies.
     */
    private val api = Retrofit.Builder()
        .baseUrl(UrlUtils.getPointOfSaleUrl(application))
        .client(client)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(PointOfSaleApi::class.java)

    /**
     * Returns at once with an empty LiveData, which is filled asynchronously through postValue.
     * Only size, page and name go into the request.
     */
    fun getPointOfSales(
        size: Int? = null,
        page: Int? = null,
        location: GeoLocation? = null,
        name: String? = null,
        currentPos: List<PointOfSale>? = null
    ): MutableLiveData<List<PointOfSale>> {
      val responseLiveData: MutableLiveData<List<PointOfSale>> = MutableLiveData()
      val call = api.getPointOfSales(size = size, page = page, name = name)
      OLog.d(TAG, "Request: ${call.request()}")
      
      call.enqueue(object: Callback<PaginationResponse<PointOfSaleResponse>> {
        override fun onFailure(call: Call<PaginationResponse<PointOfSaleResponse>>, t: Throwable) {
          OLog.d(TAG, t.toString())
          // Maps the failure to a status code: a socket timeout gives -3, any other failure while
          // the network is available gives -2, and -1 otherwise.
          val statusCode = if(t is SocketTimeoutException) -3
            else if (MainApp.getInstance().isNetworkAvailable()) -2
            else -1
          RxBus.publish(PointOfSaleRxEvent.EventPointOfSale(statusCode))
        }

        override fun onResponse(
            call: Call<PaginationResponse<PointOfSaleResponse>>,
            response: Response<PaginationResponse<PointOfSaleResponse>>) {
          // A missing body or values list leaves promotions null, so a successful response then
          // posts nothing.
          val promotions = response.body()?.values?.toPointOfSales()
          val errorBodyString = response.errorBody()?.string()
          // The error body is read on every response, but it is only inspected in the unsuccessful
          // branch.
          val errorBody = this@PointOfSaleRepository.toErrorBody(errorBodyString)
          OLog.d(TAG, "Response: $response")
          if (response.isSuccessful) {
            // Stores the total count only when the body carries it; apply writes it
            // asynchronously.
            response.body()?.totalNumber?.let {
              PreferenceManager.getDefaultSharedPreferences(MainApp.getInstance()).edit()
                .putInt("preference_number_total_pdv", it)
                .apply()
            }
            promotions?.let {
              // With currentPos holding 20 items and a page of 20, the posted list has 40 items,
              // with the old ones first.
              if (currentPos.isNullOrEmpty()) {
                responseLiveData.postValue(promotions)
              } else {
                responseLiveData.postValue(listOf(currentPos, promotions).flatten())
              }
            }
            OLog.d(TAG, "Point of sale from server: $promotions")
          } else {
            // A 403 code is passed through as is. Every other error code is reported as -2, the
            // same code used for a failure while the network is up.
            if (errorBody.code == 403) {
              OLog.e(TAG, "Error message: $errorBodyString")
              RxBus.publish(PointOfSaleRxEvent.EventPointOfSale(403))
            } else {
              OLog.e(TAG, "Error message: $errorBodyString")
              RxBus.publish(PointOfSaleRxEvent.EventPointOfSale(-2))
            }
          }
        }
      })
      return responseLiveData
    }

    /**
     * Malformed JSON or any other parse exception yields a default PointOfSaleErrorBody instead of
     * throwing.
     */
    fun toErrorBody(error: String?): PointOfSaleErrorBody {
      return try {
        Gson().fromJson(error, PointOfSaleErrorBody::class.java)
      } catch (e: Exception) {
        OLog.d(TAG, "Occurred an error at try get error body")
        PointOfSaleErrorBody()
      }
    }

    companion object {
      private const val TAG = "PointOfSaleRepository"
    }
}
