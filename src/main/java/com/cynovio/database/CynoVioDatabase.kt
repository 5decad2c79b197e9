package com.cynovio.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

// ─────────────────────────────────────────────────────────────────────────────
// Database
// ─────────────────────────────────────────────────────────────────────────────

@Database(
    entities = [CachedForm::class, LocalSubmission::class, AppSetting::class],
    version = 1,
    exportSchema = false
)
/**
 * Any change to these entities needs a version bump.
 */
abstract class CynoVioDatabase : RoomDatabase() {
    abstract fun formDao(): FormDao
    abstract fun submissionDao(): SubmissionDao
    abstract fun settingsDao(): SettingsDao

    companion object {
        @Volatile private var INSTANCE: CynoVioDatabase? = null

        /**
         * The application context is used so the process-wide instance never holds an Activity.
         */
        fun getInstance(context: Context): CynoVioDatabase {
            return INSTANCE ?: synchronized(this) {
                // Checked again inside the lock, so two first callers share one instance. With
                // destructive fallback, bumping the version without a migration drops every
                // table, unsynced submissions included.
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    CynoVioDatabase::class.java,
                    "cynovio.db"
                )
                .fallbackToDestructiveMigration()
                .build()
                .also { INSTANCE = it }
            }
        }
    }
}
