/*
 * Generic contract for single and list variants of insert, update and delete; both update methods
 * carry Room's @Update annotation.
 */
package com.motorola.ptt.database.dao

import androidx.room.Update

interface BaseDao<T> {

    fun insert(entity: T): Long

    @Update
    fun update(entity: T)

    fun delete(entity: T)

    fun insert(entity: List<T>): List<Long>

    @Update
    fun update(entities: List<T>)

    fun delete(entities: List<T>)
}
