/*
 * Runs the home screen of a form collection app. On creation it opens the database, schedules
 * background sync, registers a network monitor, wires the dashboard cards and navigation buttons
 * to other activities, and fills the welcome line, sync status, unsynced badges and the five most
 * recent submissions. Starting a new form reads the cached forms, or downloads and caches them
 * from the configured server when none are cached, then shows a picker that opens FormActivity
 * with the chosen id. Photo and GPS requests pass through permission and result launchers and
 * report back through one-shot callbacks that are cleared after they fire.
 */
package com.cynovio.ui

import android.Manifest
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.BaseAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope

import com.cynovio.R
import com.cynovio.api.ApiClient
import com.cynovio.database.AppSetting
import com.cynovio.database.CachedForm
import com.cynovio.database.CynoVioDatabase
import com.cynovio.forms.FormRenderer
import com.cynovio.forms.GpsHelper
import com.cynovio.forms.GpsResult
import com.cynovio.sync.NetworkMonitor
import com.cynovio.sync.SyncWorker
import com.google.gson.Gson

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate; reading it before then throws, so every coroutine that touches it must
     * start after that assignment.
     */
    lateinit var db: CynoVioDatabase
        private set
    private lateinit var gpsHelper: GpsHelper
    private var formRenderer: FormRenderer? = null
    private var currentFormId: String? = null
    private val gson = Gson()

    /**
     * Holds the consumer of the next GPS fix; each capture outcome invokes it once and then sets
     * it to null, so a later result cannot reach an old consumer.
     */
    private var pendingGpsCallback: ((GpsResult?) -> Unit)? = null
    /**
     * Receives the absolute path of a captured photo, or null on denial, cancel, a missing or
     * empty file, a missing camera app or an exception; each of those outcomes in this class
     * invokes it and then clears it.
     */
    var pendingPhotoCallback: ((String?) -> Unit)? = null
    
    companion object {
        /**
         * Settings key under which openCamera stores the target file path before launching the
         * camera; cameraLauncher reads it back when the camera returns.
         */
        const val KEY_PHOTO_PATH = "pending_photo_path"
    }

    // Permission launchers
    private val locationPermLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { grants ->
        if (grants.values.any { it }) captureGps()
        else {
            // Reached only when every requested location permission was refused; a single grant,
            // even coarse location alone, goes on to captureGps instead.
            Toast.makeText(this, "Location permission denied", Toast.LENGTH_SHORT).show()
            pendingGpsCallback?.invoke(null)
            pendingGpsCallback = null
        }
    }

    /**
     * Asks for the single camera permission; a grant goes straight to openCamera, and a refusal
     * resolves the photo callback with null.
     */
    private val cameraPermLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) openCamera()
        else {
            Toast.makeText(this, "Camera permission denied", Toast.LENGTH_SHORT).show()
            pendingPhotoCallback?.invoke(null)
            pendingPhotoCallback = null
        }
    }

    /**
     * The result handler reads the file path from the settings table rather than from a field, so
     * it depends on openCamera having stored it before launching.
     */
    private val cameraLauncher = registerForActivityResult(
    ActivityResultContracts.StartActivityForResult()
) { result ->
    lifecycleScope.launch {
        // Retrieve saved photo path from the database
        val photoPath = db.settingsDao().get(KEY_PHOTO_PATH)
        // Success needs three things: RESULT_OK, a stored path, and a file that exists and is
        // non-empty.
        if (result.resultCode == RESULT_OK && photoPath != null) {
            val file = File(photoPath)
            // The size check catches an OK result that left no image; for example, RESULT_OK with
            // a 0-byte file shows the retry toast and yields null.
            if (file.exists() && file.length() > 0) {
                pendingPhotoCallback?.invoke(photoPath)
                // Clean up the setting after successful capture
                db.settingsDao().delete(KEY_PHOTO_PATH)
            } else {
                Toast.makeText(this@MainActivity, "Photo not saved. Please retry.", Toast.LENGTH_LONG).show()
                pendingPhotoCallback?.invoke(null)
            }
        } else {
            // A cancelled capture or a missing path yields null, and any path still stored is
            // deleted so the next capture starts clean.
            pendingPhotoCallback?.invoke(null)
            // Clean up the stale photo path
            if (photoPath != null) {
                db.settingsDao().delete(KEY_PHOTO_PATH)
            }
        }
        // Cleared after every branch, so the callback fires at most once per capture.
        pendingPhotoCallback = null
    }
}

    /**
     * setContentView must run before the listeners and loaders look up views, and db must be
     * assigned before the three loaders query it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        db = CynoVioDatabase.getInstance(this)
        gpsHelper = GpsHelper(this)

        SyncWorker.schedulePeriodicSync(this)
        NetworkMonitor(this).register()

        setupClickListeners()
        observeUnsyncedCount()
        loadWelcome()
        loadRecentSubmissions()
    }

    /**
     * Refreshes the list and status after returning from other screens; because onResume follows
     * onCreate, the first display loads both twice.
     */
    override fun onResume() {
        super.onResume()
        loadRecentSubmissions()
        loadWelcome()
    }

    /**
     * Both the New Form card and the forms nav item lead to loadForms, and both the submissions
     * card and View All open MySubmissionsActivity.
     */
    private fun setupClickListeners() {
        findViewById<View>(R.id.cardNewForm).setOnClickListener { loadForms() }
        findViewById<View>(R.id.cardMySubmissions).setOnClickListener {
            startActivity(Intent(this, MySubmissionsActivity::class.java))
        }
        findViewById<View>(R.id.cardSavedForms).setOnClickListener {
            startActivity(Intent(this, SavedFormsActivity::class.java))
        }
        findViewById<View>(R.id.cardMapView).setOnClickListener { openMapView() }
        findViewById<View>(R.id.navForms).setOnClickListener { loadForms() }
        // Only queues the sync; the badges follow through observeUnsyncedCount, while the status
        // line waits for the next loadWelcome.
        findViewById<View>(R.id.navSync).setOnClickListener {
            SyncWorker.triggerImmediateSync(this)
            Toast.makeText(this, "Syncing...", Toast.LENGTH_SHORT).show()
        }
        findViewById<View>(R.id.navSettings).setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
        }
        findViewById<TextView>(R.id.tvViewAll).setOnClickListener {
            startActivity(Intent(this, MySubmissionsActivity::class.java))
        }
    }

    /**
     * Shows the first space-separated word of the stored name; "Field Agent One" becomes "Welcome,
     * Field", and a missing name gives "Welcome, Enumerator".
     */
    private fun loadWelcome() {
        lifecycleScope.launch {
            val name = db.settingsDao().get("enumerator_name") ?: "Enumerator"
            val token = db.settingsDao().get("auth_token")
            findViewById<TextView>(R.id.tvWelcome).text = "Welcome, ${name.split(" ").firstOrNull() ?: name}"

            val statusTv = findViewById<TextView>(R.id.tvSyncStatus)
            val dot = findViewById<View>(R.id.syncDot)
            val isOnline = isNetworkAvailable()
            val unsynced = db.submissionDao().getUnsynced().size

            // Branch order matters: offline without a token is red, any other offline state is
            // orange, and online is green whether or not a token exists. For example, online with
            // 3 unsynced shows "3 unsynced • Online".
            when {
                !isOnline && token == null -> {
                    statusTv.text = "Not logged in • Offline"
                    dot.setBackgroundColor(0xFFFF3B30.toInt())
                }
                !isOnline -> {
                    statusTv.text = if (unsynced > 0) "$unsynced unsynced • Offline" else "Offline — data saved locally"
                    dot.setBackgroundColor(0xFFFF9500.toInt())
                }
                unsynced > 0 -> {
                    statusTv.text = "$unsynced unsynced • Online"
                    dot.setBackgroundResource(R.drawable.circle_green)
                }
                else -> {
                    statusTv.text = "All synced • Online"
                    dot.setBackgroundResource(R.drawable.circle_green)
                }
            }
        }
    }

    /**
     * Counts as online only when the active network has internet capability and the system has
     * validated it, so a connected network without working internet reports offline.
     */
    private fun isNetworkAvailable(): Boolean {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(network) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
               caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    /**
     * Takes the first five rows in the order getSubmitted returns them, and empties the container
     * first so the repeated calls from onCreate and onResume do not stack duplicate rows.
     */
    private fun loadRecentSubmissions() {
        lifecycleScope.launch {
            val submitted = db.submissionDao().getSubmitted()
            val recent = submitted.take(5)
            val container = findViewById<LinearLayout>(R.id.recentSubmissions)
            container.removeAllViews()

            if (recent.isEmpty()) {
                val tv = TextView(this@MainActivity)
                tv.text = "No submissions yet. Tap New Form to start."
                tv.textSize = 14f
                tv.setTextColor(Color.parseColor("#8E8E93"))
                tv.setPadding(20, 32, 20, 32)
                tv.gravity = Gravity.CENTER
                container.addView(tv)
                return@launch
            }

            recent.forEachIndexed { i, sub ->
                val item = LayoutInflater.from(this@MainActivity).inflate(
                    android.R.layout.simple_list_item_2, container, false
                )
                // Turns underscores into spaces and capitalises each word, so "household_survey"
                // becomes "Household Survey".
                val title = sub.formId.replace("_", " ").split(" ").joinToString(" ") {
                    it.replaceFirstChar { c -> c.uppercase() }
                }
                val subTitle = sub.enumeratorName
                val date = SimpleDateFormat("MMM d, yyyy", Locale.getDefault())
                    .format(Date(sub.submittedAt))
                // Every row opens the full submissions list; no row passes its own id.
                val syncStatus = if (sub.isSynced) "✓ Synced" else "⏳ Pending"

                item.findViewById<TextView>(android.R.id.text1).apply {
                    text = title
                    textSize = 15f
                    setTextColor(Color.parseColor("#1C1C1E"))
                    setTypeface(Typeface.DEFAULT_BOLD)
                }
                item.findViewById<TextView>(android.R.id.text2).apply {
                    text = "$subTitle • $date • $syncStatus"
                    textSize = 13f
                    setTextColor(Color.parseColor("#8E8E93"))
                }
                item.setPadding(20, 14, 20, 14)
                item.isClickable = true
                item.isFocusable = true
                item.setOnClickListener {
                    // Open the submissions list
                    startActivity(Intent(this@MainActivity, MySubmissionsActivity::class.java))
                }
                container.addView(item)

                // Dividers go only between rows, so five rows get four dividers.
                if (i < recent.size - 1) {
                    val div = View(this@MainActivity)
                    val lp = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, 1
                    )
                    // The divider starts 20 px in, in line with the row padding.
                    lp.marginStart = 20
                    lp.marginEnd = 0
                    div.layoutParams = lp
                    div.setBackgroundColor(Color.parseColor("#E5E5EA"))
                    container.addView(div)
                }
            }
        }
    }

    private fun openMapView() {
        startActivity(Intent(this, MapViewActivity::class.java))
    }

    /**
     * The server is contacted only when the cache is empty, so forms added on the server are not
     * fetched while any form is cached.
     */
    private fun loadForms() {
        lifecycleScope.launch {
            val forms = db.formDao().getAll()
            if (forms.isEmpty()) fetchFormsFromServer()
            else showFormPicker(forms.map { it.formId to it.title })
        }
    }

    private fun fetchFormsFromServer() {
        lifecycleScope.launch {
            val serverUrl = db.settingsDao().get("server_url")
            // Both a server URL and an auth token are required; either one missing stops here with
            // an error dialog.
            if (serverUrl == null) { showError("No server configured. Go to Settings."); return@launch }
            val token = db.settingsDao().get("auth_token")
            if (token == null) { showError("Not logged in. Go to Settings."); return@launch }

            try {
                val api = ApiClient.getApi(serverUrl)
                val response = api.getForms("Bearer $token")
                if (!response.isSuccessful) {
                    showError("Failed to load forms: ${response.code()}"); return@launch
                }
                // Each schema is serialised back to a JSON string for storage. A null body or form
                // list stores nothing and ends in the "No forms on server" message.
                response.body()?.forms?.forEach { form ->
                    val schema = gson.toJson(form.schema)
                    db.formDao().insertOrUpdate(CachedForm(form.form_id, form.title, form.description, form.version, schema))
                }

                // Re-reads the cache so the picker reflects what was actually stored.
                val forms = db.formDao().getAll()
                if (forms.isNotEmpty()) showFormPicker(forms.map { it.formId to it.title })
                else showError("No forms on server. Upload a form first.")
            } catch (e: Exception) {
                showError("Cannot reach server: ${e.message}")
            }
        }
    }

    /**
     * Each pair is (formId, title); the list position is the adapter id.
     */
    private fun showFormPicker(forms: List<Pair<String, String>>) {
        val dialogView = layoutInflater.inflate(R.layout.dialog_form_picker, null)
        val dialog = Dialog(this, android.R.style.Theme_Material_Light_Dialog).apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(dialogView)
            window?.apply {
                setBackgroundDrawableResource(android.R.color.transparent)
                // The dialog takes 92% of the screen width; on a 1080 px screen, 1080 × 0.92 =
                // 993.6 truncates to 993 px.
                val width = (resources.displayMetrics.widthPixels * 0.92).toInt()
                setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT)
                setGravity(Gravity.CENTER)
            }
        }

        val listView = dialogView.findViewById<ListView>(R.id.formPickerList)
        val cancelBtn = dialogView.findViewById<TextView>(R.id.btnDialogCancel)

        val adapter = object : BaseAdapter() {
            override fun getCount() = forms.size
            override fun getItem(pos: Int) = forms[pos]
            override fun getItemId(pos: Int) = pos.toLong()
            override fun getView(pos: Int, convertView: View?, parent: ViewGroup?): View {
                // Reuses a recycled row view when the list supplies one.
                val view = convertView ?: layoutInflater.inflate(R.layout.item_form_picker, parent, false)
                val (formId, title) = forms[pos]
                view.findViewById<TextView>(R.id.tvFormTitle).text = title
                view.findViewById<TextView>(R.id.tvFormId).text = formId
                return view
            }
        }
        listView.adapter = adapter
        // Dismisses the dialog before starting FormActivity and records the chosen id in
        // currentFormId.
        listView.setOnItemClickListener { _, _, i, _ ->
            dialog.dismiss()
            currentFormId = forms[i].first
            startFormActivity(forms[i].first)
        }
        cancelBtn.setOnClickListener { dialog.dismiss() }
        dialog.show()
    }

    private fun startFormActivity(formId: String) {
        val intent = Intent(this, FormActivity::class.java)
        intent.putExtra("form_id", formId)
        startActivity(intent)
    }

    /**
     * collect suspends for as long as lifecycleScope lives, so it needs its own launch to avoid
     * blocking other work; each emitted count shows or hides both badges.
     */
    private fun observeUnsyncedCount() {
        lifecycleScope.launch {
            db.submissionDao().getUnsyncedCount().collect { count ->
                val badge = findViewById<TextView>(R.id.tvSyncBadge)
                val unsyncedCard = findViewById<TextView>(R.id.tvUnsyncedBadge)
                if (count > 0) {
                    badge.visibility = View.VISIBLE
                    badge.text = count.toString()
                    unsyncedCard.visibility = View.VISIBLE
                    unsyncedCard.text = "$count Unsynced"
                } else {
                    badge.visibility = View.GONE
                    unsyncedCard.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Only fine location is checked; when it is missing, both fine and coarse are requested and
     * locationPermLauncher handles the answer.
     */
    private fun checkLocationPermAndCapture() {
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
            == PackageManager.PERMISSION_GRANTED) {
            captureGps()
        } else {
            locationPermLauncher.launch(arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ))
        }
    }

    /**
     * Any exception from the capture becomes a null result, and the finally block clears the
     * callback on every path.
     */
    private fun captureGps() {
        lifecycleScope.launch {
            try {
                val result = gpsHelper.captureLocation()
                pendingGpsCallback?.invoke(result)
            } catch (e: Exception) {
                pendingGpsCallback?.invoke(null)
            } finally {
                pendingGpsCallback = null
            }
        }
    }

    /**
     * The file name has one-second resolution, and storage falls back to internal filesDir when
     * the app's external pictures directory is unavailable.
     */
    private fun openCamera() {
    lifecycleScope.launch {
        try {
            val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
            val storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
                ?: filesDir
            storageDir.mkdirs()
            val photoFile = File(storageDir, "PHOTO_$timestamp.jpg")
            
            // Save the photo path to the database
            db.settingsDao().set(AppSetting(KEY_PHOTO_PATH, photoFile.absolutePath))
            
            // getUriForFile throws when the authority or path does not match the app's
            // FileProvider configuration, and the catch below turns that into a null result.
            val photoUri = FileProvider.getUriForFile(
                this@MainActivity,
                "${applicationContext.packageName}.fileprovider",
                photoFile
            )
            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
                putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
                addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            // With no activity able to handle the capture intent, the request ends at once with a
            // toast and a null callback.
            if (intent.resolveActivity(packageManager) != null) {
                cameraLauncher.launch(intent)
            } else {
                Toast.makeText(this@MainActivity, "No camera app found", Toast.LENGTH_SHORT).show()
                pendingPhotoCallback?.invoke(null)
                pendingPhotoCallback = null
            }
        } catch (e: Exception) {
            // Any failure while preparing the file, URI or intent resolves the callback with null
            // so the caller is not left waiting.
            pendingPhotoCallback?.invoke(null)
            pendingPhotoCallback = null
        }
    }
}

    /**
     * Shows a modal dialog whose OK button only dismisses it.
     */
    private fun showError(msg: String) {
        AlertDialog.Builder(this).setTitle("Error").setMessage(msg).setPositiveButton("OK", null).show()
    }
}
