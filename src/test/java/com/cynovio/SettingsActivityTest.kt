/*
 * Tests SettingsActivity in three parts. Saving needs a server URL and keeps the URL and the
 * enumerator name, and the eye button toggles whether the password is shown. Login against the
 * form server stores the token, the name and the cached forms before opening home, and a refused
 * or unreachable login reports the HTTP code or a connection error.
 */
package com.cynovio

import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.widget.EditText
import com.cynovio.ui.MainActivity
import com.cynovio.ui.SettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class SettingsActivityTest : AppTest() {
    /**
     * The screen counts as loaded once the Total submissions line shows, because its values come
     * from Room off the main thread.
     */
    private fun open() = Robolectric.buildActivity(SettingsActivity::class.java).setup().get().also { activity ->
        waitFor("settings") { texts(activity).any { it.startsWith("Total submissions") } }
    }
    private fun SettingsActivity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    @Test
    fun saveStoresUrlAndNameAndTheEyeShowsThePassword() {
        val activity = open()
        activity.findViewById<android.view.View>(R.id.btnSaveSettings).performClick()
        // With no URL, nothing is stored and a toast says why.
        assertEquals("Server URL is required", ShadowToast.getTextOfLatestToast())
        assertNull(dao { settingsDao().get("server_url") })

        activity.type(R.id.etServerUrl, "https://forms.example.org")
        activity.type(R.id.etEnumeratorName, "Jane Wanjiru")
        activity.findViewById<android.view.View>(R.id.btnSaveSettings).performClick()
        waitFor("saved") { ShadowToast.getTextOfLatestToast() == "Settings saved" }

        val again = open()
        // A new activity must read the saved values back.
        waitFor("reloaded") { again.findViewById<EditText>(R.id.etServerUrl).text.toString() == "https://forms.example.org" }
        assertEquals("Jane Wanjiru", again.findViewById<EditText>(R.id.etEnumeratorName).text.toString())

        val password = again.findViewById<EditText>(R.id.etPassword)
        // Each press flips the transformation: first to plain text, then back to hidden.
        again.findViewById<android.view.View>(R.id.btnTogglePassword).performClick()
        assertTrue(password.transformationMethod is HideReturnsTransformationMethod)
        again.findViewById<android.view.View>(R.id.btnTogglePassword).performClick()
        assertTrue(password.transformationMethod is PasswordTransformationMethod)
    }

    @Test
    fun loginStoresTokenAndFormsThenOpensHome() {
        val activity = open()
        // The URL is typed without a trailing slash, which ApiClient adds back.
        activity.type(R.id.etServerUrl, server.url.removeSuffix("/"))
        activity.type(R.id.etUsername, "enumerator")
        activity.type(R.id.etPassword, "secret")
        activity.findViewById<android.view.View>(R.id.btnLogin).performClick()
        // Login ends by starting the home screen, and peeking leaves the intent for the check
        // below.
        waitFor("home") { shadowOf(activity).peekNextStartedActivity() != null }

        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(dao { settingsDao().get("auth_token") }!!.isNotEmpty())
        // The username is also stored as the enumerator name.
        assertEquals("enumerator", dao { settingsDao().get("enumerator_name") })
        // Login also downloads the server's forms into the local cache.
        assertEquals(listOf("Household Survey"), dao { formDao().getAll() }.map { it.title })
    }

    @Test
    fun refusedAndUnreachableLoginsSayWhy() {
        val activity = open()
        val login = activity.findViewById<android.widget.Button>(R.id.btnLogin)
        activity.type(R.id.etServerUrl, server.url)
        activity.type(R.id.etUsername, "enumerator")
        activity.type(R.id.etPassword, "wrong")
        login.performClick()
        // The button is disabled while a request runs, so it being enabled again marks the end of
        // the attempt.
        waitFor("refusal") { login.isEnabled }
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Login failed: 401"))

        // Port 0 takes a free port, and the server is stopped at once, which leaves a URL that
        // nothing answers.
        val closed = formserver.FormServer(0, emptyMap(), serverData, serverData).start().apply { stop() }.url
        activity.type(R.id.etServerUrl, closed)
        activity.type(R.id.etPassword, "secret")
        login.performClick()
        waitFor("connection error") { login.isEnabled }
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Connection error"))
        // Neither failed login may store a token.
        assertNull(dao { settingsDao().get("auth_token") })
    }
}
