/*
 * Event carrying one integer status code for a task update.
 */
package com.motorola.ptt.bus.event

class TaskRxEvent {
    data class EventUpdateTask(val statusCode: Int)
}
