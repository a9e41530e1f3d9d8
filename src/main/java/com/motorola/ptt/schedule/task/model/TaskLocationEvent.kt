/*
 * Defines the Room entity for TASK_LOCATION_EVENT. Each row records a timestamped location
 * category for a task, linked by both a local and a remote task id, each indexed, plus a pending
 * flag.
 */
package com.motorola.ptt.schedule.task.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "TASK_LOCATION_EVENT",
    indices = [Index("task_id"), Index("remote_task_id")]
)
data class TaskLocationEvent(

    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "id")
    var id: Long? = null,

    @ColumnInfo(name = "task_id")
    var taskId: Long? = null,

    @ColumnInfo(name = "remote_task_id")
    var taskRemoteId: Long? = null,

    @ColumnInfo(name = "epoch_timestamp")
    var timestamp: Long? = null,

    @ColumnInfo(name = "pending")
    var isPending: Boolean = false,

    @ColumnInfo(name = "category")
    var category: TaskLocationEventCategory = TaskLocationEventCategory.UNDEFINED

)
