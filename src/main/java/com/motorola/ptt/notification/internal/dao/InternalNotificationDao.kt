/*
 * Room queries on internal_notification that find rows by remote_id or by status. Whole-entity
 * inserts, updates and deletes come from BaseDao.
 */
package com.motorola.ptt.notification.internal.dao

import androidx.room.Dao
import androidx.room.Query
import com.motorola.ptt.database.dao.BaseDao
import com.motorola.ptt.notification.internal.model.InternalNotification
import com.motorola.ptt.notification.internal.model.NotificationStatus

@Dao
interface InternalNotificationDao : BaseDao<InternalNotification> {

    /**
     * status is bound as given, so the text must match the stored form for the status queries to
     * find the row. A remoteId with no row changes nothing.
     */
    @Query("UPDATE internal_notification SET status = :status WHERE remote_id = :remoteId")
    fun changeNotificationStatus(remoteId: Long, status: String?)

    @Query("DELETE FROM internal_notification")
    fun clearTable()

    @Query("SELECT * FROM internal_notification")
    fun selectAll(): List<InternalNotification>

    /**
     * A null status compares as NULL in SQL and matches no row.
     */
    @Query("SELECT * FROM internal_notification WHERE status = :status")
    fun selectByStatus(status: NotificationStatus?): List<InternalNotification>

    @Query("SELECT COUNT(*) FROM internal_notification WHERE status = :status")
    fun getCountNotificationsByStatus(status: String?): Int

    @Query("DELETE FROM internal_notification WHERE remote_id in (:remoteIds)")
    fun removeNotificationsByRemoteId(remoteIds: List<Long>)
}
