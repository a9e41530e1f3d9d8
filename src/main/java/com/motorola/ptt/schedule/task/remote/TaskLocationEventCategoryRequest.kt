/*
 * Maps local location event categories onto request values.
 */
package com.motorola.ptt.schedule.task.remote

import com.motorola.ptt.schedule.task.model.TaskLocationEventCategory

enum class TaskLocationEventCategoryRequest {
    OUT_OF_RANGE, WITHIN_RANGE, TURN_OFF_GPS, TURN_ON_GPS;

    companion object {
        /**
         * Geofence entry and dwell both become within range, and every other unmatched category
         * becomes out of range.
         */
        fun TaskLocationEventCategory.toRequest() = when (this) {
            TaskLocationEventCategory.ENTER_GEOFENCE, TaskLocationEventCategory.DWELL -> WITHIN_RANGE
            TaskLocationEventCategory.GPS_ON -> TURN_ON_GPS
            TaskLocationEventCategory.GPS_OFF -> TURN_OFF_GPS
            else -> OUT_OF_RANGE
        }
    }
}
