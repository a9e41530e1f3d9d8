/*
 * Supplies the tasks of the current week as LiveData and checks whether a task's time zone matches
 * the device's.
 */
package com.motorola.ptt.schedule.task.viewmodel

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.motorola.ptt.schedule.task.model.Task
import com.motorola.ptt.schedule.task.repository.TaskRepository
import com.motorola.ptt.util.DateUtils

import java.util.TimeZone

class GetTaskManager(application: Application) : AndroidViewModel(application) {

    private val taskRepository: TaskRepository = TaskRepository(application)

    private var taskLiveData: LiveData<List<Task>> = MutableLiveData()

    fun getCurrentWeek(): LiveData<List<Task>> {
        val dates = DateUtils.getWeekRange()
        // Each call queries the repository anew for the week range and replaces the stored
        // LiveData.
        taskLiveData = taskRepository.getTaskBetweenDate(dates.first, dates.second)

        return taskLiveData
    }

    /**
     * Missing time zones count as UTC, and only short standard-time names are compared, so
     * different zones sharing an abbreviation match.
     */
    fun isTimeZoneSynchronized(task: Task): Boolean =
        TimeZone.getTimeZone(task.timezone ?: "UTC").getDisplayName(false, TimeZone.SHORT) ==
            TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT)
}
