/*
 * Reads and writes cached form rows; inserting a form whose formId already exists replaces the
 * whole row, so insertOrUpdate also serves as the update path.
 */
package com.cynovio.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface FormDao {
    @Query("SELECT * FROM forms ORDER BY title ASC")
    suspend fun getAll(): List<CachedForm>

    @Query("SELECT * FROM forms WHERE formId = :formId")
    suspend fun getById(formId: String): CachedForm?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertOrUpdate(form: CachedForm)

    @Query("DELETE FROM forms")
    suspend fun clearAll()
}
