/*
 * Fetches the signed-in employee's monthly goals from the trade service and hands them to the UI
 * as LiveData. The Retrofit client is built once per repository, on the trade base URL and the
 * HTTP client BaseRepository provides. Each getGoals call enqueues its own request and returns a
 * new LiveData right away, which the callbacks fill later.
 */
package com.motorola.ptt.schedule.trade.goal.repository

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.motorola.ptt.MainApp
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.repository.BaseRepository
import com.motorola.ptt.schedule.trade.goal.api.GoalApi
import com.motorola.ptt.schedule.trade.goal.response.GoalResponse
import com.motorola.ptt.util.UrlUtils
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class GoalRepository(application: Application) : BaseRepository(application) {

    /**
     * Built when the repository is constructed, so the base URL is read only once; a different
     * base URL needs a new repository.
     */
    private val api: GoalApi = Retrofit.Builder()
        .baseUrl(UrlUtils.getTradeBaseUrl(application))
        .client(client)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(GoalApi::class.java)

    /**
     * The signed-in employee's goals of a month (1-12). Every answer posts a list, an empty one on
     * failure, so the screen always leaves its loading state.
     */
    fun getGoals(year: Int, month: Int): LiveData<List<GoalResponse>> {
        val goals = MutableLiveData<List<GoalResponse>>()
        // The employee id is read at call time, not cached. The month is sent as text while the
        // year stays an Int.
        val call = api.getGoals(MainApp.getInstance().myEmployeeId, year, month.toString())
        OLog.d(TAG, "Request: ${call.request()}")
        call.enqueue(object : Callback<List<GoalResponse>> {
            override fun onFailure(call: Call<List<GoalResponse>>, t: Throwable) {
                OLog.e(TAG, "Couldn't get goals: ${t.message}")
                goals.postValue(emptyList())
            }

            override fun onResponse(call: Call<List<GoalResponse>>, response: Response<List<GoalResponse>>) {
                OLog.d(TAG, "Response: $response")
                // postValue works from any thread. A successful response with a null body also
                // ends as an empty list, so observers never receive null.
                goals.postValue(if (response.isSuccessful) response.body().orEmpty() else emptyList())
            }
        })
        return goals
    }

    companion object {
        private const val TAG = "GoalRepository"
    }
}
