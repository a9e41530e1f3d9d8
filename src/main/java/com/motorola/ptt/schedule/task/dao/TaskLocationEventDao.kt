/*
 * Declares the task_location_event reads and a full-table delete on top of BaseDao's writes;
 * pending rows come back oldest first.
 */
package com.motorola.ptt.schedule.task.dao

import androidx.room.Dao
import androidx.room.Query
import com.motorola.ptt.database.dao.BaseDao
import com.motorola.ptt.schedule.task.model.TaskLocationEvent

@Dao
interface TaskLocationEventDao : BaseDao<TaskLocationEvent> {

    @Query("SELECT * FROM task_location_event WHERE is_pending = 1 ORDER BY timestamp ASC")
    fun selectPending(): List<TaskLocationEvent>

    @Query("DELETE FROM task_location_event")
    fun clearTable()
}
