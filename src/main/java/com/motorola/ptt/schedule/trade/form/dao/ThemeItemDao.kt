/*
 * Declares the theme-row queries: one form's themes, with no ORDER BY so row order is left to
 * SQLite, plus a table wipe.
 */
package com.motorola.ptt.schedule.trade.form.dao

import androidx.room.Dao
import androidx.room.Query
import com.motorola.ptt.database.dao.BaseDao
import com.motorola.ptt.schedule.trade.form.model.ThemeItem

@Dao
interface ThemeItemDao : BaseDao<ThemeItem> {

    @Query("SELECT * FROM theme_item WHERE form_id = :formId")
    fun selectByFormId(formId: Long): List<ThemeItem>

    @Query("DELETE FROM theme_item")
    fun clearTable()
}
