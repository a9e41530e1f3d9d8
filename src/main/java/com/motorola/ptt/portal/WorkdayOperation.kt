/*
 * Pairs each workday operation with a string id, and FromId builds one lookup table from those
 * ids.
 */
package com.motorola.ptt.portal

enum class WorkdayOperation(val id: String) {
    Start("startJourney"),
    Stop("stopJourney"),
    Skip("skipWorkday"),
    Delay("delayWorkday"),
    EndEarly("endEarly"),
    StartInterval("startInterval"),
    EndInterval("endInterval");

    object FromId {
        private val ids: Map<String, WorkdayOperation> = WorkdayOperation.values().map { it.id to it }.toMap()

        /**
         * Returns null for any id with no exact match.
         */
        operator fun get(id: String): WorkdayOperation? = ids[id]
    }
}
