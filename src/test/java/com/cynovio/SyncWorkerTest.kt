/*
 * Runs the sync worker end to end through Settings' Sync now button, then checks the local
 * submission rows and what the test server stored. Each test seeds rows through dao and calls
 * syncNow. It then polls with waitFor until row fields or the work state settle, because the work
 * runs asynchronously. The cases are a full upload with a photo, a refused form and a refused
 * photo that stay unsynced with the work queued to retry, and a run with no token that fails.
 */
package com.cynovio

import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.cynovio.database.LocalSubmission
import com.cynovio.ui.SettingsActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import java.io.File

class SyncWorkerTest : AppTest() {
    /**
     * Each test inserts this one row, changed by copy where a case needs another id, form or
     * photo.
     */
    private val row = LocalSubmission(submissionId = "local-1", formId = "household_survey", enumeratorName = "Jane",
        responses = """{"respondent_name":"Amina","age":34}""", latitude = -1.2921, longitude = 36.8219,
        gpsAccuracy = 4f, gpsTimestamp = 1_700_000_000_000, isSubmitted = true, isDraft = false)

    /** Taps Settings' Sync now, lets the enqueued work run and returns a reader of its state. */
    private fun syncNow(): () -> WorkInfo {
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        activity.findViewById<android.view.View>(R.id.btnSyncNow).performClick()
        // single() checks that the click queued exactly one work item under this unique name.
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("CynoVioSync_immediate").get().single()
        // Marks the work's constraints as met so the test driver runs it now.
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(work.id)
        // The returned reader fetches fresh WorkInfo on each call, so waitFor can poll it.
        return { WorkManager.getInstance(app).getWorkInfoById(work.id).get() }
    }

    @Test
    fun uploadsSubmissionAndPhotoThenMarksItSynced() {
        loggedIn()
        // The bytes include 0xFF, NUL, CR and LF, so the byte comparison below shows the multipart
        // upload changed nothing.
        val photo = File(app.filesDir, "PHOTO_1.jpg").apply { writeBytes(byteArrayOf(1, 2, 3, -1, 0, 13, 10)) }
        dao { submissionDao().insert(row.copy(photoPath = photo.path)) }
        val work = syncNow()
        waitFor("synced") { dao { submissionDao().getById("local-1")!!.isSynced } }
        waitFor("success") { work().state == WorkInfo.State.SUCCEEDED }

        val (serverId, payload) = server.submissions.entries.single()
        assertEquals("local-1", payload["submission_id"].asString)
        assertEquals(36.8219, payload["gps"].asJsonObject["longitude"].asDouble, 0.0)
        // A gpsTimestamp of 1_700_000_000_000 ms must arrive as an ISO-8601 UTC string to the
        // second.
        assertEquals("2023-11-14T22:13:20Z", payload["gps"].asJsonObject["timestamp"].asString)
        assertArrayEquals(photo.readBytes(), File(serverData, "media/$serverId/photo/PHOTO_1.jpg").readBytes())
    }

    @Test
    fun refusedSubmissionOrPhotoStaysUnsyncedWithItsError() {
        loggedIn()
        File(serverData, "media").writeText("") // the server can't store media, so it answers 400
        val photo = File(app.filesDir, "PHOTO_2.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        dao {
            // The server has no such form, so it refuses local-1, while local-2 posts but its
            // photo is refused.
            submissionDao().insert(row.copy(formId = "unknown_form"))
            submissionDao().insert(row.copy(submissionId = "local-2", photoPath = photo.path))
        }
        val work = syncNow()
        waitFor("attempts") { dao { listOf("local-1", "local-2").all { submissionDao().getById(it)!!.syncAttempts == 1 } } }
        // ENQUEUED with one run attempt means the worker asked for a retry instead of failing or
        // succeeding.
        waitFor("retry") { work().run { state == WorkInfo.State.ENQUEUED && runAttemptCount == 1 } }
        val (refused, noPhoto) = dao { listOf(submissionDao().getById("local-1")!!, submissionDao().getById("local-2")!!) }
        assertFalse(refused.isSynced || noPhoto.isSynced)
        assertTrue(refused.syncError, refused.syncError!!.contains("Unknown form_id"))
        assertEquals("Failed to upload photo: HTTP 400", noPhoto.syncError)
    }

    @Test
    fun runWithoutTokenFailsAndLeavesRowsAlone() {
        // Sets a server but never logs in, so no token is stored.
        settings("server_url" to server.url)
        dao { submissionDao().insert(row) }
        val work = syncNow()
        waitFor("failure") { work().state == WorkInfo.State.FAILED }
        // Zero attempts shows the worker stopped before touching any row.
        assertEquals(0, dao { submissionDao().getById("local-1")!!.syncAttempts })
    }
}
