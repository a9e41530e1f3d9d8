/*
 * Pairs a LiveLocation with its event timestamp and an optional Profile as an Entry. Two entries
 * are equal when either their address or their name matches. The hash comes from the name, or from
 * the address when the name is null.
 */
package com.motorola.ptt.entry

import com.motorola.ptt.model.livelocation.LiveLocation
import com.motorola.ptt.model.profile.Profile

class LiveLocationEntry(crowdAlias: String?, targetAddress: String?, val eventTimestamp: Long, var profile: Profile?, val liveLocation: LiveLocation) : Entry(crowdAlias, targetAddress) {

    override fun equals(other: Any?): Boolean {
        var liveLocationEntry = false
        if (other is LiveLocationEntry) {
            val entry = other as Entry
            // A match on either field is enough, and Kotlin's == treats two nulls as equal.
            if (entry.address == this.address || entry.name == this.name) {
               liveLocationEntry = true
            }
        }
        return liveLocationEntry
    }

    override fun hashCode(): Int {
        var hashCode = 0
        address?.let {
            hashCode = 0 + (it.hashCode() * 7)
        }
        // A non-null name overwrites the address-based value, so both null gives 0.
        name?.let {
            hashCode = it.hashCode() * 3
        }
        return hashCode
    }
}
