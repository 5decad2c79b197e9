/*
 * Shows the records that the submission DAO's submitted flow emits, with a count header, an empty
 * state, and a badge for each row saying whether it has synced. Each emission replaces the shared
 * submissions field and re-renders the screen. The adapter, the row click handler and the header
 * all read that field, so row positions always match the current list. Tapping a row parses the
 * stored JSON responses with Gson and shows them in a dialog with the form, enumerator, date,
 * status and GPS.
 */
package com.cynovio.ui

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
import com.cynovio.R
import com.cynovio.database.CynoVioDatabase
import com.cynovio.database.LocalSubmission
import com.google.gson.Gson
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Lists submitted forms and shows the sync status of each —
 * pending sync or synced.
 */
class MySubmissionsActivity : AppCompatActivity() {

    private lateinit var db: CynoVioDatabase
    /**
     * Replaced whole on each flow emission and never changed in place, so the adapter and the
     * click handler always see the same snapshot.
     */
    internal var submissions: List<LocalSubmission> = emptyList()
    private val gson = Gson()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_submissions)
        db = CynoVioDatabase.getInstance(this)
        findViewById<ImageButton>(R.id.btnBack).setOnClickListener { finish() }
        observeSubmissions()
    }

    private fun observeSubmissions() {
        // lifecycleScope cancels this collection when the activity is destroyed, so the screen
        // stops re-rendering after it closes.
        lifecycleScope.launch {
            db.submissionDao().getSubmittedFlow().collect { list ->
                submissions = list
                renderList()
            }
        }
    }

    internal fun renderList() {
        val listView    = findViewById<ListView>(R.id.submissionsList)
        val emptyState  = findViewById<View>(R.id.emptySubmissions)
        val countTv     = findViewById<TextView>(R.id.tvSubmissionCount)
        val synced      = submissions.count { it.isSynced }
        // For example, three submissions with two synced gives "3 submissions • 2 synced", and a
        // single one gives "1 submission • 0 synced".
        countTv.text = "${submissions.size} submission${if (submissions.size != 1) "s" else ""} • $synced synced"

        if (submissions.isEmpty()) {
            // The early return skips building an adapter, and hidden rows can't be tapped.
            listView.visibility = View.GONE; emptyState.visibility = View.VISIBLE; return
        }
        listView.visibility = View.VISIBLE; emptyState.visibility = View.GONE
        // A new adapter is built on every emission instead of notifying the old one; getCount
        // reads the field as it is now.
        listView.adapter = SubmissionAdapter()
        listView.setOnItemClickListener { _, _, pos, _ -> viewSubmission(submissions[pos]) }
    }

    private fun viewSubmission(sub: LocalSubmission) {
        try {
            // Gson reads untyped JSON numbers as Double. A JSON null gives an empty map, and
            // malformed JSON throws into the catch below, which shows a toast.
            val responses = gson.fromJson(sub.responses, Map::class.java) ?: emptyMap<Any,Any>()
            val sb = StringBuilder()
            if (responses.isEmpty()) sb.append("No responses recorded.")
            else responses.forEach { (k, v) ->
                val label = (k as String).replace("_", " ").split(" ").joinToString(" ") { w -> w.replaceFirstChar { c -> c.uppercase() } }
                // A map with a latitude entry is shown as a location, e.g. {latitude 1.5,
                // longitude 2.0, accuracy 10.0} gives "Lat: 1.5, Lon: 2.0 (±10.0m)". Any other map
                // falls back to toString.
                val value = when (v) { null -> "—"; is List<*> -> v.joinToString(", "); is Map<*,*> -> { val la = v["latitude"]; val lo = v["longitude"]; val ac = v["accuracy"]; if (la != null) "Lat: $la, Lon: $lo (±${ac}m)" else v.toString() }; else -> v.toString() }
                sb.appendLine("$label:\n  $value\n")
            }
            val sdf = SimpleDateFormat("MMM d, yyyy • HH:mm", Locale.getDefault())
            val statusLabel = if (sub.isSynced) "✓ Synced to server" else "⏳ Pending sync"
            // The responses divider is appended even when there is no GPS line. For example,
            // 12.3456789 formats as "12.34568".
            val gpsLine = (if (sub.latitude != null) "GPS: ${sub.latitude.format(5)}, ${sub.longitude?.format(5)}\n" else "") +
                          "\n── Responses ──\n\n"
            val message = buildString {
                append("Form: ${formTitle(sub.formId)}\n")
                append("Enumerator: ${sub.enumeratorName}\n")
                append("Date: ${sdf.format(java.util.Date(sub.submittedAt))}\n")
                append("Status: $statusLabel\n")
                append(gpsLine)
                append(sb)
            }
            AlertDialog.Builder(this)
                .setTitle(formTitle(sub.formId))
                .setMessage(message)
                .setPositiveButton("Close", null).show()
        } catch (e: Exception) { Toast.makeText(this, "Could not load responses", Toast.LENGTH_SHORT).show() }
    }

    /**
     * Uses the same title-casing as the response labels, e.g. "health_survey" becomes "Health
     * Survey".
     */
    private fun formTitle(id: String) = id.replace("_", " ").split(" ")
        .joinToString(" ") { it.replaceFirstChar { c -> c.uppercase() } }

    // Locale-independent decimal formatting for coordinates
    private fun Double.format(digits: Int) = String.format(Locale.US, "%.${digits}f", this)

    /**
     * Uses the item_draft row layout. It holds its own date formatter so the pattern isn't parsed
     * again for each row.
     */
    inner class SubmissionAdapter : BaseAdapter() {
        private val sdf = SimpleDateFormat("MMM d, yyyy • HH:mm", Locale.getDefault())
        override fun getCount() = submissions.size
        override fun getItem(pos: Int) = submissions[pos]
        override fun getItemId(pos: Int) = pos.toLong()
        override fun getView(pos: Int, convertView: View?, parent: ViewGroup?): View {
            // Reuses a recycled row when the ListView offers one and inflates a new row only when
            // it doesn't.
            val view = convertView ?: LayoutInflater.from(this@MySubmissionsActivity)
                .inflate(R.layout.item_draft, parent, false)
            val sub = submissions[pos]
            view.findViewById<TextView>(R.id.tvDraftFormId).text    = formTitle(sub.formId)
            view.findViewById<TextView>(R.id.tvDraftEnumerator).text = sub.enumeratorName
            view.findViewById<TextView>(R.id.tvDraftTime).text       = sdf.format(java.util.Date(sub.submittedAt))
            val badge = view.findViewById<TextView>(R.id.tvDraftStatus)
            // Both branches set the text, colour and tint, so a recycled row never keeps the
            // previous row's badge.
            if (sub.isSynced) {
                badge.text = "✓ Synced"; badge.setTextColor(Color.parseColor("#065F46"))
                badge.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#D1FAE5"))
            } else {
                badge.text = "⏳ Pending"; badge.setTextColor(Color.parseColor("#1565C0"))
                badge.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#DBEAFE"))
            }
            return view
        }
    }
}
