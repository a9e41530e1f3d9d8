/*
 * Declares Room reads over task_activity_event, each sorted by finish_timestamp from oldest to
 * newest. Rows with a NULL finish timestamp come first, because SQLite sorts NULL lowest.
 */
package com.motorola.ptt.schedule.task.dao

import androidx.room.Dao
import androidx.room.Query
import com.motorola.ptt.database.dao.BaseDao
import com.motorola.ptt.schedule.task.model.TaskActivityEvent

@Dao
interface TaskActivityEventDao : BaseDao<TaskActivityEvent> {

    @Query("SELECT * FROM task_activity_event WHERE activity_id = :taskActivityId ORDER BY finish_timestamp ASC")
    fun selectByActivityId(taskActivityId: Long): List<TaskActivityEvent>

    /**
     * Both overloads default to pending events. Passing false returns the non-pending events
     * instead.
     */
    @Query("SELECT * FROM task_activity_event WHERE is_pending = :isPending AND activity_id = :taskActivityId ORDER BY finish_timestamp ASC")
    fun selectPendingTaskActivityEvents(taskActivityId: Long, isPending: Boolean = true): List<TaskActivityEvent>

    @Query("SELECT * FROM task_activity_event WHERE is_pending = :isPending ORDER BY finish_timestamp ASC")
    fun selectPendingTaskActivityEvents(isPending: Boolean = true): List<TaskActivityEvent>
}
