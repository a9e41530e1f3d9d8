/*
 * Room queries over the survey table: lookups by form, pending rows, the highest id and two kinds
 * of deletion, with whole-row inserts, updates and deletes inherited from BaseDao.
 */
package com.motorola.ptt.schedule.trade.survey.dao

import androidx.room.Dao
import androidx.room.Query
import com.motorola.ptt.database.dao.BaseDao
import com.motorola.ptt.schedule.trade.survey.model.Survey

@Dao
interface SurveyDao : BaseDao<Survey> {

    /**
     * Several surveys may share one form, so a list comes back, empty when none match.
     */
    @Query("SELECT * FROM survey WHERE form_id = :formId")
    fun selectByFormId(formId: Long): List<Survey>

    @Query("SELECT * FROM survey WHERE form_id IN (:formIds)")
    fun selectByFormIdList(formIds: List<Long>): List<Survey>

    @Query("SELECT * FROM survey WHERE is_pending = 1")
    fun selectPending(): List<Survey>

    @Query("SELECT MAX(id) FROM survey")
    fun latestId(): Long

    /**
     * A draft is a survey still being worked on that is not waiting to be sent.
     */
    @Query("DELETE FROM survey WHERE form_id IN (:formIds) AND is_working = 1 AND is_pending = 0")
    fun deleteDraftsByFormId(formIds: List<Long>)

    @Query("DELETE FROM survey")
    fun clearTable()
}
