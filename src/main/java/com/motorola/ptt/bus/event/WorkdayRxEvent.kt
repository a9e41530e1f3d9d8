/*
 * Event carrying one integer status code for a workday update.
 */
package com.motorola.ptt.bus.event

class WorkdayRxEvent {
    data class EventUpdateWorkday(val statusCode: Int)
}
