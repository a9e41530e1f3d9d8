/*
 * Declares the Room queries on profile. The @Transaction reads return a ProfileView, which is a
 * row together with its related lists, all loaded in one transaction. The LiveData forms run again
 * whenever a watched table changes. selectProfile gives null for an unknown ufmi, and
 * selectProfiles returns bare rows only for the ufmis that exist.
 */
package com.motorola.ptt.database.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Query
import androidx.room.Transaction
import com.motorola.ptt.model.profile.Profile
import com.motorola.ptt.model.profile.ProfileView

@Dao
interface ProfileDao : BaseDao<Profile> {

    @Transaction
    @Query("SELECT * FROM profile")
    fun select(): LiveData<List<ProfileView>>

    @Transaction
    @Query("SELECT * FROM profile WHERE ufmi = :ufmi")
    fun select(ufmi: String): LiveData<ProfileView>

    @Transaction
    @Query("SELECT * FROM profile WHERE ufmi = :ufmi")
    fun selectProfile(ufmi: String): ProfileView?

    @Query("SELECT * FROM profile WHERE ufmi IN (:ufmis)")
    fun selectProfiles(ufmis: List<String>): MutableList<Profile>

    @Query("DELETE FROM profile")
    fun clearTable()
}
