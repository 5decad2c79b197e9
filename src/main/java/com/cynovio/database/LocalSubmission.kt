package com.cynovio.database

import androidx.room.Entity
import androidx.room.PrimaryKey

// ─────────────────────────────────────────────────────────────────────────────
// Submission entity — saved locally before server sync
// ─────────────────────────────────────────────────────────────────────────────

@Entity(tableName = "submissions")
data class LocalSubmission(
    @PrimaryKey val submissionId: String,
    val formId: String,
    val formVersion: Int = 1,
    val enumeratorName: String,
    val responses: String,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val gpsAccuracy: Float? = null,
    val gpsTimestamp: Long? = null,
    val photoPath: String? = null,
    val audioPath: String? = null,
    val submittedAt: Long = System.currentTimeMillis(),
    val deviceId: String = "",
    val isSynced: Boolean = false,            // false = not yet uploaded to server
    val isSubmitted: Boolean = false,
    val isDraft: Boolean = true,
    val syncError: String? = null,
    val syncAttempts: Int = 0
)
