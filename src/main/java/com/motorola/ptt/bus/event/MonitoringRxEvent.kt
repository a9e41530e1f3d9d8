/*
 * Event carrying one integer status code, delivered to RxBus.listen subscribers by class.
 */
package com.motorola.ptt.bus.event

class MonitoringRxEvent {
    data class EventTaskEmployee(val statusCode: Int)
}
