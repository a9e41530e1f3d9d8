/*
 * Deletes phone rows for one profile or for all profiles. A null profileUfmi deletes nothing,
 * because = never matches NULL.
 */
package com.motorola.ptt.database.dao

import androidx.room.Dao
import androidx.room.Query
import com.motorola.ptt.model.profile.Phone

@Dao
interface PhoneDao : BaseDao<Phone> {

    @Query("DELETE FROM phone WHERE profile_ufmi = :profileUfmi")
    fun deleteByProfileUfmi(profileUfmi: String?)

    @Query("DELETE FROM phone")
    fun clearTable()
}
