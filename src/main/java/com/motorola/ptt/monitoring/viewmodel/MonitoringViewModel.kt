package com.motorola.ptt.monitoring.viewmodel

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MediatorLiveData

import com.motorola.ptt.monitoring.model.TaskEmployee
import com.motorola.ptt.monitoring.repository.MonitoringRepository
import com.motorola.ptt.util.updateWith

/**
 * MonitoringViewModel
 *
 * view model for monitoring screen
 */
class MonitoringViewModel(application: Application) : AndroidViewModel(application) {

    private val monitoringRepo = MonitoringRepository(application)
    var taskEmployees: MediatorLiveData<List<TaskEmployee>> = MediatorLiveData()
    var allEmployees = listOf<TaskEmployee>()

    companion object {
        private const val TAG = "MonitoringViewModel"
    }

    // JVM name differs from the taskEmployees property getter to avoid a signature clash
    @JvmName("loadTaskEmployees")
    fun getTaskEmployees() {
        // Each call asks the repository again, and the result is delivered to observers through
        // taskEmployees.
        taskEmployees.updateWith(monitoringRepo.getTaskEmployees())
    }
}
