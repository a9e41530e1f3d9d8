/*
 * Room queries over the workday table, keyed by local id or by date string, plus reads over a date
 * range and deletions.
 */
package com.motorola.ptt.schedule.workday.dao

import androidx.room.Dao
import androidx.room.Query
import com.motorola.ptt.database.dao.BaseDao
import com.motorola.ptt.schedule.workday.model.Workday

@Dao
interface WorkdayDao : BaseDao<Workday> {

    @Query("DELETE FROM workday")
    fun clearTable()

    /**
     * Returns how many rows were removed, 0 when no workday had that date.
     */
    @Query("DELETE FROM workday WHERE date = :selectedDate")
    fun deleteWorkdayByDate(selectedDate: String?): Int

    @Query("SELECT * FROM workday WHERE id = :id")
    fun select(id: Long): Workday?

    @Query("SELECT * FROM workday WHERE date = :selectedDate")
    fun select(selectedDate: String?): Workday?

    @Query("SELECT * FROM workday")
    fun selectAll(): List<Workday>

    /**
     * BETWEEN compares the date strings as text and includes both ends, so the range follows
     * calendar order only for a sortable format such as yyyy-MM-dd.
     */
    @Query("SELECT * FROM workday WHERE date BETWEEN :startingDate AND :endingDate")
    fun selectBetweenDate(startingDate: String?, endingDate: String?): List<Workday>
}
