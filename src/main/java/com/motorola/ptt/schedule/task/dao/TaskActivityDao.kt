/*
 * Declares Room reads over task_activity on top of the insert, update and delete inherited from
 * BaseDao; selectById returns null when no row matches, including when the id is null.
 */
package com.motorola.ptt.schedule.task.dao

import androidx.room.Dao
import androidx.room.Query
import com.motorola.ptt.database.dao.BaseDao
import com.motorola.ptt.schedule.task.model.TaskActivity

@Dao
interface TaskActivityDao : BaseDao<TaskActivity> {

    @Query("SELECT * FROM task_activity WHERE task_id = :taskId")
    fun selectByTaskId(taskId: Long): List<TaskActivity>

    @Query("SELECT * FROM task_activity WHERE id = :id")
    fun selectById(id: Long?): TaskActivity?
}
