/*
 * Room queries for stored absences: read a date range, remove one by server id, or wipe the table.
 */
package com.motorola.ptt.schedule.absence.dao

import androidx.room.Dao
import androidx.room.Query
import com.motorola.ptt.database.dao.BaseDao
import com.motorola.ptt.schedule.absence.model.Absence

@Dao
interface AbsenceDao : BaseDao<Absence> {

    /**
     * BETWEEN includes both bounds.
     */
    @Query("SELECT * FROM absence WHERE date BETWEEN :startDate AND :endDate")
    fun selectByRange(startDate: String, endDate: String): List<Absence>

    @Query("DELETE FROM absence WHERE remote_id = :remoteId")
    fun deleteByRemoteId(remoteId: Long)

    @Query("DELETE FROM absence")
    fun clearTable()
}
