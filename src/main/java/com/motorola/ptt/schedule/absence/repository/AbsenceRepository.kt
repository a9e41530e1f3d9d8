/*
 * Serves absences for a date range by starting an asynchronous REST request and returning LiveData
 * that is filled later. A failed call or a non-success status falls back to rows stored locally
 * for that range. A successful body replaces the stored range, receives generated ids, clears
 * tasks on each absence's date and is posted. Database work runs through doAsync, and results
 * reach observers through postValue.
 */
package com.motorola.ptt.schedule.absence.repository

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.motorola.ptt.MainApp
import com.motorola.ptt.database.AppDatabase
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.repository.BaseRepository
import com.motorola.ptt.schedule.absence.api.AbsenceApi
import com.motorola.ptt.schedule.absence.api.AbsenceResponse
import com.motorola.ptt.schedule.absence.api.toAbsences
import com.motorola.ptt.schedule.absence.dao.AbsenceDao
import com.motorola.ptt.schedule.absence.model.Absence
import com.motorola.ptt.schedule.task.repository.TaskRepository
import com.motorola.ptt.util.UrlUtils
import org.jetbrains.anko.doAsync
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class AbsenceRepository(application: Application) : BaseRepository(application) {

    /**
     * Built once per repository, using the client from BaseRepository and Gson for JSON bodies.
     */
    private val api = Retrofit.Builder()
        .baseUrl(UrlUtils.getWorkdayBaseUrl(application))
        .client(client)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(AbsenceApi::class.java)

    internal val absenceDao: AbsenceDao = AppDatabase.getInstance(application)
        .absenceDao()

    /**
     * Returns empty LiveData at once and the callback posts later; a successful response with a
     * null body posts nothing.
     */
    fun getAbsences(startDate: String, endDate: String): LiveData<List<Absence>> {
        val data = MutableLiveData<List<Absence>>()

        val call = api.getAbsences(startDate, endDate)
        OLog.d(TAG, "Request: ${call.request()}")

        call.enqueue(object : Callback<List<AbsenceResponse>> {

            // Network or conversion failure serves whatever the database holds for the same range,
            // which may be an empty list.
            override fun onFailure(call: Call<List<AbsenceResponse>>, t: Throwable) {
                OLog.w(TAG, "Rest api failed with error ${t.message}")
                doAsync {
                    val absences = absenceDao.selectByRange(startDate, endDate)
                    data.postValue(absences)
                }
            }

            override fun onResponse(call: Call<List<AbsenceResponse>>,
                                    response: Response<List<AbsenceResponse>>) {
                OLog.d(TAG, "Response: $response")
                if (response.isSuccessful) {
                    response.body()
                        ?.toAbsences()
                        ?.let {
                            OLog.d(TAG,
                                   "Retrieved ${it.size} answer(s): ${it.joinToString(", ", "[", "]")}")
                            doAsync {
                                // Drop stored absences in the range that the server no longer returns
                                val storedAbsences = absenceDao.selectByRange(startDate, endDate)
                                // Set difference uses data-class equality over every field, so a
                                // stored row survives only if an identical record came back; for
                                // example, stored {A, B} and received {B, C} deletes A.
                                absenceDao.delete((storedAbsences.toSet() - it.toSet()).toList())
                                // An empty response skips the insert, yet the rows removed above
                                // stay deleted and an empty list is posted.
                                if (it.isNotEmpty()) {
                                    // Each returned row id is paired with the absence at the same
                                    // position and written into it; for example, ids [7, 8] for
                                    // [X, Y] set X.id = 7 and Y.id = 8.
                                    absenceDao.insert(it)
                                        .zip(it)
                                        .unzip()
                                        .let {
                                            it.first.forEachIndexed { index, id ->
                                                it.second[index]
                                                    .apply {
                                                        this.id = id
                                                    }
                                            }
                                            it.second
                                        }
                                }
                                // Absences with a null date are skipped; each dated one deletes
                                // that day's tasks through a new TaskRepository.
                                it.forEach { absence ->
                                    absence.date?.let {
                                        val taskRepository = TaskRepository(MainApp.getInstance())
                                        OLog.d(
                                            TAG, "Quantity of deleted tasks: ${
                                                taskRepository.deleteTaskByDate(it)
                                            } " + "on date: $it")
                                    }
                                }
                                data.postValue(it)
                            }
                        }
                } else {
                    OLog.w(TAG, "Failed to send with error ${response.code()}: ${response.message()}")
                    doAsync {
                        val absences = absenceDao.selectByRange(startDate, endDate)
                        data.postValue(absences)
                    }
                }
            }
        })

        return data
    }

    /**
     * Returns before the delete runs on a background thread.
     */
    fun deleteByRemoteId(remoteId: Long) {
        doAsync {
            absenceDao.deleteByRemoteId(remoteId)
        }
    }

    companion object {
        private const val TAG = "AbsenceRepository"
    }
}
