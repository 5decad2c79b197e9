package com.cynovio

import android.content.Context
import android.net.ConnectivityManager
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.cynovio.database.LocalSubmission
import com.cynovio.sync.SyncWorker
import com.cynovio.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class MainActivityTest : AppTest() {
    private fun offline() = shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        .setActiveNetworkInfo(null)

    @Test
    fun launcherShowsEmptyHomeAndSchedulesSync() {
        offline()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor("home screen") { "Not logged in • Offline" in texts(activity) }
        val texts = texts(activity)
        assertTrue(texts.toString(), "Welcome, Enumerator" in texts)
        assertTrue(texts.toString(), "No submissions yet. Tap New Form to start." in texts)
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork(SyncWorker.TAG).get()
        assertEquals(WorkInfo.State.ENQUEUED, work.single().state)
    }

    @Test
    fun homeCountsUnsyncedSubmissions() {
        offline()
        settings("enumerator_name" to "Jane Wanjiru", "auth_token" to "t")
        dao {
            repeat(2) {
                submissionDao().insert(LocalSubmission(submissionId = "s$it", formId = "household_survey",
                    enumeratorName = "Jane Wanjiru", responses = "{}", isSubmitted = true, isDraft = false))
            }
        }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor("badges") { "2 Unsynced" in texts(activity) }
        val texts = texts(activity)
        assertTrue(texts.toString(), "Welcome, Jane" in texts)
        assertTrue(texts.toString(), "2 unsynced • Offline" in texts)
        assertEquals(texts.toString(), "2", activity.findViewById<android.widget.TextView>(R.id.tvSyncBadge).text)
        assertEquals(texts.toString(), 2, texts.count { it == "Household Survey" })
        assertEquals(texts.toString(), 2, texts.count { it.endsWith("⏳ Pending") })
    }
}
