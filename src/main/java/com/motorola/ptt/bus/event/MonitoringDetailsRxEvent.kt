/*
 * Wraps one integer status code in an event type that RxBus.listen selects by class.
 */
package com.motorola.ptt.bus.event

class MonitoringDetailsRxEvent {
    data class EventTasksDetails(val statusCode: Int)
}
