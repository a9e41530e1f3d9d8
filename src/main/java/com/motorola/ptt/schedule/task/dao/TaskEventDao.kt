/*
 * Declares the task_event reads on top of BaseDao's writes; both queries return matching rows as a
 * new list, oldest timestamp first.
 */
package com.motorola.ptt.schedule.task.dao

import androidx.room.Dao
import androidx.room.Query
import com.motorola.ptt.database.dao.BaseDao
import com.motorola.ptt.schedule.task.model.TaskEvent

@Dao
interface TaskEventDao : BaseDao<TaskEvent> {

    @Query("SELECT * FROM task_event WHERE task_id = :taskId ORDER BY timestamp ASC")
    fun selectByTask(taskId: Long?): List<TaskEvent>

    @Query("SELECT * FROM task_event WHERE pending = :isPending ORDER BY timestamp ASC")
    fun selectPendingTaskEvents(isPending: Boolean): List<TaskEvent>
}
