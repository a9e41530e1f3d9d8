/*
 * Builds a seven-day schedule, starting at the current moment, for the schedule screen. It merges
 * workday, task and absence LiveData into one list of Schedule entries, and the list reaches
 * observers through scheduleListMediator. Each new list, or each call to updateSelectedSchedule,
 * picks the entry at selectedItemPosition and reloads the form summary for that day's date. Forms
 * flow from FormRepository through a single swapped source into formsSummaryMediator. Call
 * getSchedules first, because selection by index reads the list it creates.
 */
package com.motorola.ptt.schedule.viewmodel

import android.app.Application
import android.text.format.DateFormat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.preference.PreferenceManager
import com.instacart.library.truetime.TrueTimeRx
import com.motorola.ptt.MainApp
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.schedule.absence.model.Absence
import com.motorola.ptt.schedule.absence.repository.AbsenceRepository
import com.motorola.ptt.schedule.task.model.Schedule
import com.motorola.ptt.schedule.task.model.Task
import com.motorola.ptt.schedule.task.viewmodel.GetTaskManager
import com.motorola.ptt.schedule.trade.form.model.Form
import com.motorola.ptt.schedule.trade.form.repository.FormRepository
import com.motorola.ptt.schedule.view.ScheduleFragment
import com.motorola.ptt.schedule.workday.model.Workday
import com.motorola.ptt.schedule.workday.viewmodel.GetWorkdayManager
import com.motorola.ptt.util.DateUtils
import com.motorola.ptt.util.NetworkUtils
import com.motorola.ptt.util.combine
import com.motorola.ptt.util.map
import com.motorola.ptt.util.updateWith
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs

class ScheduleViewModel(application: Application) : AndroidViewModel(application) {
    val getTaskManager = GetTaskManager(application)
    val getWorkdayManager = GetWorkdayManager(application)
    private val formRepository = FormRepository(application)

    /**
     * The selected tab starts at index 1.
     */
    var selectedTab: MutableLiveData<Int> = MutableLiveData(1)
    var selectedSchedule = MutableLiveData<Schedule>()

    private var formsNameLiveData = MutableLiveData<List<Form>>()
    private val formsSummaryMediator = MediatorLiveData<List<Form>>()

    /**
     * Index of the chosen day in the seven-entry list. Both the list observer and
     * updateSelectedSchedule read it, so it must stay within 0..6.
     */
    var selectedItemPosition: Int = 0
        set(value) {
            field = value
        }

    private var schedulesLiveData = MutableLiveData<List<Schedule>>()
    private var scheduleListMediator = MediatorLiveData<List<Schedule>>()
    /**
     * On each new list, republishes it, selects the day at selectedItemPosition again and reloads
     * that day's forms. An empty list would make the indexing throw.
     */
    private var scheduleListMediatorObserver = object : Observer<List<Schedule>> {
        override fun onChanged(t: List<Schedule>) {
            scheduleListMediator.value = t
            selectedSchedule.value = t[selectedItemPosition]
            selectedSchedule.value?.date?.let { getFormsNames(it) }
        }
    }

    private val formNameMediatorObserver = object : Observer<List<Form>> {
        override fun onChanged(t: List<Form>) {
            formsSummaryMediator.value = t
        }
    }

    val schedulesResult get() = scheduleListMediator
    val formsResult: LiveData<List<Form>> get() = formsSummaryMediator

    private val dateFormat = SimpleDateFormat("yyyy-MM-dd")

    private val absenceRepository = AbsenceRepository(application)
    val absences = MediatorLiveData<List<Absence>>()

    fun getSchedules() {
        // Absences are reloaded first because createScheduleList combines with the absences
        // mediator.
        getAbsences()

        val workDayFeatureOn = MainApp.isWorkDayFeatureOn()
        val taskFeatureOn = MainApp.isTaskFeatureOn()
        val tasks = MutableLiveData<List<Task>>()
        val workdays = MutableLiveData<List<Workday>>()

        if (workDayFeatureOn && taskFeatureOn) {
            schedulesLiveData =
                createScheduleList(
                    getWorkdayManager.currentWeek,
                    getTaskManager.getCurrentWeek()
                )
        } else if (workDayFeatureOn && !taskFeatureOn) {
            // The disabled side gets an empty list posted so the combined source still receives a
            // value for it.
            schedulesLiveData = createScheduleList(getWorkdayManager.currentWeek, tasks)
            tasks.postValue(emptyList())
        } else if (!workDayFeatureOn && taskFeatureOn) {
            schedulesLiveData = createScheduleList(workdays, getTaskManager.getCurrentWeek())
            workdays.postValue(emptyList())
        } else {
            OLog.i(TAG, "Workday and Task disable")
            // With both features off this LiveData is never set, so the mediator emits no
            // schedules.
            schedulesLiveData = MutableLiveData<List<Schedule>>()
        }
        scheduleListMediator.addSource(
            schedulesLiveData,
            scheduleListMediatorObserver
        )
    }

    private fun createScheduleList(
        workdays: LiveData<List<Workday>>,
        tasks: LiveData<List<Task>>
    ): MutableLiveData<List<Schedule>> {
        val createCombinedList = workdays.combine(tasks)
        return createCombinedList.combine(absences).map { (workdaysAndTasks, absencesRaw) ->
            val workdaysList = workdaysAndTasks.first

            // Workdays without an id are dropped. Entries are keyed by their yyyy-MM-dd date
            // string, and only the first workday or absence per date is used.
            val workdaysMapDate = workdaysList.filter { workday: Workday -> workday.id != null }
                .groupBy { workday: Workday -> workday.date }
            val tasksMapDate = workdaysAndTasks.second.groupBy { task: Task -> task.date }
            val absencesMapDate = absencesRaw.groupBy { absence: Absence -> absence.date }
            val content = mutableListOf<Schedule>()

            // The window starts at the current instant, not at midnight. Day i is now plus i times
            // 86,400,000 ms, so day 3 is now plus 259,200,000 ms. The largest offset, 6 days or
            // 518,400,000 ms, still fits in an Int.
            val now = Calendar.getInstance().time
            val startDate = now.time
            val dayMillisecondStep = 1000 * 60 * 60 * 24
            for (day in 0..6) {
                val date = startDate + (day * dayMillisecondStep)
                // Formatting with the same yyyy-MM-dd pattern makes each day match the date keys
                // of the grouped maps.
                val dateString = dateFormat.format(date)
                val schedule = Schedule(
                    date = date,
                    absence = absencesMapDate[dateString]?.get(0),
                    workday = workdaysMapDate[dateString]?.get(0),
                    tasks = tasksMapDate[dateString]
                )
                content.add(schedule)
            }
            content
        }
    }

    fun getSelectedTabAndSchedule(): LiveData<Pair<Int, Schedule>> {
        return selectedTab.combine(selectedSchedule)
    }

    /**
     * Compares network time from TrueTimeRx with the device clock read in UTC. If TrueTimeRx
     * throws, both values come from the device clock, so the difference is near zero and the check
     * passes. The tolerance is 5 minutes, or 300,000 ms.
     */
    fun isClockSynchronized(): Boolean {
        var now = try {
            TrueTimeRx.now()
        } catch (t: Throwable) {
            OLog.d(TAG, "Could not retrieve the real time.\n $t")
            val timeZone = TimeZone.getTimeZone("UTC")
            Calendar.getInstance(timeZone).time
        }
        val timeZone = TimeZone.getTimeZone("UTC")
        val device = Calendar.getInstance(timeZone).time
        val difference = abs(now.time - device.time)
        val tolerance = 1000 * 60 * SCHEDULE_SYNCHRONIZATION_TIME_TOLERANCE_IN_MINUTES

        return difference <= tolerance
    }

    /**
     * Stores the ordinal of the clock state, so reordering ClockState constants changes what saved
     * values mean.
     */
    fun setScheduleTimePreference(clockState: ScheduleFragment.ClockState) {
        PreferenceManager.getDefaultSharedPreferences(MainApp.getInstance().applicationContext)
            .edit()
            .putInt("preference_clock_status", clockState.ordinal)
            .apply()
    }

    /**
     * Reads from schedulesLiveData rather than the mediator. A null value leaves nothing selected,
     * and an index outside the list throws.
     */
    fun updateSelectedSchedule(index: Int) {
        selectedItemPosition = index
        selectedSchedule.value =
            schedulesLiveData.value?.get(index)
        selectedSchedule.value?.date?.let { getFormsNames(it) }
    }

    /**
     * Turns a yyyy-MM-dd date into the offset returned by daysToStart and selects that day.
     * Offsets outside 0..6 fall back to the first day.
     */
    fun updateSelectedScheduleByDate(date: String) {
        val dayDate =
            SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(date) as Date
        val nDays = daysToStart(dayDate.time)
        if (nDays < 0 || nDays > 6) {
            updateSelectedSchedule(0)
        } else {
            updateSelectedSchedule(nDays.toInt())
        }
    }

    /**
     * A null start time gives -1, which callers treat as out of range. Otherwise the value comes
     * from DateUtils.differenceInDays between now and the given time.
     */
    fun daysToStart(startTime: Long?): Long {
        val untilDate = Date()

        val days = startTime?.let {
            val startDate = Date(it)
            DateUtils.differenceInDays(untilDate, startDate)
        } ?: run {
            -1L
        }

        OLog.d(TAG, "days to start: $days")

        return days
    }

    /**
     * Formats a time in milliseconds as month name, day and year, then uppercases the first
     * character.
     */
    fun getMonth(date: Long) : String {
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = date

        return DateFormat.format("MMMM, dd - yyyy", calendar).toString().capitalize()
    }

    /**
     * Converts milliseconds to a yyyy-MM-dd string. On IllegalArgumentException it uses today's
     * date instead.
     */
    fun getFormsNames(date: Long, posId: Long? = null) {
        val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        val stringDate = try {
            dateFormat.format(date)
        } catch (ex: IllegalArgumentException) {
            OLog.e(TAG, "Occurred an error at try to format date $ex")
            dateFormat.format(Date())
        }
        getFormsNames(stringDate, posId)
    }

    fun getFormsNames(date: String, posId: Long? = null) {
        // The previous source is detached before the swap so that only the latest query feeds
        // formsSummaryMediator.
        formsSummaryMediator.removeSource(formsNameLiveData)
        formsNameLiveData = formRepository.getFormsSummary(posId, date)

        formsSummaryMediator.addSource(formsNameLiveData, formNameMediatorObserver)
    }

    /**
     * Returns true as soon as a mandatory form has isSent that is not true. A null isMandatory
     * counts as not mandatory, and no forms or an empty list give false.
     */
    fun hasMissingSurveys() : Boolean {
        formsResult.value?.let {
            it.filter { form -> form.isMandatory ?: false }.forEach { form ->
                if(form.isSent != true)
                    return true
            }
        }
        return false
    }

    /**
     * The JVM name keeps this method apart from the generated getter of the absences property,
     * which would otherwise also be getAbsences.
     */
    @JvmName("getAbsences_2")
    fun getAbsences() {
        // The absence query covers the start and end strings from DateUtils.getWeekRange.
        val weekRange = DateUtils.getWeekRange()
        val startDate: String = weekRange.first
        val endDate: String = weekRange.second
        absences.updateWith(absenceRepository.getAbsences(startDate, endDate))
    }

    /**
     * Uses the same detach-and-swap as getFormsNames, but with a source that posts an empty list.
     */
    fun setEmptyForms() {
        val emptyForms = MutableLiveData<List<Form>>()
        emptyForms.postValue(emptyList())
        formsSummaryMediator.removeSource(formsNameLiveData)
        formsNameLiveData = emptyForms
        formsSummaryMediator.addSource(emptyForms, formNameMediatorObserver)
    }

    fun hasPointOfSaleWithoutInternet(task : Task): Boolean {
        // Returns true only when the device is offline and the task has either a remote
        // point-of-sale id or a point-of-sale code.
        val isWithoutInternet = !NetworkUtils.isNetworkConnected(MainApp.getInstance())
        val hasPointOfSale = task.remotePosId != null || task.pointOfSaleCode != null

        return isWithoutInternet && hasPointOfSale
    }

    companion object {
        const val TAG = "ScheduleViewModel"
        const val SCHEDULE_SYNCHRONIZATION_TIME_TOLERANCE_IN_MINUTES = 5
    }
}
