package com.cynovio.database

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A cached form. Its schema is kept as a JSON string.
 */
@Entity(tableName = "forms")
data class CachedForm(
    @PrimaryKey val formId: String,
    val title: String,
    val description: String? = null,
    val version: Int = 1,
    val schemaJson: String,           // form schema as JSON
    val cachedAt: Long = System.currentTimeMillis()
)
