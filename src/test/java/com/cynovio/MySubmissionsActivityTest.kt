/*
 * Checks that My Submissions lists only submitted rows, each with a badge for its sync state, and
 * that tapping a row opens a dialog with its GPS, answers and status.
 */
package com.cynovio

import android.widget.ListView
import android.widget.TextView
import com.cynovio.database.LocalSubmission
import com.cynovio.ui.MySubmissionsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class MySubmissionsActivityTest : AppTest() {
    @Test
    fun listsSubmissionsWithSyncBadgesAndShowsOne() {
        dao {
            // Row a is synced, newer and has GPS, and row b is pending and older. The draft must
            // be left out, which gives 2 submissions and 1 synced.
            val row = LocalSubmission(submissionId = "a", formId = "household_survey", enumeratorName = "Jane",
                responses = """{"respondent_name":"Amina"}""", isSubmitted = true, isDraft = false)
            submissionDao().insert(row.copy(submittedAt = 2000, isSynced = true, latitude = -1.2921, longitude = 36.8219))
            submissionDao().insert(row.copy(submissionId = "b", submittedAt = 1000))
            submissionDao().insert(row.copy(submissionId = "draft", isSubmitted = false, isDraft = true))
        }
        val activity = Robolectric.buildActivity(MySubmissionsActivity::class.java).setup().get()
        waitFor("list") { "2 submissions • 1 synced" in texts(activity) }

        val list = activity.findViewById<ListView>(R.id.submissionsList)
        val badges = (0 until list.adapter.count).map {
            list.adapter.getView(it, null, list).findViewById<TextView>(R.id.tvDraftStatus).text.toString()
        }
        // The badges appear in list order, newest first.
        assertEquals(listOf("✓ Synced", "⏳ Pending"), badges)

        list.performItemClick(null, 0, 0)
        val shown = dialogTexts().joinToString("\n")
        // GPS shows five decimals, and the key respondent_name appears as the label Respondent
        // Name.
        assertTrue(shown, "GPS: -1.29210, 36.82190" in shown)
        assertTrue(shown, "Respondent Name:\n  Amina" in shown)
        assertTrue(shown, "Status: ✓ Synced to server" in shown)
    }
}
