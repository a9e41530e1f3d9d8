/*
 * Event carrying one integer status code, delivered to RxBus.listen subscribers by class.
 */
package com.motorola.ptt.bus.event

class PointOfSaleRxEvent {
    data class EventPointOfSale(val statusCode: Int)
}
