/*
 * Defines the Room entity for the TASK_EVENT table. Each row holds a task status with a timestamp,
 * optional text and photo evidence, a pending flag, and both local and remote ids. Events sort by
 * timestamp, then by status order.
 */
package com.motorola.ptt.schedule.task.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import com.motorola.ptt.util.compareTo

/**
 * Only remote_task_id is indexed here, so queries filtering on task_id scan the table.
 */
@Entity(
    tableName = "TASK_EVENT",
    indices = [Index("remote_task_id")]
)
data class TaskEvent (
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "id")
    var id: Long? = null,

    @ColumnInfo(name = "remote_id")
    var remoteId: Long? = null,

    @ColumnInfo(name = "epoch_timestamp")
    var timestamp: Long? = null,

    @ColumnInfo(name = "status_code")
    var status: TaskStatus = TaskStatus.UNDEFINED,

    @ColumnInfo(name = "text_evidence")
    var textEvidence: String? = null,

    @ColumnInfo(name = "photo_evidence")
    var photoEvidence: String? = null,

    @ColumnInfo(name = "pending")
    var pending: Boolean? = false,

    @ColumnInfo(name = "task_id")
    var taskId: Long? = null,

    @ColumnInfo(name = "remote_task_id")
    var remoteTaskId: Long? = null
): Comparable<TaskEvent>{

    // Events are ordered by timestamp first, then by status order
    private val comparable
        get() : Pair<Long?, Int?>{
            return Pair(this.timestamp, status.order)
        }

    override fun compareTo(other: TaskEvent): Int {
        // The comparison on the pair comes from the imported util extension, so how null
        // timestamps or orders rank is decided there.
        return comparable.compareTo(other.comparable)
    }
}
