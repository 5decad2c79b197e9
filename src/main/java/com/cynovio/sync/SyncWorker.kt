/*
 * Uploads locally stored survey submissions that are not yet synced to a server, as a WorkManager
 * job that runs periodically or on demand while a network is connected. doWork reads the server
 * URL, token and device id from the settings table, then turns each unsynced row into a payload
 * with optional GPS and posts it. After a successful post it uploads the row's photo and audio
 * files and marks the row synced. Failures are recorded per submission, so one bad row does not
 * stop the others.
 */
package com.cynovio.sync

import android.content.Context
import android.provider.Settings
import android.util.Log
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.cynovio.api.ApiClient
import com.cynovio.api.CynoVioApi
import com.cynovio.api.GpsData
import com.cynovio.api.SubmissionPayload
import com.cynovio.database.CynoVioDatabase
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import java.io.IOException
import java.time.Instant
import java.time.format.DateTimeFormatter
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

class SyncWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    companion object {
        const val TAG = "CynoVioSync"

        /**
         * KEEP leaves an already enqueued periodic job under TAG untouched, so calling this
         * repeatedly does not reset its 15-minute schedule. The exponential backoff, starting at 5
         * minutes, applies when doWork returns retry.
         */
        fun schedulePeriodicSync(context: Context) {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            val request = PeriodicWorkRequestBuilder<SyncWorker>(15, TimeUnit.MINUTES)
                .setConstraints(constraints)
                .addTag(TAG)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 5, TimeUnit.MINUTES)
                .build()

            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                TAG,
                ExistingPeriodicWorkPolicy.KEEP,
                request
            )
        }

        /**
         * REPLACE cancels any pending job under this separate unique name and enqueues a fresh
         * one. The periodic job's schedule is left alone.
         */
        fun triggerImmediateSync(context: Context) {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            val request = OneTimeWorkRequestBuilder<SyncWorker>()
                .setConstraints(constraints)
                .addTag(TAG)
                .build()

            WorkManager.getInstance(context).enqueueUniqueWork(
                "${TAG}_immediate",
                ExistingWorkPolicy.REPLACE,
                request
            )
        }
    }

    private val db = CynoVioDatabase.getInstance(applicationContext)
    private val gson = Gson()

    override suspend fun doWork(): Result {
        // A missing server URL or token ends the run with failure rather than retry, because
        // nothing can be sent without them.
        val serverUrl = db.settingsDao().get("server_url") ?: return Result.failure()
        val token = db.settingsDao().get("auth_token") ?: return Result.failure()
        // A stored device id takes priority, with ANDROID_ID as the fallback. Either value is used
        // only for rows whose own deviceId is empty (see the payload below).
        val deviceId = db.settingsDao().get("device_id")
            ?: Settings.Secure.getString(
                applicationContext.contentResolver,
                Settings.Secure.ANDROID_ID
            )

        val unsynced = db.submissionDao().getUnsynced()
        if (unsynced.isEmpty()) return Result.success()

        Log.d(TAG, "Syncing ${unsynced.size} submissions to $serverUrl")

        val api = ApiClient.getApi(serverUrl)
        val auth = "Bearer $token"
        var failures = 0

        for (sub in unsynced) {
            try {
                // Responses are stored as a JSON string and parsed into a map here. Gson yields
                // JSON numbers as Double. Malformed JSON throws into the catch below, which marks
                // only this row failed.
                val responsesType = object : TypeToken<Map<String, Any>>() {}.type
                val responses: Map<String, Any> = gson.fromJson(sub.responses, responsesType)

                // GPS is sent only when both coordinates exist; accuracy and timestamp may still
                // be null. Epoch milliseconds become an ISO-8601 UTC string, so 0 becomes
                // 1970-01-01T00:00:00Z.
                val gps = if (sub.latitude != null && sub.longitude != null) {
                    GpsData(
                        latitude = sub.latitude,
                        longitude = sub.longitude,
                        accuracy = sub.gpsAccuracy,
                        timestamp = sub.gpsTimestamp?.let {
                            DateTimeFormatter.ISO_INSTANT.format(
                                Instant.ofEpochMilli(it)
                            )
                        }
                    )
                } else null

                val payload = SubmissionPayload(
                    submission_id = sub.submissionId,
                    device_id = sub.deviceId.ifEmpty { deviceId },
                    form_id = sub.formId,
                    form_version = sub.formVersion,
                    enumerator_name = sub.enumeratorName,
                    responses = responses,
                    gps = gps,
                    submitted_at = DateTimeFormatter.ISO_INSTANT.format(
                        Instant.ofEpochMilli(sub.submittedAt)
                    )
                )

                val response = api.submitForm(payload, auth)

                if (response.isSuccessful) {
                    // Media is attached to the id the server returns. If the body or its
                    // submission_id is null, the local submission id is used instead.
                    val mediaId = response.body()?.submission_id ?: sub.submissionId

                    // Upload media files
                    if (sub.photoPath != null) {
                        val photoFile = File(sub.photoPath)
                        if (photoFile.exists()) {
                            uploadMedia(api, auth, mediaId, photoFile, "photo")
                        }
                    }
                    if (sub.audioPath != null) {
                        val audioFile = File(sub.audioPath)
                        if (audioFile.exists()) {
                            uploadMedia(api, auth, mediaId, audioFile, "audio")
                        }
                    }

                    // uploadMedia throws when a photo or audio upload fails: the catch below then
                    // marks the submission failed, and the next run sends it again with its media.
                    db.submissionDao().markSynced(sub.submissionId)
                    Log.d(TAG, "Synced ${sub.submissionId}")
                } else {
                    // A non-2xx reply is stored with the server's error body, or text such as
                    // "HTTP 500" when there is no body. The loop then moves on to the next row.
                    val error = response.errorBody()?.string() ?: "HTTP ${response.code()}"
                    db.submissionDao().markSyncFailed(sub.submissionId, error)
                    failures++
                }
            } catch (e: Exception) {
                db.submissionDao().markSyncFailed(sub.submissionId, e.message ?: "Unknown error")
                failures++
            }
        }

        // The job retries only when every row failed. For example, 3 failures out of 3 returns
        // retry, while 2 out of 3 returns success.
        return if (failures > 0 && failures == unsynced.size) Result.retry()
        else Result.success()
    }

    private suspend fun uploadMedia(
        api: CynoVioApi,
        auth: String,
        submissionId: String,
        file: File,
        type: String
    ) {
        try {
            // Any type other than "photo" is labelled audio/mpeg. The file is streamed from disk
            // under the form field "file", and the submission id and type are sent as plain-text
            // parts.
            val mimeType = if (type == "photo") "image/jpeg" else "audio/mpeg"
            val requestBody = file.asRequestBody(mimeType.toMediaTypeOrNull())
            val part = MultipartBody.Part.createFormData(
                "file", file.name, requestBody
            )
            val idBody = submissionId.toRequestBody("text/plain".toMediaTypeOrNull())
            val typeBody = type.toRequestBody("text/plain".toMediaTypeOrNull())

            val response = api.uploadMedia(idBody, typeBody, part, auth)
            // Both a non-2xx reply and any thrown error are logged and then rethrown to doWork.
            if (!response.isSuccessful) throw IOException("Failed to upload $type: HTTP ${response.code()}")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to upload $type: ${e.message}")
            throw e
        }
    }
}
