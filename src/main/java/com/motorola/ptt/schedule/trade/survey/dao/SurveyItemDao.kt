/*
 * Room queries over survey_answer: lookups by form or by survey, and deletions by survey, by
 * answer text, by question and for the whole table, with row inserts, updates and deletes
 * inherited from BaseDao.
 */
package com.motorola.ptt.schedule.trade.survey.dao

import androidx.room.Dao
import androidx.room.Query
import com.motorola.ptt.database.dao.BaseDao
import com.motorola.ptt.schedule.trade.form.model.SurveyAnswer

@Dao
interface SurveyItemDao : BaseDao<SurveyAnswer> {

    @Query("DELETE FROM survey_answer WHERE survey_id = :surveyId")
    fun deleteBySurveyId(surveyId: Long)

    /**
     * With a null answer the SQL compares answer = NULL, which is never true, so nothing is
     * deleted.
     */
    @Query("DELETE FROM survey_answer WHERE answer = :answer")
    fun deleteByAnswer(answer: String?)

    /**
     * Returns how many answer rows were removed.
     */
    @Query("DELETE FROM survey_answer")
    fun clearTable(): Int

    @Query("SELECT * FROM survey_answer WHERE form_id = :formId")
    fun findByFormId(formId: Long): List<SurveyAnswer>

    @Query("SELECT * FROM survey_answer WHERE survey_id = :surveyId")
    fun selectBySurveyId(surveyId: Long): List<SurveyAnswer>

    /**
     * An answer is deleted only if its question id is in the first list and its survey id is in
     * the second.
     */
    @Query("DELETE FROM survey_answer WHERE remote_question_id IN (:remoteQuestionId) AND survey_id IN (:surveyIds)")
    fun deleteByQuestionId(remoteQuestionId: List<Long>, surveyIds: List<Long>)
}
