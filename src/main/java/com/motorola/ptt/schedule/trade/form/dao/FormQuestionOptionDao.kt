/*
 * Declares the option-row queries: one question's options sorted by question_order, plus a table
 * wipe, on top of the inherited insert, update and delete.
 */
package com.motorola.ptt.schedule.trade.form.dao

import androidx.room.Dao
import androidx.room.Query
import com.motorola.ptt.database.dao.BaseDao
import com.motorola.ptt.schedule.trade.form.model.FormQuestionOption

@Dao
interface FormQuestionOptionDao : BaseDao<FormQuestionOption> {

    @Query("SELECT * FROM form_question_option WHERE question_id = :formQuestionId ORDER BY question_order ASC")
    fun selectByFormQuestionId(formQuestionId: Long): List<FormQuestionOption>

    @Query("DELETE FROM form_question_option")
    fun clearTable()
}
