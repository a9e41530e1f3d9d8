/*
 * Room queries over workday_event that return one workday's events, or every pending event, oldest
 * first.
 */
package com.motorola.ptt.schedule.workday.dao

import androidx.room.Dao
import androidx.room.Query
import com.motorola.ptt.database.dao.BaseDao
import com.motorola.ptt.schedule.workday.model.WorkdayEvent

@Dao
interface WorkdayEventDao : BaseDao<WorkdayEvent> {

    /**
     * A null workdayId compares workday_id = NULL, so no rows come back.
     */
    @Query("SELECT * FROM workday_event WHERE workday_id = :workdayId ORDER BY timestamp ASC")
    fun selectByWorkday(workdayId: Long?): List<WorkdayEvent>

    @Query("SELECT * FROM workday_event WHERE is_pending = 1 ORDER BY timestamp ASC")
    fun selectPendingWorkdayEvents(): List<WorkdayEvent>
}
