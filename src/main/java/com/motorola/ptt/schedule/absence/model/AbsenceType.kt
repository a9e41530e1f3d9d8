/*
 * Lists absence kinds and converts between them and their names, with null or unknown names
 * mapping to OTHER.
 */
package com.motorola.ptt.schedule.absence.model

import kotlin.jvm.JvmStatic

enum class AbsenceType {
    VACATION,
    PTO,
    OTHER;

    object Converter {
        @JvmStatic
        fun toAbsenceType(name: String?) = AbsenceType(name)

        @JvmStatic
        fun toString(type: AbsenceType?) = type?.name ?: OTHER.name
    }

    companion object {
        private val fromName = values().map { it.name to it }.toMap()
        /**
         * Only an exact enum name matches; for example, "PTO" gives PTO, while "pto" or null gives
         * OTHER.
         */
        operator fun invoke(name: String?) = name?.let { fromName[it] } ?: OTHER
    }
}
