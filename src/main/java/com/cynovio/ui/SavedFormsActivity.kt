/*
 * Lists locally saved draft submissions and lets the user edit, submit or delete each one.
 * observeDrafts collects the DAO's drafts flow in lifecycleScope, stores each emitted list in the
 * shared drafts field, and renderList rebuilds the adapter and click handlers from it.
 * DraftAdapter and the click listeners both index into that field by position. Deleting and
 * submitting only write to the database, and the screen changes when the flow emits again.
 * Submitting first checks required fields against the cached form schema, then swaps the row
 * inside a transaction and requests a sync.
 */
package com.cynovio.ui

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.room.withTransaction
import com.cynovio.R
import com.cynovio.database.CynoVioDatabase
import com.cynovio.database.LocalSubmission
import com.cynovio.forms.FormParser
import com.cynovio.sync.SyncWorker
import com.google.gson.Gson
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

class SavedFormsActivity : AppCompatActivity() {

    private lateinit var db: CynoVioDatabase
    /**
     * Replaced as a whole on every flow emission, so adapter positions and click positions always
     * refer to the same, latest list.
     */
    private var drafts: List<LocalSubmission> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_saved_forms)
        db = CynoVioDatabase.getInstance(this)
        findViewById<ImageButton>(R.id.btnBack).setOnClickListener { finish() }
        // Called after db is assigned, because the collector reads db right away.
        observeDrafts()
    }

    private fun observeDrafts() {
        lifecycleScope.launch {
            // collect suspends for as long as lifecycleScope is active, so this coroutine ends
            // with the activity; every emission re-renders the screen.
            db.submissionDao().getDraftsFlow().collect { list ->
                drafts = list
                renderList()
            }
        }
    }

    private fun renderList() {
        val listView   = findViewById<ListView>(R.id.draftsList)
        val emptyState = findViewById<View>(R.id.emptyDrafts)
        val tvCount    = findViewById<TextView>(R.id.tvDraftCount)

        // Counts rows whose isSynced is false. For example, 3 drafts with 1 unsynced gives "3
        // drafts • 1 unsynced", and a single fully synced draft gives "1 draft".
        val draftCount = drafts.count { !it.isSynced }
        tvCount.text = "${drafts.size} draft${if (drafts.size != 1) "s" else ""}" +
            if (draftCount > 0) " • $draftCount unsynced" else ""

        // With no drafts, the list is hidden and the empty-state view is shown, so no adapter or
        // listeners are set up.
        if (drafts.isEmpty()) {
            listView.visibility   = View.GONE
            emptyState.visibility = View.VISIBLE
            return
        }

        listView.visibility   = View.VISIBLE
        emptyState.visibility = View.GONE
        // A new adapter is created on every emission instead of notifying the old one.
        listView.adapter = DraftAdapter()
        listView.setOnItemClickListener { _, _, pos, _ -> showDraftOptions(drafts[pos]) }
        // Returning true consumes the long press, so the item click handler does not also fire.
        listView.setOnItemLongClickListener { _, _, pos, _ ->
            confirmDelete(drafts[pos]); true
        }
    }

    private fun showDraftOptions(sub: LocalSubmission) {
        val title = formTitle(sub.formId)
        AlertDialog.Builder(this)
            .setTitle(title)
            .setItems(arrayOf("✏️  Edit Draft", "📤  Submit Now", "🗑️  Delete Draft")) { _, which ->
                when (which) {
                    0 -> editDraft(sub)
                    1 -> submitNow(sub)
                    2 -> confirmDelete(sub)
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun editDraft(sub: LocalSubmission) {
        // FormActivity gets the draft's submissionId as draft_id together with an editing flag.
        val intent = Intent(this, FormActivity::class.java).apply {
            putExtra("form_id", sub.formId)
            putExtra("draft_id", sub.submissionId)
            putExtra("editing_draft", true)
        }
        startActivity(intent)
    }

    private fun submitNow(sub: LocalSubmission) {
        lifecycleScope.launch {
            // Runs inside a coroutine because the check suspends on the form cache lookup.
            val missingFields = checkRequiredFields(sub)
            if (missingFields.isNotEmpty()) {
                // The prefix puts a bullet before the first label, so ["Name", "Age"] becomes "•
                // Name\n• Age".
                val msg = missingFields.joinToString("\n• ", prefix = "• ")
                AlertDialog.Builder(this@SavedFormsActivity)
                    .setTitle("⚠️ Incomplete Form")
                    .setMessage("This draft is missing required fields. Please edit it first:\n\n$msg")
                    .setPositiveButton("Edit Draft") { _, _ -> editDraft(sub) }
                    .setNegativeButton("Cancel", null)
                    .show()
                return@launch
            }
            AlertDialog.Builder(this@SavedFormsActivity)
                .setTitle("Submit Draft")
                .setMessage("Submit '${formTitle(sub.formId)}'?\nIt will sync to the server when online and move to My Submissions.")
                .setPositiveButton("Submit") { _, _ ->
                    lifecycleScope.launch {
                        // Switch from draft → submitted: delete old row, insert the updated copy,
                        // in one transaction so the draft is never lost between the two
                        db.withTransaction {
                            db.submissionDao().deleteById(sub.submissionId)
                            // Only the two flags change; submissionId and every other field carry
                            // over from the draft.
                            db.submissionDao().insert(sub.copy(isSubmitted = true, isDraft = false))
                        }
                        // Requested after the transaction completes, so the worker sees the row
                        // already marked as submitted.
                        SyncWorker.triggerImmediateSync(this@SavedFormsActivity)
                        Toast.makeText(this@SavedFormsActivity, "Submitted! Syncing when online.", Toast.LENGTH_SHORT).show()
                    }
                }
                .setNegativeButton("Cancel", null)
                .show()
        }
    }

    /**
     * Returns the labels of required fields that have no usable answer. An empty list also comes
     * back when the form is not cached, its schema does not parse, or the responses are not a JSON
     * object, so in those cases submission goes ahead unchecked. An exception keeps the labels
     * collected so far.
     */
    private suspend fun checkRequiredFields(submission: LocalSubmission): List<String> {
        val missing = mutableListOf<String>()
        try {
            val cachedForm = db.formDao().getById(submission.formId) ?: return missing
            val parsedForm = FormParser.parse(cachedForm.schemaJson) ?: return missing
            // Gson decodes a JSON object into a Map, with numbers as Double and arrays as List,
            // which is why the List and toString checks below cover the other value types.
            val responses: Map<String, Any?> = Gson().fromJson(submission.responses, Map::class.java) as? Map<String, Any?> ?: return missing
            
            for (section in parsedForm.sections) {
                for (field in section.fields) {
                    if (field.required) {
                        val value = responses[field.name]
                        // For example, a value of 0.0 counts as filled, while "  " or an empty
                        // list counts as missing.
                        val isEmpty = when {
                            value == null -> true
                            value is String && value.isBlank() -> true
                            value is List<*> && value.isEmpty() -> true
                            else -> value.toString().isBlank()
                        }
                        if (isEmpty) {
                            missing.add(field.label)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // ignore errors; return what was found so far
        }
        return missing
    }

    private fun confirmDelete(sub: LocalSubmission) {
        AlertDialog.Builder(this)
            .setTitle("Delete Draft")
            .setMessage("Permanently delete '${formTitle(sub.formId)}'? This cannot be undone.")
            .setPositiveButton("Delete") { _, _ ->
                lifecycleScope.launch {
                    // The list updates through the drafts flow, not here.
                    db.submissionDao().deleteById(sub.submissionId)
                    Toast.makeText(this@SavedFormsActivity, "Draft deleted", Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * Turns underscores into spaces and capitalises each word, so "water_point_survey" becomes
     * "Water Point Survey".
     */
    private fun formTitle(formId: String) =
        formId.replace("_", " ").split(" ").joinToString(" ") {
            it.replaceFirstChar { c -> c.uppercase() }
        }

    inner class DraftAdapter : BaseAdapter() {
        /**
         * Formatted with the device's default locale, so month names follow the system language.
         */
        private val sdf = SimpleDateFormat("MMM d, yyyy • HH:mm", Locale.getDefault())
        override fun getCount() = drafts.size
        override fun getItem(pos: Int) = drafts[pos]
        /**
         * Ids are just positions, so they are not stable when the list changes.
         */
        override fun getItemId(pos: Int) = pos.toLong()

        override fun getView(pos: Int, convertView: View?, parent: ViewGroup?): View {
            // Reuses a recycled row when ListView supplies one. Every field is set again below so
            // a reused row does not keep stale text.
            val view = convertView ?: LayoutInflater.from(this@SavedFormsActivity)
                .inflate(R.layout.item_draft, parent, false)
            val sub = drafts[pos]

            view.findViewById<TextView>(R.id.tvDraftFormId).text = formTitle(sub.formId)
            view.findViewById<TextView>(R.id.tvDraftEnumerator).text = sub.enumeratorName
            // submittedAt is passed to Date as epoch milliseconds.
            view.findViewById<TextView>(R.id.tvDraftTime).text = sdf.format(Date(sub.submittedAt))

            // Status badge — always Draft in this list
            val tvStatus = view.findViewById<TextView>(R.id.tvDraftStatus)
            tvStatus.text = "Draft"
            tvStatus.setTextColor(Color.parseColor("#E65100"))
            tvStatus.backgroundTintList =
                ColorStateList.valueOf(Color.parseColor("#FFF3E0"))

            return view
        }
    }
}
