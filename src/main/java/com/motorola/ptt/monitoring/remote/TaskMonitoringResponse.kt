/*
 * Raw task name and status text; toTaskEmployee matches the status against fixed strings.
 */
package com.motorola.ptt.monitoring.remote

data class TaskMonitoringResponse(
    var status: String? = null,
    var name: String? = null
)
