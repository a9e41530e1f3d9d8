/*
 * Deletes email rows for one profile or for all profiles. A null profileUfmi deletes nothing,
 * because = never matches NULL.
 */
package com.motorola.ptt.database.dao

import androidx.room.Dao
import androidx.room.Query
import com.motorola.ptt.model.profile.Email

@Dao
interface EmailDao : BaseDao<Email> {

    @Query("DELETE FROM email WHERE profile_ufmi = :profileUfmi")
    fun deleteByProfileUfmi(profileUfmi: String?)

    @Query("DELETE FROM email")
    fun clearTable()
}
