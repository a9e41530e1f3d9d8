/*
 * Room entity for one locally stored form, keyed by a generated local id, with remoteId for the
 * server's id.
 */
package com.motorola.ptt.schedule.trade.form.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey

/**
 * A null id lets Room generate the key on insert. The formQuestions and themeItems fields are
 * ignored by Room, so it does not store them, and they keep their empty-list defaults unless code
 * fills them.
 */
@Entity
data class Form(
    @PrimaryKey(autoGenerate = true) var id: Long? = null,
    @ColumnInfo(name = "remote_id") var remoteId: Long? = null,
    @ColumnInfo(name = "date") var date: String? = null,
    @ColumnInfo(name = "title") var title: String? = null,
    @ColumnInfo(name = "description") var description: String? = null,
    @ColumnInfo(name = "is_mandatory") var isMandatory: Boolean? = false,
    @ColumnInfo(name = "theme") var theme : FormTheme = FormTheme.UNDEFINED,
    @ColumnInfo(name = "isSent") var isSent: Boolean? = false,
    @ColumnInfo(name = "pos_id") var posId: Long? = null,
    @Ignore var formQuestions: List<FormQuestion> = listOf<FormQuestion>(),
    @Ignore var themeItems: List<ThemeItem> = listOf<ThemeItem>(),
    @ColumnInfo(name = "has_goal") var hasGoal: Boolean = false,
    @ColumnInfo(name = "allows_multiple_answers") var allowsMultipleAnswers: Boolean = true,
    @ColumnInfo(name = "version") var version: Int = 0)
