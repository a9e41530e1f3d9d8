/*
 * Builds one new Task before it is saved. Two calendars hold the chosen start and end, and the
 * task's timestamps are written from them. The check methods compare those times with the current
 * minute and with each other. Activities are added or removed on a background thread, posted to
 * activitiesList and passed on to observers through activitiesMediator.
 */
package com.motorola.ptt.schedule.task.management.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.motorola.ptt.schedule.task.management.model.PointOfSale
import com.motorola.ptt.schedule.task.model.Task
import com.motorola.ptt.schedule.task.model.TaskActivity
import com.motorola.ptt.schedule.task.model.TaskActivityEvidenceType
import com.motorola.ptt.schedule.task.repository.TaskRepository
import com.motorola.ptt.util.DateUtils
import org.jetbrains.anko.doAsync
import java.util.Calendar
import java.util.Date
import java.util.TimeZone

class TaskCreationViewModel(application: Application) : AndroidViewModel(application) {
    companion object {
        const val TAG = "TaskCreationViewModel"
    }

    private val taskRepository = TaskRepository(application)

    val newTask = Task(timezone = TimeZone.getDefault().id)

    var pointOfSale: PointOfSale? = null

    val startCalendar: Calendar = Calendar.getInstance()
    val endCalendar: Calendar = Calendar.getInstance()

    var dateTask: Date = Calendar.getInstance().time

    /**
     * Written only through postValue from background work. activitiesMediator mirrors every value
     * it gets.
     */
    private val activitiesList = MutableLiveData<List<TaskActivity>>()
    val activitiesMediator = MediatorLiveData<List<TaskActivity>>()
    private val activitiesMediatorObserver = Observer<List<TaskActivity>> {
        activitiesMediator.value = it
    }

    fun createTask(task: Task = newTask) = taskRepository.createTask(task)

    /**
     * Copies only the day, month and year into both calendars and keeps their hour and minute. The
     * newTask timestamps are not updated here.
     */
    fun setStartEndDate(calendar: Calendar) = listOf(startCalendar, endCalendar).forEach { c ->
        c.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH))
        c.set(Calendar.MONTH, calendar.get(Calendar.MONTH))
        c.set(Calendar.YEAR, calendar.get(Calendar.YEAR))
    }

    fun setDefaultHour() {
        val hour = startCalendar.get(Calendar.HOUR_OF_DAY)
        // Moves the start to the next half-hour slot. For example, 10:45 becomes 11:00 (one hour
        // is added, then the minutes are set to zero), while 10:10 and 10:30 both become 10:30.
        if (startCalendar.get(Calendar.MINUTE) > 30) {
            startCalendar.timeInMillis += 1 * 60 * 60 * 1000
            startCalendar.set(Calendar.MINUTE, 0)
        } else {
            startCalendar.set(Calendar.HOUR_OF_DAY, hour)
            startCalendar.set(Calendar.MINUTE, 30)
        }
        // The end is always one hour after the adjusted start, e.g. 11:00 to 12:00.
        endCalendar.timeInMillis = startCalendar.timeInMillis + 1 * 60 * 60 * 1000
        newTask.startTimestamp = startCalendar.timeInMillis
        newTask.endTimestamp = endCalendar.timeInMillis
    }

    fun isPast(date: Calendar): Boolean {
        val start = date.timeInMillis
        return DateUtils.isMinuteInPastOrBefore(start)
    }

    private fun checkDateConsistency() = startCalendar.timeInMillis < endCalendar.timeInMillis

    fun checkStartDate() = !isPast(startCalendar) && checkDateConsistency()

    fun checkEndDate() = !isPast(endCalendar) && checkDateConsistency()

    /**
     * Needs a non-blank title, a start that is not in the past, a start before the end, and a
     * description on every activity. An empty activity list passes the last check.
     */
    fun showButton() = newTask.title.isNotBlank() && !isPast(startCalendar) && checkDateConsistency() &&
            newTask.activities.all { !it.description.isNullOrBlank() }

    fun addActivity() = doAsync {

        // The new id is the highest existing id plus one, with null ids counted as 0. With no
        // activities the first id is -1 + 1 = 0.
        newTask.activities = newTask.activities + TaskActivity(
            id = (newTask.activities.map { it.id ?: 0L }.maxOrNull() ?: -1L) + 1L,
            taskId = newTask.id,
            remoteTaskId = newTask.remoteId
        )

        val newList = mutableListOf<TaskActivity>()
        newList.addAll(newTask.activities)

        activitiesList.postValue(newList)
    }.let {
        // Runs on the calling thread as soon as the work is scheduled. Adding the same source
        // again with the same observer is accepted by MediatorLiveData.
        activitiesMediator.addSource(activitiesList, activitiesMediatorObserver)
    }

    fun removeActivity(taskActivity: TaskActivity) = doAsync {

        // Removes the first element equal to the argument. If none matches, the list stays the
        // same.
        newTask.activities = newTask.activities - taskActivity

        val newList = mutableListOf<TaskActivity>()
        newList.addAll(newTask.activities)

        activitiesList.postValue(newList)

    }.let {
        activitiesMediator.addSource(activitiesList, activitiesMediatorObserver)
    }

    /**
     * Copies the description and evidence type onto the activity with the same id, and a null
     * evidence type becomes NONE. It does not post to activitiesList.
     */
    fun cacheActivity(taskActivity: TaskActivity?) {
        newTask.activities.find { it.id == taskActivity?.id }.also {
            it?.description = taskActivity?.description
        }.also {
            it?.evidenceType = taskActivity?.evidenceType ?: TaskActivityEvidenceType.NONE
        }
    }

}
