/*
 * Supplies the current week's workdays as LiveData from the workday repository and checks whether
 * a workday's time zone matches the device's.
 */
package com.motorola.ptt.schedule.workday.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.motorola.ptt.schedule.workday.model.Workday
import com.motorola.ptt.schedule.workday.repository.WorkdayRepository
import com.motorola.ptt.util.DateUtils
import java.util.TimeZone

class GetWorkdayManager(application: Application) : AndroidViewModel(application) {
    private val workdayRepository = WorkdayRepository(application)
    private var workdayLiveData: LiveData<List<Workday>> = MutableLiveData()

    /**
     * Each read queries the repository again for the DateUtils week range and stores that result
     * in workdayLiveData.
     */
    val currentWeek: LiveData<List<Workday>>
        get() {
            val weekRange = DateUtils.getWeekRange()
            workdayLiveData = workdayRepository.getWorkdays(weekRange.first, weekRange.second)
            return workdayLiveData
        }

    /**
     * Compares the zones' short standard-time names, so different zones sharing an abbreviation
     * count as matching; an unknown zone ID resolves to GMT.
     */
    fun isTimeZoneSynchronized(workday: Workday): Boolean {
        return TimeZone.getTimeZone(workday.timezone)
                .getDisplayName(false, TimeZone.SHORT) == TimeZone.getDefault()
                .getDisplayName(false, TimeZone.SHORT)
    }
}
