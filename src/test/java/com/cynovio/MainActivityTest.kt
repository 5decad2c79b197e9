/*
 * Checks MainActivity's home screen and its New Form picker in four setups: offline with no login,
 * with unsynced rows stored, against a running form server, and with no server configured. Each
 * test builds the activity and runs the main looper until texts that come from Room or the network
 * appear.
 */
package com.cynovio

import android.content.Context
import android.net.ConnectivityManager
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.cynovio.database.LocalSubmission
import com.cynovio.sync.SyncWorker
import com.cynovio.ui.FormActivity
import com.cynovio.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import android.widget.ListView

class MainActivityTest : AppTest() {
    /**
     * With no active network, the status line reads Offline.
     */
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
        // Exactly one sync job is expected under SyncWorker.TAG, and it is still waiting to run.
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork(SyncWorker.TAG).get()
        assertEquals(WorkInfo.State.ENQUEUED, work.single().state)
    }

    @Test
    fun homeCountsUnsyncedSubmissions() {
        offline()
        // With a token stored, the status line no longer reads Not logged in. The greeting uses
        // only the first word of the name.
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
        // Both rows show the Household Survey title and a Pending badge.
        assertEquals(texts.toString(), 2, texts.count { it == "Household Survey" })
        assertEquals(texts.toString(), 2, texts.count { it.endsWith("⏳ Pending") })
    }

    @Test
    fun newFormFetchesTheServersFormsIntoThePicker() {
        // loggedIn starts the form server, so the picker fetches its forms from it.
        loggedIn()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<android.view.View>(R.id.cardNewForm).performClick()
        waitFor("picker") { ShadowDialog.getLatestDialog()?.findViewById<ListView>(R.id.formPickerList) != null }

        val list = ShadowDialog.getLatestDialog().findViewById<ListView>(R.id.formPickerList)
        // Picker items are pairs of form id and title, and the started intent carries the id as
        // form_id.
        assertEquals("household_survey" to "Household Survey", list.adapter.getItem(0))
        list.performItemClick(null, 0, 0)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(FormActivity::class.java.name, started.component!!.className)
        assertEquals("household_survey", started.getStringExtra("form_id"))
    }

    @Test
    fun newFormWithoutServerSaysSo() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // With no settings stored, the forms tab reports that no server is configured.
        activity.findViewById<android.view.View>(R.id.navForms).performClick()
        waitFor("dialog") { "No server configured. Go to Settings." in dialogTexts() }
    }
}
