/*
 * Carries a success flag, a submission id and a message as one result value.
 */
package com.cynovio.api

data class SubmissionResponse(
    val success: Boolean,
    val submission_id: String,
    val message: String
)
