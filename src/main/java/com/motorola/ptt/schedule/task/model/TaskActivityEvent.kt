/*
 * Room entity for one event recorded against an activity. It is a child of TaskActivity through
 * activityId with cascade delete. The evidence object is stored in a single column, converted to
 * JSON by TaskActivityEvidenceConverter. isPending is ignored by Room and marked transient, so it
 * lives only in memory.
 */
package com.motorola.ptt.schedule.task.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Ignore
import androidx.room.Index
import androidx.room.PrimaryKey
import androidx.room.TypeConverters
import com.motorola.ptt.schedule.task.remote.TaskActivityEventRequest

@Entity(
    tableName = "TaskActivityEvent",
    indices = [Index(value = ["activityId"], name = "activityId")],
    foreignKeys = [ForeignKey(
        entity = TaskActivity::class, parentColumns = ["id"],
        childColumns = ["activityId"], onDelete = ForeignKey.CASCADE
    )]
)
@TypeConverters(TaskActivityEvidenceConverter::class)
data class TaskActivityEvent(
    @PrimaryKey(autoGenerate = true)
    var id: Long? = null,
    @ColumnInfo(index = true)
    var remoteId: Long? = null,
    @ColumnInfo(index = true)
    var finishTimestamp: Long? = null,
    var remoteActivityId: Long? = null,
    var nextActivityStatus: TaskActivityStatus? = null,
    var evidence: TaskActivityEvidence? = null,
    @ColumnInfo(index = true, name = "activityId")
    var activityId: Long? = null,

    @Ignore
    @Transient
    var isPending: Boolean = false
) {
    /**
     * Builds the upload payload from the remote activity id rather than the local activityId. A
     * null evidence becomes a null evidence field in the request.
     */
    fun toTaskActivityEventRequest(): TaskActivityEventRequest {
        return TaskActivityEventRequest(
            activityId = remoteActivityId,
            finishedAt = finishTimestamp,
            evidence = evidence?.toTaskActivityEvidenceRequest()
        )
    }
}
