package com.cynovio.api

import com.google.gson.JsonObject

// Bodies of the form server's API. Properties keep the server's snake_case names, which Gson maps
// by property name.

data class LoginResponse(val access_token: String?)

data class FormsResponse(val forms: List<ServerForm>?)

/**
 * schema is the form's JSON object (form_id, title, sections), kept as the server sent it.
 */
data class ServerForm(
    val form_id: String,
    val title: String,
    val description: String?,
    val version: Int,
    val schema: JsonObject
)

data class GpsData(
    val latitude: Double,
    val longitude: Double,
    val accuracy: Float?,
    val timestamp: String?
)

data class SubmissionPayload(
    val submission_id: String,
    val device_id: String?,
    val form_id: String,
    val form_version: Int,
    val enumerator_name: String,
    val responses: Map<String, Any>,
    val gps: GpsData?,
    val submitted_at: String
)
