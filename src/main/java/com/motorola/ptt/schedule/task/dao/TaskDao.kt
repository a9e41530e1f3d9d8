/*
 * Declares Room reads and deletes over the task table, alongside the insert, update and delete
 * inherited from BaseDao.
 */
package com.motorola.ptt.schedule.task.dao

import androidx.room.Dao
import androidx.room.Query
import com.motorola.ptt.database.dao.BaseDao
import com.motorola.ptt.schedule.task.model.Task

@Dao
interface TaskDao : BaseDao<Task> {

    /**
     * Dates are yyyy-MM-dd strings, so BETWEEN compares them in calendar order; both bounds are
     * included.
     */
    @Query("SELECT * FROM task WHERE date BETWEEN :startDate AND :endDate ORDER BY start_timestamp ASC")
    fun selectBetween(startDate: String, endDate: String): List<Task>

    /**
     * Returns null when nothing matches. If several rows match, which one comes back is not fixed,
     * because the query has no ORDER BY.
     */
    @Query("SELECT * FROM task WHERE date BETWEEN :startDate AND :endDate AND remote_id = :remoteId")
    fun selectBetweenDateByRemoteId(startDate: String, endDate: String, remoteId: Long): Task?

    @Query("DELETE FROM task WHERE date = :date")
    fun deleteTaskByDate(date: String): Int

    /**
     * Returns the number of rows deleted. A start that sorts after the end deletes nothing.
     */
    @Query("DELETE FROM task WHERE date BETWEEN :startDate AND :endDate")
    fun deleteTaskByDateRange(startDate: String, endDate: String): Int

    @Query("DELETE FROM task WHERE remote_id = :remoteId")
    fun deleteTaskByRemoteId(remoteId: Long)

    @Query("DELETE FROM task")
    fun clearTable()
}
