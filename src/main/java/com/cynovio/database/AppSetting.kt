package com.cynovio.database

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One key/value pair of app state: server_url, auth_token, username, enumerator_name and the path of
 * a photo being taken.
 */
@Entity(tableName = "settings")
data class AppSetting(
    @PrimaryKey val key: String,
    val value: String
)
