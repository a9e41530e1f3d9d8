/*
 * Serializes an Evidence to a JSON string and parses it back with Gson, creating a new Gson
 * instance on each call.
 */
package com.motorola.ptt.database.converters

import com.google.gson.Gson
import com.motorola.ptt.schedule.workday.model.Evidence

object EvidenceConverter {
    @JvmStatic
    fun toEvidence(value: String): Evidence = Gson().fromJson(value, Evidence::class.java)

    @JvmStatic
    fun toString(evidence: Evidence): String = Gson().toJson(evidence)
}
