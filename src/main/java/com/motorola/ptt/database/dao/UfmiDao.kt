/*
 * Room queries for the ufmi table that delete the rows matching one profile_ufmi value, or every
 * row.
 */
package com.motorola.ptt.database.dao

import androidx.room.Dao
import androidx.room.Query
import com.motorola.ptt.model.profile.Ufmi

@Dao
interface UfmiDao : BaseDao<Ufmi> {

    @Query("DELETE FROM ufmi WHERE profile_ufmi = :profileUfmi")
    fun deleteByProfileUfmi(profileUfmi: String?)

    @Query("DELETE FROM ufmi")
    fun clearTable()
}
