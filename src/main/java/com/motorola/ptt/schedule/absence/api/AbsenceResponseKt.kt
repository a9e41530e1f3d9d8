/*
 * Flattens every response's per-day absences into a single list, keeping input order.
 */
@file:JvmName("AbsenceResponseKt")

package com.motorola.ptt.schedule.absence.api

import com.motorola.ptt.schedule.absence.model.Absence

fun List<AbsenceResponse>.toAbsences(): List<Absence> {
    return this.map { it.toAbsences() }.flatten()
}
