/*
 * Room queries over stored report templates: wipe them, fetch those with one creation date, or
 * list all of them by creation date.
 */
package com.motorola.ptt.report.dao

import androidx.room.Dao
import androidx.room.Query
import com.motorola.ptt.database.dao.BaseDao
import com.motorola.ptt.report.model.ReportTemplate

@Dao
interface ReportTemplateDao : BaseDao<ReportTemplate> {

    @Query("DELETE FROM report_template")
    fun clearTable(): Int

    @Query("SELECT * FROM report_template WHERE creation_date = :date")
    fun getTemplates(date: String?): List<ReportTemplate>

    @Query("SELECT * FROM report_template ORDER BY creation_date DESC")
    fun getSortedTemplates(): List<ReportTemplate>
}
