/*
 * Room DAO over the Form table, adding date, point-of-sale, remote-id and local-id queries to
 * those BaseDao supplies. Each delete or update returns how many rows it changed, and markAsSent
 * sets the sent flag of one row.
 */
package com.motorola.ptt.schedule.trade.form.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Transaction
import com.motorola.ptt.database.dao.BaseDao
import com.motorola.ptt.schedule.trade.form.model.Form

@Dao
interface FormDao: BaseDao<Form> {
    @Transaction
    @Query("DELETE FROM Form WHERE Form.date = :date")
    fun delete(date:String):Int
    @Transaction
    @Query("DELETE FROM Form")
    fun clearTable():Int
    @Transaction
    @Query("UPDATE Form SET is_sent = 1 WHERE Form.id = :formId")
    fun markAsSent(formId: Long) :Int
    @Transaction
    @Query("SELECT * FROM Form WHERE Form.date = :date" )
    fun select(date:String): List<Form>
    /**
     * Room expands the list into the IN clause, so an empty list matches no rows.
     */
    @Transaction
    @Query("SELECT * FROM Form WHERE Form.remote_id IN (:formRemoteIdList)" )
    fun selectByRemoteId(formRemoteIdList: List<Long>): List<Form>
    @Transaction
    @Query("SELECT * FROM Form WHERE Form.date = :date AND Form.pos_id = :posId" )
    fun select(date:String , posId: Long): List<Form>
    @Transaction
    @Query("DELETE FROM Form WHERE Form.date = :date AND Form.pos_id = :posId" )
    fun delete(date:String , posId: Long): Int
    /**
     * Returns null when no row has this local id.
     */
    @Transaction
    @Query("SELECT * FROM Form WHERE Form.id = :formId" )
    fun selectById(formId: Long): Form?
}
