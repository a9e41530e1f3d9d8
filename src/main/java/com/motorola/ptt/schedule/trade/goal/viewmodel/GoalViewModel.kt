/*
 * Holds the goal list for the screen as LiveData and reloads it from GoalRepository for a given
 * year and month, with months numbered 1 to 12.
 */
package com.motorola.ptt.schedule.trade.goal.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MediatorLiveData
import com.motorola.ptt.schedule.trade.goal.repository.GoalRepository
import com.motorola.ptt.schedule.trade.goal.response.GoalResponse
import com.motorola.ptt.util.updateWith
import java.util.Calendar

class GoalViewModel(application: Application) : AndroidViewModel(application) {

    val myGoals = MediatorLiveData<List<GoalResponse>>()
    private val goalRepository = GoalRepository(application)

    /**
     * Read once when the view model is created, so the default year and month stay fixed for its
     * lifetime.
     */
    private val calendarNow = Calendar.getInstance()

    /**
     * Calendar.MONTH counts from zero, so for March it gives 2 and month is 3.
     */
    fun getGoals(
        year: Int = calendarNow.get(Calendar.YEAR),
        month: Int = calendarNow.get(Calendar.MONTH) + 1
    ) {
        myGoals.updateWith(goalRepository.getGoals(year, month))
    }

    fun getGoals(calendar: Calendar) {
        getGoals(
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH) + 1
        )
    }

    companion object {
        private const val TAG = "GoalViewModel"
    }
}
