/*
 * Drives FormActivity end to end under Robolectric. The sample household_survey schema is cached,
 * and MainActivity's picker opens it. Helpers find each field's card by its label so they can
 * type, tick, choose, capture GPS or take a photo. Tests then submit, or save a draft, and read
 * the stored LocalSubmission rows back through the DAO. That checks validation, relevance,
 * calculations, choice filters, GPS, photos and draft editing. Dialogs are reached through
 * Robolectric's latest-dialog shadows, so each step acts on whichever dialog opened last.
 */
package com.cynovio

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.location.Location
import android.location.LocationManager
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.cynovio.database.CachedForm
import com.cynovio.database.LocalSubmission
import com.cynovio.forms.ExpressionEvaluator
import com.cynovio.ui.FormActivity
import com.cynovio.ui.MainActivity
import com.cynovio.ui.MySubmissionsActivity
import com.cynovio.ui.SavedFormsActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** The form jobs, through FormActivity as MainActivity's picker opens it with the sample form. */
class FormActivityTest : AppTest() {
    /**
     * The accuracy of 4 m is within GpsHelper's default requirement of 5 m. The fixed time is
     * checked later against the stored gpsTimestamp.
     */
    private val fix = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = -1.2921; longitude = 36.8219; accuracy = 4f; time = 1_700_000_000_000
    }

    /**
     * Stores the schema file in the form cache, so the picker has a form to offer without logging
     * in to a server.
     */
    private fun cacheSampleForm() = dao {
        formDao().insertOrUpdate(CachedForm("household_survey", "Household Survey", null, 1,
            File("stubs/forms/household_survey.json").readText()))
    }

    /**
     * Opens the form as a user would. The New Form card shows the picker, its first entry is
     * clicked, and the intent MainActivity started is replayed into a new FormActivity.
     */
    private fun openForm(): FormActivity {
        cacheSampleForm()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.cardNewForm).performClick()
        // The picker appears only after work on other threads answers, so the looper runs until
        // its list exists.
        waitFor("picker") { ShadowDialog.getLatestDialog()?.findViewById<ListView>(R.id.formPickerList) != null }
        ShadowDialog.getLatestDialog().findViewById<ListView>(R.id.formPickerList).performItemClick(null, 0, 0)
        // nextStartedActivity takes the intent off the shadow's queue, so a later call will not
        // see it again.
        return start(shadowOf(main).nextStartedActivity)
    }

    /**
     * setup runs the activity through resume. The form counts as rendered once formContainer has a
     * child, and the loop waits because the fields are not there straight after setup.
     */
    private fun start(intent: Intent) = Robolectric.buildActivity(FormActivity::class.java, intent).setup().get()
        .also { waitFor("form") { it.findViewById<LinearLayout>(R.id.formContainer).childCount > 0 } }

    /**
     * Flattens the view tree depth first, each view before its descendants, so lookups can reach
     * nested widgets.
     */
    private fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())

    /** The card of the field with this label. */
    private fun FormActivity.card(label: String): LinearLayout = findViewById<View>(R.id.formContainer).all()
        .filterIsInstance<LinearLayout>().first { (it.getChildAt(0) as? TextView)?.text?.toString()?.removeSuffix("  *") == label }

    /**
     * single throws unless the card holds exactly one EditText.
     */
    private fun FormActivity.edit(label: String) = card(label).all().filterIsInstance<EditText>().single()
    private fun FormActivity.type(label: String, text: String) = edit(label).setText(text)
    private fun FormActivity.tick(label: String, option: String) { card(label).all().filterIsInstance<CheckBox>().first { it.text == option }.isChecked = true }
    /**
     * Assumes the card's third child is the line that reports a GPS fix or the photo state; the
     * label is child 0.
     */
    private fun FormActivity.status(label: String) = card(label).getChildAt(2) as TextView
    /**
     * The last TextView of a select_one card is the clickable text that shows the current pick or
     * the prompt.
     */
    private fun FormActivity.choice(label: String) = card(label).all().filterIsInstance<TextView>().last()

    /** Opens a select_one's dialog, picks the option and returns what the dialog offered. */
    private fun FormActivity.choose(label: String, option: String): List<String> {
        choice(label).performClick()
        val dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        // The offered texts keep the dialog's order, so the clicked index matches the option even
        // after a choice filter has narrowed the list.
        val offered = dialog.items.map { it.toString() }
        dialog.clickOnItem(offered.indexOf(option))
        return offered
    }

    private fun FormActivity.captureGps() {
        val lm = shadowOf(getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        card("Home location").all().filterIsInstance<Button>().single().performClick()
        // The fix is simulated again on every pass until the status shows Lat:. A single
        // simulation made before the listener is registered would be lost.
        waitFor("fix") { lm.simulateLocation(fix); status("Home location").text.startsWith("Lat:") }
    }

    private fun FormActivity.submitAndConfirm() {
        findViewById<View>(R.id.btnSubmitForm).performClick()
        // Submitting first asks for confirmation.
        confirmDialog()
        // The test treats isFinishing as the end of the save and reads the row only after it.
        waitFor("submitted") { isFinishing }
    }

    /**
     * Both helpers cast the latest dialog to an AppCompat AlertDialog. clickDialogItem picks from
     * its item list, and confirmDialog presses its positive button.
     */
    private fun clickDialogItem(index: Int) = (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog)
        .listView.performItemClick(null, index, 0)

    private fun confirmDialog() = (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog)
        .getButton(DialogInterface.BUTTON_POSITIVE).performClick()

    @Test
    fun submitIsBlockedByInvalidAnswers() {
        val form = openForm()
        form.type("Age", "150")
        form.type("Visit date", "2999-01-01")
        form.type("Children", "-1")
        form.type("Monthly income", "-5")
        form.choose("Piped water?", "No")
        form.findViewById<View>(R.id.btnSubmitForm).performClick()
        var shown = dialogTexts().joinToString("\n")
        assertTrue(shown, "⚠️ Incomplete Form" in shown)
        // Five bullets are expected: missing name, age over 120, a future date, negative children
        // and negative income. The last two share the text Minimum value is 0.0, so the count is
        // what proves that both appear.
        assertEquals(shown, 5, Regex("• ").findAll(shown).count())
        listOf("Respondent name is required", "Maximum value is 120.0", "Visit date cannot be a future date",
            "Minimum value is 0.0").forEach { assertTrue(shown, it in shown) }
        assertFalse(shown, "Main water source is required" in shown)

        // In the second pass, month 13 and a fractional age cause format errors rather than range
        // errors.
        form.type("Visit date", "2020-13-45")
        form.type("Age", "34.5")
        form.findViewById<View>(R.id.btnSubmitForm).performClick()
        shown = dialogTexts().joinToString("\n")
        assertTrue(shown, "Visit date has an invalid date format" in shown)
        assertTrue(shown, "Enter a valid number" in shown)
        // Neither blocked attempt may store a row.
        assertTrue(dao { submissionDao().getRecent() }.isEmpty())
    }

    @Test
    fun expressionsMatchNumbersAndCountOnlyTickedOptions() {
        // The answers mix an Int, numeric strings, an empty string and a space-separated list. The
        // expected results are: 34 matches = 34, the text 2 matches the number 2, an empty
        // multi-select counts 0.0 options, and "1 2" contains 2.
        val evaluator = ExpressionEvaluator(mapOf("age" to 34, "code" to "2", "assets" to "", "codes" to "1 2"))
        assertEquals(listOf(true, true, 0.0, true),
            listOf("\${age} = 34", "\${code} = 2", "count-selected(\${assets})", "selected(\${codes}, 2)").map { evaluator.evaluate(it) })
    }

    @Test
    fun relevanceCalculationAndChoiceFilterFeedTheSubmission() {
        val form = openForm()
        // Main water source starts hidden and is shown only while Piped water? is No.
        assertEquals(View.GONE, form.card("Main water source").visibility)
        form.choose("Piped water?", "No")
        assertEquals(View.VISIBLE, form.card("Main water source").visibility)
        form.choose("Piped water?", "Yes")
        assertEquals(View.GONE, form.card("Main water source").visibility)

        form.type("Respondent name", "Amina")
        form.type("Age", "34")
        // Adults 2 and Children 3 are expected to yield household_size 5.0 in the stored
        // responses.
        form.type("Adults", "2")
        form.type("Children", "3")
        form.choose("County", "Nairobi")
        // Ward options follow County: Nairobi offers Westlands and Kibra, and Kisumu offers only
        // Kondele.
        assertEquals(listOf("Westlands", "Kibra"), form.choose("Ward", "Kibra"))
        form.choose("County", "Kisumu")
        // Changing County clears the ward picked earlier, so the prompt returns.
        assertEquals("•  Select Ward...", form.choice("Ward").text.toString())
        assertEquals(listOf("Kondele"), form.choose("Ward", "Kondele"))
        form.submitAndConfirm()

        val row = dao { submissionDao().getRecent() }.single()
        assertTrue(row.isSubmitted && !row.isDraft)
        val responses = JSONObject(row.responses)
        assertEquals(5.0, responses.getDouble("household_size"), 0.0)
        // The stored value is the option's name, kondele, not its label.
        assertEquals("kondele", responses.getString("ward"))
    }

    @Test
    fun gpsFieldKeepsTheFixForTheSubmission() {
        // Permission is granted first, because the callers of GpsHelper check it before capturing.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val form = openForm()
        form.captureGps()
        // The latitude and longitude show six decimals, and the accuracy shows whole metres.
        assertEquals("Lat: -1.292100\nLon: 36.821900\nAccuracy: ±4m", form.status("Home location").text.toString())
        form.type("Respondent name", "Amina")
        form.type("Age", "34")
        form.submitAndConfirm()

        val row = dao { submissionDao().getRecent() }.single()
        assertEquals(listOf(-1.2921, 36.8219), listOf(row.latitude, row.longitude))
        assertEquals(4f, row.gpsAccuracy)
        // The timestamp stored is the fix's own time.
        assertEquals(fix.time, row.gpsTimestamp)
    }

    @Test
    fun photoFieldKeepsTheCapturedFileAndNoneWhenCancelled() {
        // A camera activity that handles ACTION_IMAGE_CAPTURE is registered, so the capture intent
        // has somewhere to resolve.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val cameraApp = ComponentName("org.example.camera", "org.example.camera.Capture")
        shadowOf(app.packageManager).addActivityIfNotPresent(cameraApp)
        shadowOf(app.packageManager).addIntentFilterForActivity(cameraApp, IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        fun capture(form: FormActivity, result: Int) {
            // Draining the queue first leaves only the starts caused by the button below.
            generateSequence { shadowOf(form).nextStartedActivityForResult }.count() // earlier starts
            form.card("House photo").all().filterIsInstance<Button>().single().performClick()
            var camera: Intent? = null
            waitFor("camera") {
                camera = generateSequence { shadowOf(form).nextStartedActivityForResult }.map { it.intent }
                    .firstOrNull { it.action == MediaStore.ACTION_IMAGE_CAPTURE }
                camera != null
            }
            // While the camera is out, the pending photo path sits in settings. On RESULT_OK the
            // test writes a 4x4 JPEG there, as a camera app would.
            val path = dao { settingsDao().get(FormActivity.KEY_PHOTO_PATH) }!!
            if (result == Activity.RESULT_OK) javax.imageio.ImageIO.write(
                java.awt.image.BufferedImage(4, 4, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", File(path))
            shadowOf(form).receiveResult(camera!!, result, null)
            // The setting is cleared once the result is handled, whether the photo was kept or
            // dropped.
            waitFor("camera result") { dao { settingsDao().get(FormActivity.KEY_PHOTO_PATH) } == null }
            form.type("Respondent name", "Amina")
            form.type("Age", "34")
        }
        val form = openForm()
        capture(form, Activity.RESULT_OK)
        assertEquals("Photo captured successfully", form.status("House photo").text.toString())
        form.submitAndConfirm()
        val path = dao { submissionDao().getRecent() }.single().photoPath!!
        assertTrue(path, File(path).length() > 0)

        val cancelled = openForm()
        capture(cancelled, Activity.RESULT_CANCELED)
        assertEquals("No photo taken yet", cancelled.status("House photo").text.toString())
        cancelled.submitAndConfirm()
        // Two rows now exist: the first keeps its file, and the cancelled one has no photo path.
        assertEquals(setOf(path, null), dao { submissionDao().getRecent() }.map { it.photoPath }.toSet())
    }

    @Test
    fun savedDraftIsListedAndEditRestoresEveryAnswer() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val form = openForm()
        form.type("Respondent name", "Amina")
        form.type("Age", "34")
        form.choose("Piped water?", "No")
        form.tick("Assets", "Radio")
        form.tick("Assets", "Bicycle")
        form.captureGps()
        form.findViewById<View>(R.id.btnSaveDraft).performClick()
        // Saving a draft also finishes the activity.
        waitFor("draft saved") { form.isFinishing }

        val saved = Robolectric.buildActivity(SavedFormsActivity::class.java).setup().get()
        // The saved draft also counts as unsynced.
        waitFor("drafts") { "1 draft • 1 unsynced" in texts(saved) }
        saved.findViewById<ListView>(R.id.draftsList).performItemClick(null, 0, 0)
        // The first action in the item's dialog opens the draft for editing.
        clickDialogItem(0)
        val edit = start(shadowOf(saved).nextStartedActivity)
        // Answers are restored after the schema renders, so the test waits on the name before
        // checking the others.
        waitFor("restored") { edit.edit("Respondent name").text.toString() == "Amina" }

        assertEquals("Edit Draft", edit.findViewById<TextView>(R.id.tvFormActivityTitle).text)
        assertEquals("34", edit.edit("Age").text.toString())
        assertEquals("No", edit.choice("Piped water?").text.toString())
        assertEquals(listOf("Radio", "Bicycle"),
            edit.card("Assets").all().filterIsInstance<CheckBox>().filter { it.isChecked }.map { it.text.toString() })
        // A restored GPS fix has no timestamp but shows the same status text.
        assertEquals("Lat: -1.292100\nLon: 36.821900\nAccuracy: ±4m", edit.status("Home location").text.toString())
        // The label is compared exactly, so this field carries no required marker.
        assertEquals("Home location", (edit.card("Home location").getChildAt(0) as TextView).text.toString())
    }

    @Test
    fun savedFormsSubmitsCompleteDraftsOnlyAndDeletes() {
        cacheSampleForm()
        // Two drafts differ only in age. The newer one, incomplete with submittedAt 2000, is
        // expected at position 0.
        val draft = LocalSubmission(submissionId = "incomplete", formId = "household_survey", enumeratorName = "Jane",
            responses = """{"respondent_name":"Amina","water_source":"well"}""", submittedAt = 2000)
        dao {
            submissionDao().insert(draft)
            submissionDao().insert(draft.copy(submissionId = "complete", submittedAt = 1000,
                responses = """{"respondent_name":"Amina","age":34,"water_source":"well"}"""))
        }
        val saved = Robolectric.buildActivity(SavedFormsActivity::class.java).setup().get()
        waitFor("drafts") { "2 drafts • 2 unsynced" in texts(saved) }
        val list = saved.findViewById<ListView>(R.id.draftsList)

        list.performItemClick(null, 0, 0)
        // Item 1 of the draft's dialog submits it, but the incomplete draft gets a list of its
        // missing answers instead.
        clickDialogItem(1)
        waitFor("missing answers") { "⚠️ Incomplete Form" in dialogTexts() }
        assertTrue(dialogTexts().toString(), dialogTexts().any { it.endsWith("• Age") })

        list.performItemClick(null, 1, 0)
        clickDialogItem(1)
        // The complete draft asks for confirmation, then leaves the draft list and appears in My
        // Submissions.
        waitFor("confirmation") { "Submit Draft" in dialogTexts() }
        confirmDialog()
        waitFor("moved") { "1 draft • 1 unsynced" in texts(saved) }
        val mine = Robolectric.buildActivity(MySubmissionsActivity::class.java).setup().get()
        waitFor("my submissions") { "1 submission • 0 synced" in texts(mine) }

        // A long press on the remaining draft, now at position 0, asks to delete it. After
        // deletion, only the submitted row is left.
        list.onItemLongClickListener.onItemLongClick(list, null, 0, 0)
        confirmDialog()
        waitFor("deleted") { "0 drafts" in texts(saved) }
        assertEquals(listOf("complete"), dao { submissionDao().getRecent() }.map { it.submissionId })
    }
}
