package com.motorola.ptt.bus

import com.motorola.ptt.frameworks.logger.OLog
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

object RxBus {
    const val TAG: String = "RxBus"
    /**
     * PublishSubject replays nothing: listeners receive only events published after they
     * subscribe, and events published with no listener are lost.
     */
    private val publisher = PublishSubject.create<Any>()

    /**
     * Pass any event down to event listeners.
     */
    fun publish(event: Any) {
        OLog.d(TAG, "Publishing event: $event")
        publisher.onNext(event)
    }

    /**
     * Listen should return an Observable and not the publisher
     * Using ofType we filter only events that match that class type
     */
    fun <T> listen(eventType: Class<T>): Observable<T> =
        publisher.ofType(eventType)
}
