/*
 * Keeps workdays in the local database in step with the server and hands the result to callers
 * through one shared LiveData. getWorkdays sends a Retrofit request. On success, a background
 * block loads the stored workdays for the range and inserts or updates each server workday by
 * matching its date. It then stores that workday's events through WorkdayEventRepository and posts
 * the list after fillEmptyWorkdays. On an error status or a network failure, it posts the stored
 * workdays for the current week instead, so callers get data later and the latest post wins.
 */
package com.motorola.ptt.schedule.workday.repository

import android.app.Application
import androidx.lifecycle.MutableLiveData
import com.motorola.ptt.MainApp
import com.motorola.ptt.database.AppDatabase
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.portal.PortalInfoResponse
import com.motorola.ptt.repository.BaseRepository
import com.motorola.ptt.schedule.workday.api.WorkdayApi
import com.motorola.ptt.schedule.workday.model.Workday
import com.motorola.ptt.schedule.workday.viewmodel.WorkdayViewModel
import com.motorola.ptt.util.DateUtils
import com.motorola.ptt.util.UrlUtils
import org.jetbrains.anko.doAsync
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class WorkdayRepository(application: Application) : BaseRepository(application) {

    private val workdayDao = AppDatabase.getInstance(application).workdayDao()
    private val workdayEventDao = AppDatabase.getInstance(application).workdayEventDao()
    internal val workdayEventRepository = WorkdayEventRepository(application)
    /**
     * Every getWorkdays call returns this same instance, and values reach it only through
     * postValue from background blocks.
     */
    internal var workdaysMutableLiveData: MutableLiveData<List<Workday>> = MutableLiveData()
    private val api = Retrofit.Builder()
            .baseUrl(UrlUtils.getWorkdayBaseUrl(application))
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(WorkdayApi::class.java)

    fun add(workday: Workday): Workday {
        // The id returned by insert is written back into the object, so later event inserts can
        // refer to the new row.
        workday.id = workdayDao.insert(workday)
        return workday
    }

    fun update(workday: Workday): Workday {
        workdayDao.update(workday)
        return workday
    }

    /**
     * Runs database queries on the caller's thread, which is why getWorkdays only calls it inside
     * doAsync blocks.
     */
    fun findBetweenDate(startDate: String, endDate: String): List<Workday> {
        val workdays = workdayDao.selectBetweenDate(startDate, endDate)
        for (workday: Workday in workdays) {
            val workdayEvents = workdayEventDao.selectByWorkday(workday.id)
            // distinctBy keeps the first event seen for each id, so events with ids 1, 1, 2 become
            // two events before sorting by timestamp.
            val distinctEvents = workdayEvents.distinctBy { it.id }.sortedBy { it.timestamp }
            workday.events = distinctEvents
        }

        return workdays
    }

    fun remove(workday: Workday) = workdayDao.delete(workday)

    fun deleteWorkdayByDate(date: String) {
        // The delete runs in the background and this method returns before it ends; the affected
        // row count is only logged.
        doAsync {
            OLog.d(TAG, "Quantity of lines affected by delete operations ${this@WorkdayRepository.workdayDao.deleteWorkdayByDate(date)}")
        }
    }

    fun getWorkdays(startDate: String, endDate: String): MutableLiveData<List<Workday>> {
        val wbody = MainApp.getInstance().ipDispatch
        // The dispatch id comes from the app-wide ipDispatch object and is sent with every workday
        // request.
        val call = api.getWorkday(wbody.dispatchId, RESOURCE_WORKDAY, startDate, endDate)
        OLog.i(TAG, "Request: ${call.request()}")
        // enqueue returns at once, so the LiveData returned below may still hold an earlier value
        // until a callback posts.
        call.enqueue(object : Callback<PortalInfoResponse> {
            override fun onResponse(call: Call<PortalInfoResponse>, response: Response<PortalInfoResponse>) {
                val workdaysFromResponse = mutableListOf<Workday>()
                OLog.d(TAG, "Response: $response")
                if (response.isSuccessful) {
                    val portalInfo = response.body()
                    OLog.d(TAG, "PortalInfo from server: ${response.body()}")
                    // Database work is moved off the callback thread because findBetweenDate, add
                    // and update query the DAOs synchronously.
                    doAsync {
                        val currentWorkdays = findBetweenDate(startDate, endDate)

                        portalInfo?.getWorkdaysFromResponse()?.forEach { workday: Workday ->

                            val savedWorkday = currentWorkdays.firstOrNull { it.date == workday.date }
                            // Server and stored workdays are paired by date alone, and the server
                            // object is what gets saved, not a merge of the two.
                            var parsedWorkday: Workday = when (savedWorkday) {
                                null -> {
                                    //Workday does not exist
                                    OLog.i(TAG, "new workday, adding in database")
                                    add(workday)
                                }
                                else -> {
                                    //Workday already exists, update it if it changed
                                    workday.id = savedWorkday.id

                                    // The stored id is copied first, so the id by itself cannot
                                    // make the two objects unequal when the comparison runs.
                                    if (workday != savedWorkday) {
                                        OLog.i(TAG, "workday already exists, updating database")
                                        update(workday)
                                    } else {
                                        OLog.i(TAG, "workday already exists, but not necessary update in database")
                                        // When nothing changed, the stored object is reused, along
                                        // with the events findBetweenDate already attached.
                                        savedWorkday
                                    }
                                }
                            }

                            val workdayRemoteId = parsedWorkday.remoteId
                            // Events are stored only when the workday has both a remote id and a
                            // local id; otherwise it is still added to the list, but its events
                            // are not refreshed.
                            if (workdayRemoteId != null) {
                                val wId = parsedWorkday.id
                                if (wId != null) {
                                    val wEvents = portalInfo.getWorkdayEventsFromResponse(parsedWorkday)
                                    OLog.i(TAG, "Workday id: $wId events: $wEvents")
                                    workdayEventRepository.insertWorkdayEvents(wId, workdayRemoteId, wEvents, portalInfo.evidencesWorkdayUrl)
                                    // Events are read back after the insert, so the published
                                    // workday holds what is in the database rather than the raw
                                    // response.
                                    parsedWorkday.events = workdayEventRepository.getWorkdayEvents(wId)
                                }
                            }
                            workdaysFromResponse.add(parsedWorkday)
                            OLog.i(TAG, "Workday saved in data base: $parsedWorkday")
                        }

                        // The list holds only days the server returned; fillEmptyWorkdays is
                        // relied on to supply the rest.
                        val fullWorkdays = WorkdayViewModel.fillEmptyWorkdays(workdaysFromResponse)
                        workdaysMutableLiveData.postValue(fullWorkdays)
                    }
                } else {
                    OLog.e(TAG, "workday request error - status code: ${response.code()}")
                    // This fallback ignores the requested startDate and endDate and loads the week
                    // range from DateUtils instead.
                    val weekRange = DateUtils.getWeekRange()
                    doAsync {
                        val weekWorkdays = findBetweenDate(weekRange.first, weekRange.second)
                        val fullWorkdaysOnError = WorkdayViewModel.fillEmptyWorkdays(weekWorkdays)
                        workdaysMutableLiveData.postValue(fullWorkdaysOnError)
                    }

                }
            }

            // A transport failure takes the same path as an error status: stored data for the
            // current week is posted.
            override fun onFailure(call: Call<PortalInfoResponse>, t: Throwable) {
                OLog.i(TAG, t.toString())
                val weekRange = DateUtils.getWeekRange()
                doAsync {
                    val weekWorkdays = findBetweenDate(weekRange.first, weekRange.second)
                    val fullWorkdaysOnError = WorkdayViewModel.fillEmptyWorkdays(weekWorkdays)
                    workdaysMutableLiveData.postValue(fullWorkdaysOnError)
                }
            }
        })

        return workdaysMutableLiveData
    }

    companion object {
        private const val TAG = "WorkdayRepository"
        /**
         * Passed to getWorkday to name the resource being requested.
         */
        private const val RESOURCE_WORKDAY = "workday"
    }

}
