/*
 * Room entity for one activity within a task. It is tied to its parent Task row by taskId with
 * cascade delete, so deleting a task deletes its activities. Its events are not stored in this
 * table and stay an empty list until a caller fills them in. lastEvent is then computed from that
 * list.
 */
package com.motorola.ptt.schedule.task.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Ignore
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "TaskActivity",
    indices = [Index(value = ["taskId"], name = "taskId")],
    foreignKeys = [ForeignKey(
        entity = Task::class, parentColumns = ["id"],
        childColumns = ["taskId"], onDelete = ForeignKey.CASCADE
    )]
)
data class TaskActivity (
    @PrimaryKey(autoGenerate = true)
    var id: Long? = null,
    @ColumnInfo(index = true)
    var remoteId: Long? = null,
    @ColumnInfo(index = true, name = "taskId")
    var taskId : Long? = null,
    var remoteTaskId : Long? = null,
    var description: String? = null,
    var evidenceType: TaskActivityEvidenceType = TaskActivityEvidenceType.NONE,
    var status : TaskActivityStatus = TaskActivityStatus.UNCHECKED,

    @Ignore
    var events: List<TaskActivityEvent> = listOf()
){

    // Always derived from the events; the stored value is never read back
    @Ignore
    var lastEvent: TaskActivityEvent? = null
        get() {
            // Keeps only events whose evidence type equals this activity's evidenceType, then
            // takes the latest finishTimestamp, with a missing timestamp treated as -1. For
            // example, matching events finished at 100, null and 250 give the event at 250. If no
            // event matches, the result is null.
            return events
                .filter { it.evidence?.type == evidenceType }
                .maxByOrNull { it.finishTimestamp ?: -1L }
        }
}
