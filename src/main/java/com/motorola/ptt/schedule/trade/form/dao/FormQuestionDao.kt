/*
 * Declares the question-row queries, adding lookups by form and by key and a table wipe to the
 * inherited insert, update and delete.
 */
package com.motorola.ptt.schedule.trade.form.dao

import androidx.room.Dao
import androidx.room.Query
import com.motorola.ptt.database.dao.BaseDao
import com.motorola.ptt.schedule.trade.form.model.FormQuestion

@Dao
interface FormQuestionDao : BaseDao<FormQuestion> {

    /**
     * SQLite sorts a NULL question_order before any number, so unordered questions come first.
     */
    @Query("SELECT * FROM form_question WHERE form_id = :formId ORDER BY question_order ASC")
    fun selectByFormId(formId: Long): List<FormQuestion>

    @Query("SELECT * FROM form_question WHERE id = :id")
    fun selectById(id: Long): FormQuestion?

    @Query("DELETE FROM form_question")
    fun clearTable()
}
