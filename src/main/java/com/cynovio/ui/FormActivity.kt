/*
 * Hosts the filling-in of one form: it reads a form id and an optional draft id from the launching
 * intent, loads the cached schema, parses it and hands it to FormRenderer to build the views. The
 * renderer asks for GPS fixes and photos through callbacks. The activity keeps one pending
 * callback of each kind, runs the permission check and capture, then invokes the callback and
 * clears it. Saving a draft or submitting writes a LocalSubmission row; submitting also deletes
 * the edited draft and requests an immediate sync. The photo target path is kept in the settings
 * table between launching the camera and reading its result.
 */
package com.cynovio.ui

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope

import com.cynovio.R
import com.cynovio.database.AppSetting
import com.cynovio.database.CynoVioDatabase
import com.cynovio.database.LocalSubmission
import com.cynovio.forms.FormParser
import com.cynovio.forms.FormRenderer
import com.cynovio.forms.GpsHelper
import com.cynovio.forms.GpsResult
import com.cynovio.sync.SyncWorker

import kotlinx.coroutines.launch

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

class FormActivity : AppCompatActivity() {

    private lateinit var db: CynoVioDatabase
    private lateinit var gpsHelper: GpsHelper
    /**
     * Null until loadForm's coroutine has parsed and rendered the form; saveDraft and submitForm
     * do nothing useful while it is null.
     */
    private var formRenderer: FormRenderer? = null
    private var formId: String? = null

    /**
     * When set, saveDraft reuses this value as the submissionId instead of generating a new one.
     */
    private var draftId: String? = null
    private var isEditingDraft = false

    /**
     * Only one request of each kind is tracked; a second capture started before the first finishes
     * replaces the callback, and the earlier field gets no answer.
     */
    private var pendingGpsCallback: ((GpsResult?) -> Unit)? = null
    private var pendingPhotoCallback: ((String?) -> Unit)? = null
    /**
     * Meters passed to captureLocation as requiredAccuracyMeters; 5 is used when the requesting
     * field declares no gpsAccuracy.
     */
    private var pendingGpsAccuracy: Float = 5f

    companion object {
        /**
         * Settings key holding the absolute path of the file the camera app is told to write, read
         * back in cameraLauncher.
         */
        const val KEY_PHOTO_PATH = "form_act_photo_path"
    }

    /**
     * Either fine or coarse being granted is enough to capture; if both are denied, the field's
     * callback receives null.
     */
    private val locationPermLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { grants ->
            if (grants.values.any { it }) captureGps()
            else { toast("Location permission denied"); pendingGpsCallback?.invoke(null); pendingGpsCallback = null }
        }
    private val cameraPermLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) openCamera() else { pendingPhotoCallback?.invoke(null); pendingPhotoCallback = null }
        }
    /**
     * On RESULT_OK with a non-empty file, the path goes to the callback and the key is removed. On
     * OK with a missing or zero-byte file, the user sees a toast, the callback gets null and the
     * key is left in place. On cancel, the callback gets null and any saved key is deleted.
     */
    private val cameraLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            lifecycleScope.launch {
                val savedPath = db.settingsDao().get(KEY_PHOTO_PATH)
                if (result.resultCode == RESULT_OK && savedPath != null) {
                    val file = java.io.File(savedPath)
                    if (file.exists() && file.length() > 0) {
                        pendingPhotoCallback?.invoke(savedPath)
                        db.settingsDao().delete(KEY_PHOTO_PATH)
                    } else {
                        toast("Photo not saved. Please retry.")
                        pendingPhotoCallback?.invoke(null)
                    }
                } else {
                    pendingPhotoCallback?.invoke(null)
                    if (savedPath != null) db.settingsDao().delete(KEY_PHOTO_PATH)
                }
                pendingPhotoCallback = null
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_form)

        db = CynoVioDatabase.getInstance(this)
        gpsHelper = GpsHelper(this)

        formId = intent.getStringExtra("form_id")
        draftId = intent.getStringExtra("draft_id")
        isEditingDraft = intent.getBooleanExtra("editing_draft", false)

        // Without a form id there is nothing to load, so the activity closes before any listener
        // or loading is set up.
        if (formId == null) { finish(); return }

        findViewById<View>(R.id.btnFormBack).setOnClickListener { confirmExit() }
        findViewById<View>(R.id.btnSaveDraft).setOnClickListener { saveDraft() }
        findViewById<View>(R.id.btnSubmitForm).setOnClickListener { submitForm() }

        val titleTv = findViewById<TextView>(R.id.tvFormActivityTitle)
        titleTv.text = if (isEditingDraft) "Edit Draft" else "New Form"

        loadForm()
    }

    private fun loadForm() {
        lifecycleScope.launch {
            // The non-null assertion holds because onCreate returns before loadForm when formId is
            // null.
            val cached = db.formDao().getById(formId!!)
            if (cached == null) { showError("Form not found on device. Go to Settings and download forms."); return@launch }

            val form = FormParser.parse(cached.schemaJson)
            if (form == null) { showError("Could not parse form schema."); return@launch }

            findViewById<TextView>(R.id.tvFormTitle).text = form.title
            findViewById<TextView>(R.id.tvFormDesc).text = form.description ?: ""

            val container = findViewById<LinearLayout>(R.id.formContainer)
            formRenderer = FormRenderer(
                context = this@FormActivity,
                container = container,
                onGpsCapture = { fieldName, callback ->
                    pendingGpsCallback = callback
                    val field = form.sections.flatMap { it.fields }.find { it.name == fieldName }
                    pendingGpsAccuracy = field?.gpsAccuracy ?: 5f
                    checkLocationPerm()
                },
                onPhotoCapture = { _, callback ->
                    pendingPhotoCallback = callback
                    checkCameraPerm()
                }
            )
            formRenderer?.render(form)

            // Restoring runs after render so the saved values land on views that already exist.
            if (isEditingDraft && draftId != null) {
                restoreDraftValues()
            }
        }
    }

    private fun restoreDraftValues() {
        lifecycleScope.launch {
            // If the draft row is gone, the blank rendered form is simply left as is.
            val draft = db.submissionDao().getById(draftId!!) ?: return@launch
            try {
                @Suppress("UNCHECKED_CAST")
                val savedResponses = gson.fromJson(draft.responses, Map::class.java) as? Map<String, Any?>
                    ?: return@launch
                formRenderer?.restoreValues(savedResponses)
                toast("Draft restored — review and update before submitting")
            } catch (_: Exception) {}
        }
    }

    private val gson = com.google.gson.Gson()

    private fun saveDraft() {
        lifecycleScope.launch {
            val renderer = formRenderer ?: return@launch
            val values = renderer.collectValues()
            val gps = renderer.getPrimaryGps()
            val photo = renderer.getPrimaryPhoto()
            val name = db.settingsDao().get("enumerator_name") ?: "Unknown"
            // A new draft gets a fresh UUID, while a reopened draft keeps its id.
            val id = draftId ?: UUID.randomUUID().toString()

            // Stored with isDraft true and isSubmitted false; the activity then closes.
            db.submissionDao().insert(LocalSubmission(
                submissionId = id,
                formId = formId!!,
                enumeratorName = name,
                responses = gson.toJson(values),
                latitude = gps?.latitude,
                longitude = gps?.longitude,
                gpsAccuracy = gps?.accuracy,
                gpsTimestamp = gps?.timestamp,
                photoPath = photo,
                deviceId = android.provider.Settings.Secure.getString(contentResolver, android.provider.Settings.Secure.ANDROID_ID),
                isSynced = false,
                isSubmitted = false,
                isDraft = true
            ))
            toast("Draft saved")
            finish()
        }
    }

    private fun submitForm() {
        val renderer = formRenderer ?: run { showError("No form loaded"); return }

        // validateAll returns a map of problems; only the first five messages are shown. Example:
        // values "Name required" and "Age required" give "• Name required\n• Age required".
        val errors = renderer.validateAll()
        if (errors.isNotEmpty()) {
            val msg = errors.values.take(5).joinToString("\n• ", "• ")
            AlertDialog.Builder(this)
                .setTitle("⚠️ Incomplete Form")
                .setMessage("Please fix the following before submitting:\n\n$msg")
                .setPositiveButton("OK, Fix It", null)
                .show()
            return
        }

        AlertDialog.Builder(this)
            .setTitle("Submit Form")
            .setMessage("Are you sure you want to submit? You can still edit it in Saved Forms before it syncs to the server.")
            .setPositiveButton("Submit") { _, _ -> doSubmit(renderer) }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * Values are collected when the user confirms, not when Submit was first tapped.
     */
    private fun doSubmit(renderer: FormRenderer) {
        lifecycleScope.launch {
            val values = renderer.collectValues()
            val gps = renderer.getPrimaryGps()
            val photo = renderer.getPrimaryPhoto()
            val name = db.settingsDao().get("enumerator_name") ?: "Unknown"

            // A submission always gets a new UUID, separate from any draft id, so the old draft
            // row has to be deleted explicitly below.
            db.submissionDao().insert(LocalSubmission(
                submissionId = UUID.randomUUID().toString(),
                formId = formId!!,
                enumeratorName = name,
                responses = gson.toJson(values),
                latitude = gps?.latitude,
                longitude = gps?.longitude,
                gpsAccuracy = gps?.accuracy,
                gpsTimestamp = gps?.timestamp,
                photoPath = photo,
                deviceId = android.provider.Settings.Secure.getString(contentResolver, android.provider.Settings.Secure.ANDROID_ID),
                isSynced = false,
                isSubmitted = true,
                isDraft = false
            ))

            if (isEditingDraft && draftId != null) {
                db.submissionDao().deleteById(draftId!!)
            }

            toast("✓ Submitted! Will sync when online.")
            // The row is stored with isSynced false; the sync request is made after the insert so
            // the new row is already present.
            SyncWorker.triggerImmediateSync(this@FormActivity)
            val intent = Intent(this@FormActivity, MainActivity::class.java).apply {
                // CLEAR_TOP with SINGLE_TOP returns to an existing MainActivity in the back stack,
                // dropping activities above it.
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            }
            startActivity(intent)
            finish()
        }
    }

    private fun confirmExit() {
        AlertDialog.Builder(this)
            .setTitle("Exit Form")
            .setMessage("What would you like to do?")
            .setPositiveButton("Save Draft") { _, _ -> saveDraft() }
            .setNeutralButton("Discard") { _, _ ->
                lifecycleScope.launch {
                    // Discarding a new form writes nothing, while discarding a reopened draft
                    // deletes its stored row.
                    if (isEditingDraft && draftId != null) {
                        db.submissionDao().deleteById(draftId!!)
                    }
                    finish()
                }
            }
            .setNegativeButton("Continue Editing", null)
            .show()
    }

    fun checkLocationPerm() {
        // Only fine location is checked, so when just coarse was granted earlier the launcher runs
        // again, and its result handler proceeds if any grant is true.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
            == android.content.pm.PackageManager.PERMISSION_GRANTED) captureGps()
        else locationPermLauncher.launch(arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        ))
    }

    private fun captureGps() {
        lifecycleScope.launch {
            try {
                // captureLocation suspends until it returns; an exception delivers null, and
                // finally clears the callback in every case.
                val result = gpsHelper.captureLocation(requiredAccuracyMeters = pendingGpsAccuracy)
                pendingGpsCallback?.invoke(result)
            } catch (e: Exception) {
                pendingGpsCallback?.invoke(null)
            } finally {
                pendingGpsCallback = null
            }
        }
    }

    fun checkCameraPerm() {
        if (checkSelfPermission(Manifest.permission.CAMERA)
            == android.content.pm.PackageManager.PERMISSION_GRANTED) openCamera()
        else cameraPermLauncher.launch(Manifest.permission.CAMERA)
    }

    private fun openCamera() {
        lifecycleScope.launch {
            try {
                // Names resolve to the second, so two photos taken in the same second get the same
                // file name.
                val ts = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
                // getExternalFilesDir can return null when external storage is unavailable, in
                // which case internal filesDir is used.
                val dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES) ?: filesDir
                dir.mkdirs()
                val file = java.io.File(dir, "PHOTO_${ts}.jpg")
                // The path is saved before the camera launches, because the result callback reads
                // it back from the settings table.
                db.settingsDao().set(AppSetting(KEY_PHOTO_PATH, file.absolutePath))
                // The authority must match the FileProvider the app declares, or getUriForFile
                // throws and the catch below delivers null.
                val uri = FileProvider.getUriForFile(this@FormActivity, "${applicationContext.packageName}.fileprovider", file)
                val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
                    putExtra(MediaStore.EXTRA_OUTPUT, uri)
                    addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                // With no app to handle image capture, the field's callback gets null right away.
                if (intent.resolveActivity(packageManager) != null) {
                    cameraLauncher.launch(intent)
                } else {
                    pendingPhotoCallback?.invoke(null)
                    pendingPhotoCallback = null
                }
            } catch (e: Exception) {
                pendingPhotoCallback?.invoke(null)
                pendingPhotoCallback = null
            }
        }
    }

    fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    /**
     * Shown as a modal dialog, while toast is used for brief notices.
     */
    private fun showError(msg: String) {
        AlertDialog.Builder(this).setTitle("Error").setMessage(msg)
            .setPositiveButton("OK", null).show()
    }
}
