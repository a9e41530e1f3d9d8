package com.motorola.ptt.monitoring.viewmodel

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MediatorLiveData

import com.motorola.ptt.schedule.task.model.Task
import com.motorola.ptt.schedule.task.repository.TaskRepository
import com.motorola.ptt.util.updateWith

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * MonitoringDetailsViewModel
 *
 * Provides the tasks of a monitored employee for a given day via TaskRepository
 *
 */

class MonitoringDetailsViewModel(application: Application) : AndroidViewModel(application) {

    companion object {
        const val TAG = "MonitoringDetailsViewModel"
    }

    private val taskRepository = TaskRepository(application)
    val tasks = MediatorLiveData<List<Task>>()

    /**
     * The same date is used for both ends of the range, so only that single day's tasks for the
     * ufmi are requested. The date is formatted as yyyy-MM-dd in the US locale.
     */
    fun getTasks(ufmi: String, calendar: Calendar) {
        val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val date = dateFormat.format(calendar.time)
        tasks.updateWith(taskRepository.getTask(date, date, ufmi))
    }
}
