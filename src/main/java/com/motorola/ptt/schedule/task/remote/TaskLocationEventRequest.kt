/*
 * Pairs a location event category with its timestamp for sending; both may be null.
 */
package com.motorola.ptt.schedule.task.remote

data class TaskLocationEventRequest(
    var event: TaskLocationEventCategoryRequest?,
    var timestamp: Long?
)
