/*
 * Runs the settings screen: it fills the text fields from stored key–value settings, saves the
 * server URL and name, toggles password masking, and logs in to the server. onCreate gets the
 * database first, then loadSettings reads the keys "server_url", "enumerator_name" and "username"
 * and passes them on to updateLoginStatus, which also reads "auth_token". A successful login
 * writes all four keys, caches the server's forms through fetchForms, and then opens MainActivity.
 * Database reads and writes run in lifecycleScope coroutines, so the fields and the status banner
 * are filled only after those reads finish.
 */
package com.cynovio.ui

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.cynovio.R
import com.cynovio.api.ApiClient
import com.cynovio.database.AppSetting
import com.cynovio.database.CachedForm
import com.cynovio.database.CynoVioDatabase
import com.cynovio.sync.SyncWorker
import com.google.gson.Gson

import kotlinx.coroutines.launch

class SettingsActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before any other method runs; every helper reads it, so none may be
     * called earlier.
     */
    private lateinit var db: CynoVioDatabase
    /**
     * Starts false to match the masked field and is set again on each creation of the activity.
     */
    private var passwordVisible = false
    /**
     * Turns each downloaded form's schema back into a JSON string so it can be stored in
     * CachedForm.
     */
    private val gson = Gson()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        // Has to come before loadSettings, because the coroutine that method starts reads db
        // straight away.
        db = CynoVioDatabase.getInstance(this)
        loadSettings()
        setupPasswordToggle()

        findViewById<Button>(R.id.btnSaveSettings).setOnClickListener { saveSettings() }
        findViewById<Button>(R.id.btnLogin).setOnClickListener { loginToServer() }
        findViewById<Button>(R.id.btnSyncNow).setOnClickListener {
            SyncWorker.triggerImmediateSync(this)
            Toast.makeText(this, "Sync triggered", Toast.LENGTH_SHORT).show()
        }
    }

    private fun setupPasswordToggle() {
        val etPass = findViewById<EditText>(R.id.etPassword)
        val btnEye = findViewById<ImageButton>(R.id.btnTogglePassword)
        btnEye.setOnClickListener {
            // The flag is flipped before the branch, so the branch applies the new state: visible
            // shows plain text with the close icon at full opacity, and hidden restores the dots
            // and dims the icon to 0.6.
            passwordVisible = !passwordVisible
            if (passwordVisible) {
                etPass.transformationMethod = HideReturnsTransformationMethod.getInstance()
                btnEye.setImageResource(android.R.drawable.ic_menu_close_clear_cancel)
                btnEye.alpha = 1f
            } else {
                etPass.transformationMethod = PasswordTransformationMethod.getInstance()
                btnEye.setImageResource(android.R.drawable.ic_menu_view)
                btnEye.alpha = 0.6f
            }
            // Keep cursor at end
            etPass.setSelection(etPass.text.length)
        }
    }

    private fun loadSettings() {
        lifecycleScope.launch {
            // A key that is not stored reads as null and becomes an empty string, so the field
            // shows blank.
            val url  = db.settingsDao().get("server_url") ?: ""
            val name = db.settingsDao().get("enumerator_name") ?: ""
            val user = db.settingsDao().get("username") ?: ""

            findViewById<EditText>(R.id.etServerUrl).setText(url)
            findViewById<EditText>(R.id.etEnumeratorName).setText(name)
            findViewById<EditText>(R.id.etUsername).setText(user)
            // Gets the stored values, not whatever the user types later, so the banner shows the
            // saved state.
            updateLoginStatus(name, user)

            val total    = db.submissionDao().getTotalCount()
            // Pending sync is counted by loading the whole unsynced list and taking its size.
            val unsynced = db.submissionDao().getUnsynced().size
            findViewById<TextView>(R.id.tvStats).text =
                "Total submissions: $total\nPending sync: $unsynced"
        }
    }

    private fun updateLoginStatus(name: String, username: String) {
        val tv = findViewById<TextView>(R.id.tvLoginStatus)
        lifecycleScope.launch {
            val token = db.settingsDao().get("auth_token")
            // Logged in needs a stored token and at least one of name or username. The name wins
            // for display, so name "" and username "user1" shows "Logged in as user1".
            if (token != null && (name.isNotEmpty() || username.isNotEmpty())) {
                val display = name.ifEmpty { username }
                tv.text = "✓ Logged in as $display"
                tv.setTextColor(Color.parseColor("#065F46"))
                tv.setBackgroundColor(Color.parseColor("#D1FAE5"))
            } else {
                tv.text = "Not logged in — enter credentials below"
                tv.setTextColor(Color.parseColor("#92400E"))
                tv.setBackgroundColor(Color.parseColor("#FEF3C7"))
            }
        }
    }

    /**
     * Saves only the URL and name; the username and token are written only by loginToServer.
     */
    private fun saveSettings() {
        val url  = findViewById<EditText>(R.id.etServerUrl).text.toString().trim()
        val name = findViewById<EditText>(R.id.etEnumeratorName).text.toString().trim()
        if (url.isEmpty()) { Toast.makeText(this, "Server URL is required", Toast.LENGTH_SHORT).show(); return }
        lifecycleScope.launch {
            db.settingsDao().set(AppSetting("server_url", url))
            // A blank name field is skipped, so the name stored earlier is kept instead of being
            // cleared.
            if (name.isNotEmpty()) db.settingsDao().set(AppSetting("enumerator_name", name))
            Toast.makeText(this@SettingsActivity, "Settings saved", Toast.LENGTH_SHORT).show()
        }
    }

    private fun loginToServer() {
        val url      = findViewById<EditText>(R.id.etServerUrl).text.toString().trim()
        val username = findViewById<EditText>(R.id.etUsername).text.toString().trim()
        val password = findViewById<EditText>(R.id.etPassword).text.toString().trim()
        val name     = findViewById<EditText>(R.id.etEnumeratorName).text.toString().trim()

        // The enumerator name is optional here; on success it falls back to the username.
        if (url.isEmpty() || username.isEmpty() || password.isEmpty()) {
            Toast.makeText(this, "Please fill in all fields", Toast.LENGTH_SHORT).show(); return
        }

        val btnLogin = findViewById<Button>(R.id.btnLogin)
        // Disabled so repeat taps can't send a second login. Only the failure paths turn it back
        // on, because success finishes the activity.
        btnLogin.isEnabled = false
        btnLogin.text = "Logging in..."

        lifecycleScope.launch {
            try {
                val api = ApiClient.getApi(url)
                val response = api.login(username, password)

                if (response.isSuccessful) {
                    // A missing body or token is stored as an empty string.
                    val token = response.body()?.access_token ?: ""
                    db.settingsDao().set(AppSetting("auth_token", token))
                    db.settingsDao().set(AppSetting("username", username))
                    db.settingsDao().set(AppSetting("server_url", url))
                    val finalName = name.ifEmpty { username }
                    db.settingsDao().set(AppSetting("enumerator_name", finalName))

                    // Download forms silently; the toast says whether they came
                    val downloaded = fetchForms(url, token)

                    Toast.makeText(this@SettingsActivity,
                        if (downloaded) "Welcome $finalName! Forms downloaded."
                        else "Welcome $finalName! Forms could not be downloaded.", Toast.LENGTH_LONG).show()

                    // Go to MainActivity automatically
                    val intent = Intent(this@SettingsActivity, MainActivity::class.java)
                    // If MainActivity is already in the task, CLEAR_TOP removes the activities
                    // above it and SINGLE_TOP hands this intent to that same instance instead of
                    // starting a new one; finish then closes this screen.
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                    startActivity(intent)
                    finish()

                } else {
                    Toast.makeText(this@SettingsActivity,
                        "Login failed: ${response.code()} — check username and password",
                        Toast.LENGTH_LONG).show()
                    // Restores the button's label, the same text the catch branch uses.
                    btnLogin.isEnabled = true
                    btnLogin.text = "Login and Go to Survey"
                }
            } catch (e: Exception) {
                // Catches anything thrown by getApi or login, network errors included, and shows
                // its message.
                Toast.makeText(this@SettingsActivity,
                    "Connection error: ${e.message}", Toast.LENGTH_LONG).show()
                btnLogin.isEnabled = true
                btnLogin.text = "Login and Go to Survey"
            }
        }
    }

    private suspend fun fetchForms(url: String, token: String): Boolean {
        // Any failure here is caught and answers false, so a failed form download never stops the
        // login flow from reaching MainActivity.
        try {
            val api = ApiClient.getApi(url)
            // The token is sent as a Bearer authorization header.
            val response = api.getForms("Bearer $token")
            if (!response.isSuccessful) return false
            // A null body or null forms list answers false; an empty list answers true and writes
            // nothing.
            val forms = response.body()?.forms ?: return false
            // Each form is upserted one at a time. If one insert throws, the forms already written
            // stay cached, but the result is false.
            forms.forEach { form ->
                db.formDao().insertOrUpdate(CachedForm(
                    formId = form.form_id,
                    title = form.title,
                    description = form.description,
                    version = form.version,
                    schemaJson = gson.toJson(form.schema)
                ))
            }
            return true
        } catch (_: Exception) { return false }
    }
}
