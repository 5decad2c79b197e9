/*
 * Stores string values by key; get returns null for an absent key, and set overwrites any row that
 * has the same key.
 */
package com.cynovio.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface SettingsDao {
    @Query("SELECT value FROM settings WHERE `key` = :key")
    suspend fun get(key: String): String?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun set(setting: AppSetting)

    @Query("DELETE FROM settings WHERE `key` = :key")
    suspend fun delete(key: String)
}
