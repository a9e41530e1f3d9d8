/*
 * Fetches the task employee list from the monitoring service and returns it through LiveData,
 * while failures are published as MonitoringRxEvent.EventTaskEmployee codes on RxBus.
 * getTaskEmployees builds one request stamped with the current time, enqueues it, and returns the
 * LiveData at once, before any answer arrives. On success the mapped employees are posted sorted
 * by name. On an error response, toErrorBody parses the body so that a missing monitoring
 * permission can be told apart from other failures.
 */
package com.motorola.ptt.monitoring.repository

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.gson.Gson
import com.motorola.ptt.MainApp
import com.motorola.ptt.bus.RxBus
import com.motorola.ptt.bus.event.MonitoringRxEvent
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.monitoring.api.MonitoringApi
import com.motorola.ptt.monitoring.model.TaskEmployee
import com.motorola.ptt.monitoring.remote.TaskEmployeeResponse
import com.motorola.ptt.repository.BaseRepository
import com.motorola.ptt.schedule.task.remote.TaskErrorBody
import com.motorola.ptt.util.UrlUtils
import java.net.SocketTimeoutException
import java.util.Calendar
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class MonitoringRepository(application: Application) :
    BaseRepository(application) {

    companion object {
        const val TAG = "MonitoringRepository"
        const val FORBIDDEN_ACCESS = 403
    }

    /**
     * Built once per repository with the given client and a base URL taken from the application;
     * Gson converts the JSON bodies.
     */
    private val api: MonitoringApi = Retrofit.Builder()
        .baseUrl(UrlUtils.getWorkdayBaseUrl(application))
        .client(client)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(MonitoringApi::class.java)

    fun getTaskEmployees(): LiveData<List<TaskEmployee>> {

        // Epoch milliseconds, sent as text, so 1700000000000 is passed as "1700000000000".
        val timestamp = Calendar.getInstance().time.time
        val outputData = MutableLiveData<List<TaskEmployee>>()

        val call = api.getTaskEmployees(timestamp.toString())

        OLog.d(TAG, "Request: ${call.request()}")

        call.enqueue(object : Callback<List<TaskEmployeeResponse>?> {
            override fun onFailure(call: Call<List<TaskEmployeeResponse>?>, t: Throwable) {
                OLog.d(TAG, t.toString())

                // -3: timeout, -2: fetch error, -1: no connection
                val errorCodeType = if (t is SocketTimeoutException) {
                    -3
                } else {
                    // With no timeout, a reachable network means the fetch itself failed (-2),
                    // otherwise the device is offline (-1).
                    if (MainApp.getInstance().isNetworkAvailable()) {
                        -2
                    } else {
                        -1
                    }
                }

                RxBus.publish(MonitoringRxEvent.EventTaskEmployee(errorCodeType))
            }

            override fun onResponse(
                call: Call<List<TaskEmployeeResponse>?>,
                response: Response<List<TaskEmployeeResponse>?>
            ) {
                // An OkHttp error body can be read only once, so it is read here and the string is
                // reused for parsing and logging.
                val errorBodyString = response.errorBody()?.string()
                val errorBody = toErrorBody(errorBodyString)

                OLog.d(TAG, "Response: $response")

                if (response.isSuccessful) {
                    val taskEmployees = response.body()
                        ?.map { it.toTaskEmployee() }

                    // A null body posts null rather than an empty list.
                    outputData.postValue(taskEmployees?.sortedBy { it.employeeName })
                    OLog.d(TAG, taskEmployees.toString())
                } else if (errorBody.code == FORBIDDEN_ACCESS &&
                    errorBody.description?.contains("invalidTaskMonitoringPermission") == true) {
                    OLog.e(TAG, "Error message: $errorBodyString")
                    // Code 0 marks a 403 whose description names the missing monitoring
                    // permission; any other error response reports -2, like a fetch error.
                    RxBus.publish(MonitoringRxEvent.EventTaskEmployee(0))
                } else {
                    OLog.e(TAG, "Error message: $errorBodyString")
                    RxBus.publish(MonitoringRxEvent.EventTaskEmployee(-2))
                }
            }
        })

        return outputData
    }

    /**
     * Any parse exception yields a default TaskErrorBody, so the caller's code and description
     * checks run against its default values.
     */
    fun toErrorBody(errorBody: String?): TaskErrorBody {
        return try {
            Gson().fromJson(errorBody, TaskErrorBody::class.java)
        } catch (e: Exception) {
            OLog.d(
                TAG,
                "Occurred an error at try get error body"
            )
            TaskErrorBody()
        }
    }
}
