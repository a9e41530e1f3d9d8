/*
 * Event carrying a received company name to RxBus subscribers.
 */
package com.motorola.ptt.bus.event

class CompanyNameRxEvent {
    data class EventCompanyNameReceived(val companyName: String)
}
