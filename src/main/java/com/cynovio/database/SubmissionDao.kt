/*
 * Queries and updates locally saved submissions by their draft, submitted and sync flags. Flow
 * methods emit again whenever the submissions table changes, so observers get live lists and
 * counts, while suspend methods return one snapshot. A sync pass reads getUnsynced, then calls
 * markSynced or markSyncFailed for each row.
 */
package com.cynovio.database

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface SubmissionDao {
    // ── Drafts ────────────────────────────────────────────────────────────────

    @Query("SELECT * FROM submissions WHERE isDraft = 1 ORDER BY submittedAt DESC")
    suspend fun getDrafts(): List<LocalSubmission>

    @Query("SELECT * FROM submissions WHERE isDraft = 1 ORDER BY submittedAt DESC")
    fun getDraftsFlow(): Flow<List<LocalSubmission>>

    @Query("SELECT COUNT(*) FROM submissions WHERE isDraft = 1")
    fun getDraftCount(): Flow<Int>

    // ── Submitted ─────────────────────────────────────────────────────────────

    @Query("SELECT * FROM submissions WHERE isSubmitted = 1 ORDER BY submittedAt DESC")
    suspend fun getSubmitted(): List<LocalSubmission>

    /**
     * Oldest first, so a caller walking this list handles the earliest submissions first; rows
     * must be both submitted and unsynced.
     */
    @Query("SELECT * FROM submissions WHERE isSubmitted = 1 AND isSynced = 0 ORDER BY submittedAt ASC")
    suspend fun getUnsynced(): List<LocalSubmission>

    @Query("SELECT * FROM submissions WHERE isSubmitted = 1 ORDER BY submittedAt DESC")
    fun getSubmittedFlow(): Flow<List<LocalSubmission>>

    @Query("SELECT COUNT(*) FROM submissions WHERE isSubmitted = 1 AND isSynced = 0")
    fun getUnsyncedCount(): Flow<Int>

    // ── All ───────────────────────────────────────────────────────────────────

    @Query("SELECT * FROM submissions ORDER BY submittedAt DESC LIMIT :limit")
    suspend fun getRecent(limit: Int = 50): List<LocalSubmission>

    /**
     * Counts every submitted row, whether synced or not, unlike getUnsyncedCount.
     */
    @Query("SELECT COUNT(*) FROM submissions WHERE isSubmitted = 1")
    suspend fun getTotalCount(): Int

    @Query("SELECT * FROM submissions WHERE submissionId = :id")
    suspend fun getById(id: String): LocalSubmission?

    // ── Write ─────────────────────────────────────────────────────────────────

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(submission: LocalSubmission)

    /**
     * Matches rows by primary key, so a submission not yet in the table is left untouched, unlike
     * insert, which replaces.
     */
    @Update
    suspend fun update(submission: LocalSubmission)

    @Delete
    suspend fun delete(submission: LocalSubmission)

    /**
     * Removes a row by id alone, without needing the full entity that delete takes.
     */
    @Query("DELETE FROM submissions WHERE submissionId = :id")
    suspend fun deleteById(id: String)

    // ── Sync helpers ──────────────────────────────────────────────────────────

    @Query("UPDATE submissions SET isSynced = 1, syncError = NULL WHERE submissionId = :id")
    suspend fun markSynced(id: String)

    /**
     * Leaves isSynced false and increments syncAttempts (2 becomes 3), so a failed row still shows
     * up in getUnsynced.
     */
    @Query("UPDATE submissions SET syncError = :error, syncAttempts = syncAttempts + 1 WHERE submissionId = :id")
    suspend fun markSyncFailed(id: String, error: String)
}
