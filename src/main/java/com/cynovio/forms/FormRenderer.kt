/*
 * Builds an Android data-entry form from a ParsedForm inside the given LinearLayout: one coloured
 * header per section, then one white card per field, with a FieldView kept per field name. render
 * sets each field's onValueChanged to reEvaluate. reEvaluate then recomputes calculate fields,
 * shows or hides fields by their relevant expression, and clears select_one answers that a
 * choice_filter no longer offers. GPS and photo capture are handed to the two constructor
 * callbacks, which answer through a callback that updates the FieldView and its status text.
 * render must run before the public readers and restoreValues, since they all work only on what
 * fieldViews holds.
 */
package com.cynovio.forms

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import java.util.Locale

/**
 * onGpsCapture and onPhotoCapture receive the field name and a callback to call later with a
 * GpsResult or a photo URI string, or with null when nothing was captured.
 */
class FormRenderer(
    private val context: Context,
    private val container: LinearLayout,
    private val onGpsCapture: (fieldName: String, callback: (GpsResult?) -> Unit) -> Unit,
    private val onPhotoCapture: (fieldName: String, callback: (String?) -> Unit) -> Unit
) {

    /**
     * Field name to its FieldView. mutableMapOf keeps insertion order, so iteration follows the
     * order fields were rendered. A later field with the same name replaces the earlier entry
     * here, while both views stay in the container.
     */
    private val fieldViews = mutableMapOf<String, FieldView>()

    /**
     * Parsed once per renderer and reused by every view builder.
     */
    private val colorBlack   = Color.parseColor("#111827")
    private val colorHint    = Color.parseColor("#9CA3AF")
    private val colorBlue    = Color.parseColor("#1A56DB")
    private val colorGreen   = Color.parseColor("#065F46")
    private val colorRed     = Color.parseColor("#DC2626")
    private val colorBorder  = Color.parseColor("#D1D5DB")
    private val colorWhite   = Color.WHITE

    /**
     * Clears the container and the map first, so calling render again replaces the whole form and
     * drops every entered value. Call restoreValues afterwards to refill it.
     */
    fun render(form: ParsedForm) {
        container.removeAllViews()
        fieldViews.clear()

        for (section in form.sections) {
            addSectionHeader(section.title)
            for (field in section.fields) {
                val fv = renderField(field)
                // Set before the map entry is stored, so the first user change already triggers a
                // full re-evaluation.
                fv.onValueChanged = { reEvaluate() }
                fieldViews[field.name] = fv
                container.addView(fv.rootView)
            }
        }

        // An initial pass, so calculated values, hidden fields and filtered choices are correct
        // before any input.
        reEvaluate()
    }

    /**
     * Headers go straight into the container and never into fieldViews, so relevance never hides a
     * header.
     */
    private fun addSectionHeader(title: String) {
        TextView(context).apply {
            text = title
            textSize = 15f
            setTypeface(null, Typeface.BOLD)
            setTextColor(colorWhite)
            setBackgroundColor(colorBlue)
            setPadding(24, 16, 24, 16)
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).also { it.topMargin = 24; it.bottomMargin = 4 }
            container.addView(this)
        }
    }

    /**
     * Dispatch is by type string. integer and decimal share one renderer, which picks the keyboard
     * from field.type. date and datetime both get the date-only picker. Unknown types fall back to
     * a text field. calculate gets an empty View, so its value exists only through
     * calculatedValue.
     */
    private fun renderField(field: FormField): FieldView = when (field.type) {
        "text"            -> renderTextField(field)
        "integer"         -> renderNumberField(field)
        "decimal"         -> renderNumberField(field)
        "date"            -> renderDateField(field)
        "datetime"        -> renderDateField(field)
        "select_one"      -> renderSelectOne(field)
        "select_multiple" -> renderSelectMultiple(field)
        "gps"             -> renderGpsField(field)
        "photo"           -> renderPhotoField(field)
        "calculate"       -> FieldView.CalculationView(field, View(context))
        else              -> renderTextField(field)
    }

    // Returns a white card LinearLayout
    private fun makeCard(): LinearLayout {
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(colorWhite)
            setPadding(16, 14, 16, 14)
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).also { it.bottomMargin = 6 }
        }
    }

    /**
     * A required field shows its label followed by two spaces and an asterisk.
     */
    private fun makeLabel(field: FormField): TextView {
        return TextView(context).apply {
            text = if (field.required) "${field.label}  *" else field.label
            textSize = 14f
            setTypeface(null, Typeface.BOLD)
            setTextColor(colorBlack)
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).also { it.bottomMargin = 6 }
        }
    }

    private fun makeHint(text: String): TextView {
        return TextView(context).apply {
            this.text = text
            textSize = 12f
            setTextColor(colorHint)
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).also { it.bottomMargin = 6 }
        }
    }

    /**
     * Only the multiline case changes the input type, to multi-line text with at least three
     * lines. Otherwise EditText's default stays.
     */
    private fun makeEditText(hint: String, multiline: Boolean = false): EditText {
        return EditText(context).apply {
            this.hint = hint
            setHintTextColor(colorHint)
            setTextColor(colorBlack)
            textSize = 14f
            background = makeInputDrawable()
            setPadding(20, 14, 20, 14)
            if (multiline) {
                minLines = 3
                inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
            }
        }
    }
    
    // Input box styling helper method
    private fun makeInputDrawable(): GradientDrawable {
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            setColor(colorWhite)
            setStroke(2, colorBorder)
            cornerRadius = 8f
        }
    }

    /**
     * A thicker blue border than makeInputDrawable. It marks a select_one box that holds an
     * answer.
     */
    private fun makeInputDrawableSelected(): GradientDrawable {
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            setColor(colorWhite)
            setStroke(3, colorBlue)
            cornerRadius = 8f
        }
    }

    /**
     * bgColor is parsed on every call and must be a colour string Color.parseColor accepts. The
     * height is fixed at 110 pixels.
     */
    private fun makeButton(label: String, bgColor: String = "#1A56DB"): Button {
        return Button(context).apply {
            text = label
            setTextColor(colorWhite)
            textSize = 13f
            setTypeface(null, Typeface.BOLD)
            background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                setColor(Color.parseColor(bgColor))
                cornerRadius = 8f
            }
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 110
            ).also { it.bottomMargin = 8 }
        }
    }

    /**
     * Starts empty. Each caller sets the initial message.
     */
    private fun makeStatusText(): TextView {
        return TextView(context).apply {
            textSize = 12f
            setTextColor(colorHint)
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).also { it.topMargin = 4 }
        }
    }

    // ── Individual Field Renderers ──

    private fun renderTextField(field: FormField): FieldView {
        val card = makeCard()
        // Without a hint, the placeholder is built from the label, e.g. "Village Name" gives
        // "Enter village name". With a hint, the text appears both as a separate grey line and as
        // the box placeholder.
        val et = makeEditText(field.hint ?: "Enter ${field.label.lowercase()}", field.multiline)
        card.addView(makeLabel(field))
        field.hint?.let { card.addView(makeHint(it)) }
        card.addView(et)
        return FieldView.TextFieldView(field, card, et)
    }

    private fun renderNumberField(field: FormField): FieldView {
        val card = makeCard()
        // Falls back to the bare label as placeholder. Unlike the text field, there is no "Enter"
        // prefix.
        val et = makeEditText(field.hint ?: field.label).apply {
            // integer allows digits only. Any other type reaching here, i.e. decimal, also gets
            // the decimal-point flag.
            inputType = if (field.type == "integer")
                InputType.TYPE_CLASS_NUMBER
            else
                InputType.TYPE_CLASS_NUMBER or
                        InputType.TYPE_NUMBER_FLAG_DECIMAL
        }
        card.addView(makeLabel(field))
        field.hint?.let { card.addView(makeHint(it)) }
        card.addView(et)
        return FieldView.NumberFieldView(field, card, et)
    }

    private fun renderSelectOne(field: FormField): FieldView {
        val card = makeCard()
        card.addView(makeLabel(field))

        // Create a FrameLayout container for consistent styling
        val container = FrameLayout(context).apply {
            setBackgroundColor(colorWhite)
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).also { it.topMargin = 6 }
        }

        // Create TextView with proper styling
        val displayText = TextView(context).apply {
            text = "•  Select ${field.label}..."
            setTextColor(colorHint) // Light grey placeholder text
            setBackgroundColor(colorWhite)
            textSize = 14f
            setPadding(24, 26, 24, 26)
            isClickable = true
            isFocusable = true
            
            // Add background with proper border
            background = makeInputDrawable()
            
            // Add a dropdown arrow indicator
            setCompoundDrawablesWithIntrinsicBounds(0, 0, android.R.drawable.arrow_down_float, 0)
            compoundDrawablePadding = 12
            
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            )
        }

        // Created before the click listener so the dialog callback can write the chosen value into
        // it.
        val fv = FieldView.SelectOneView(field, card, displayText)

        displayText.setOnClickListener {
            // Options are worked out at each tap from the current values of all fields, so a
            // choice_filter always reflects the latest answers of the fields it depends on.
            val offered = offeredOptions(field, ExpressionEvaluator(collectValues()))
            val options = offered.map { it.label }.toTypedArray()
            
            // Create AlertDialog with white background theme
            val builder = AlertDialog.Builder(
                android.view.ContextThemeWrapper(context, 
                    android.R.style.Theme_Material_Light_Dialog_Alert)
            ).apply {
                setTitle(field.label)
                // The items array was built from the offered options in order, so which indexes
                // straight back into offered.
                setItems(options) { _, which ->
                    val selected = offered[which].value
                    val selectedLabel = offered[which].label
                    
                    fv.selectedValue = selected
                    fv.selectedLabel = selectedLabel
                    
                    displayText.text = selectedLabel
                    displayText.setTextColor(colorBlack) // Dark text for the chosen option
                    displayText.setHintTextColor(colorBlack)
                    displayText.setTypeface(null, Typeface.BOLD)
                    displayText.background = makeInputDrawableSelected()
                    displayText.invalidate()
                    displayText.requestLayout()
                    // Notifies the renderer, which runs reEvaluate so dependent calculations,
                    // relevance and child filters update.
                    fv.onValueChanged?.invoke()
                }
                // Cancel leaves any earlier selection untouched.
                setNegativeButton("Cancel", null)
            }
            
            val dialog = builder.create()
            dialog.show()
            
            // Force dark text on white background for the list items after showing
            dialog.listView?.let { listView ->
                listView.post {
                    for (i in 0 until listView.childCount) {
                        val child = listView.getChildAt(i)
                        if (child is TextView) {
                            child.setTextColor(colorBlack) // Dark text for items
                            child.setBackgroundColor(colorWhite) // White background
                        }
                    }
                }
            }
        }

        // This container is the local FrameLayout, which shadows the class field, so the box goes
        // into the card and not straight into the form.
        container.addView(displayText)
        card.addView(container)
        return fv
    }

    private fun renderSelectMultiple(field: FormField): FieldView {
        val card = makeCard()
        card.addView(makeLabel(field))
        // Every option gets a box, with no choice_filter applied. Each tag holds the option value,
        // which restoreValues matches against the saved list.
        val checkBoxes = field.options.map { option ->
            CheckBox(context).apply {
                text = option.label
                tag  = option.value
                setTextColor(colorBlack)
                textSize = 14f
                card.addView(this)
            }
        }
        return FieldView.SelectMultipleView(field, card, checkBoxes)
    }

    private fun renderGpsField(field: FormField): FieldView {
        val card       = makeCard()
        val status     = makeStatusText().also { it.text = "Location not yet captured" }
        val captureBtn = makeButton("Capture GPS Location", "#1A56DB")

        val fv = FieldView.GpsFieldView(field, card)

        captureBtn.setOnClickListener {
            // Disabling the button stops a second capture request until the callback has run. It
            // is re-enabled whether or not capture succeeded.
            captureBtn.isEnabled = false
            captureBtn.text      = "Capturing GPS..."
            onGpsCapture(field.name) { result ->
                fv.gpsResult = result
                if (result != null) {
                    // Six decimal places, e.g. 12.3456789 shows as 12.345679. Accuracy is
                    // truncated by toInt, so 4.8 shows as 4m.
                    val lat = "%.6f".format(result.latitude)
                    val lng = "%.6f".format(result.longitude)
                    val acc = result.accuracy.toInt()
                    status.text = "Lat: $lat\nLon: $lng\nAccuracy: ±${acc}m"
                    status.setTextColor(colorGreen)
                } else {
                    status.text = "GPS capture failed. Please retry."
                    status.setTextColor(colorRed)
                }
                captureBtn.isEnabled = true
                captureBtn.text      = "Recapture GPS"
            }
        }

        // The order is label, button, status. restoreValues finds the status line by this order.
        card.addView(makeLabel(field))
        card.addView(captureBtn)
        card.addView(status)
        return fv
    }

    private fun renderPhotoField(field: FormField): FieldView {
        val card      = makeCard()
        val status    = makeStatusText().also { it.text = "No photo taken yet" }
        val thumbnail = ImageView(context).apply {
            layoutParams = LinearLayout.LayoutParams(250, 250).also { it.topMargin = 8 }
            visibility   = View.GONE
            scaleType    = ImageView.ScaleType.CENTER_CROP
        }
        val photoBtn = makeButton("Take Photo", "#0E9F6E")

        val fv = FieldView.PhotoFieldView(field, card)

        photoBtn.setOnClickListener {
            onPhotoCapture(field.name) { photoUri ->
                fv.photoPath = photoUri
                if (photoUri != null) {
                    status.text = "Photo captured successfully"
                    status.setTextColor(colorGreen)
                    thumbnail.visibility = View.VISIBLE
                    thumbnail.setImageURI(Uri.parse(photoUri))
                    photoBtn.text = "Retake Photo"
                }
            }
        }

        // The order is label, button, status, thumbnail. restoreValues picks these children out by
        // their view type and position.
        card.addView(makeLabel(field))
        card.addView(photoBtn)
        card.addView(status)
        card.addView(thumbnail)
        return fv
    }

    private fun renderDateField(field: FormField): FieldView {
        val card = makeCard()
        // With noFutureDate, the placeholder states the limit, appended to the hint when there is
        // one.
        val hintText = when {
            field.noFutureDate && field.hint != null ->
                field.hint + " (today or earlier)"
            field.noFutureDate -> "Select today or a past date"
            else -> field.hint ?: "Tap to select date"
        }
        // Not focusable, so a tap opens the picker instead of the keyboard, and text comes only
        // from the picker or restoreValues.
        val et   = makeEditText(hintText).apply { isFocusable = false
            setTextColor(colorBlack)
        }
        et.setOnClickListener {
            // The picker always opens on today's date, not on the date already in the box.
            val cal = java.util.Calendar.getInstance()
            val dialog = android.app.DatePickerDialog(
                et.context,
                { _, y, m, d ->
                    et.setText("%04d-%02d-%02d".format(Locale.US, y, m + 1, d))
                    et.setTextColor(colorBlack)
                },
                cal.get(java.util.Calendar.YEAR),
                cal.get(java.util.Calendar.MONTH),
                cal.get(java.util.Calendar.DAY_OF_MONTH)
            )
            if (field.noFutureDate) {
                // The picker's upper bound is the current moment, so later days cannot be picked.
                dialog.datePicker.maxDate = System.currentTimeMillis()
            }
            dialog.show()
        }
        card.addView(makeLabel(field))
        card.addView(et)
        return FieldView.DateFieldView(field, card, et)
    }

    // ── Public API ──

    fun validateAll(): Map<String, String> {
        val errors = mutableMapOf<String, String>()
        for ((name, fv) in fieldViews) {
            fv.validate()?.let { errors[name] = it }
        }
        return errors
    }

    /**
     * Takes a snapshot of every field's current value, including hidden fields. Used as the
     * variable set for ExpressionEvaluator and by callers saving the form.
     */
    fun collectValues(): Map<String, Any?> {
        val values = mutableMapOf<String, Any?>()
        for ((name, fv) in fieldViews) {
            values[name] = fv.getValue()
        }
        return values
    }

    /**
     * The first GPS field in render order. Returns null when there is no GPS field or it has not
     * been captured.
     */
    fun getPrimaryGps(): GpsResult? {
        return fieldViews.values
            .filterIsInstance<FieldView.GpsFieldView>()
            .firstOrNull()
            ?.gpsResult
    }

    fun getPrimaryPhoto(): String? {
        return fieldViews.values
            .filterIsInstance<FieldView.PhotoFieldView>()
            .firstOrNull()
            ?.photoPath
    }

    /**
     * Names not in the current form are skipped. Each entry has its own try, so one bad value does
     * not stop the rest. Views are set directly, without firing onValueChanged, and one reEvaluate
     * runs at the end.
     */
    fun restoreValues(savedValues: Map<String, Any?>) {
        for ((fieldName, value) in savedValues) {
            val fv = fieldViews[fieldName] ?: continue
            try {
                when (fv) {
                    is FieldView.TextFieldView -> {
                        // A null saved value leaves whatever text the box already has.
                        if (value != null) fv.editText.setText(value.toString())
                    }
                    is FieldView.NumberFieldView -> {
                        // Gson reads every saved number as a Double: an integer field gets 34 back, not 34.0.
                        if (value != null) fv.editText.setText(if (value is Double && fv.field.type == "integer") value.toLong().toString() else value.toString())
                    }
                    is FieldView.SelectOneView -> {
                        if (value != null) {
                            val savedValue = value.toString()
                            // Matches against the full option list. A saved value not among the
                            // options leaves the selection unchanged, and the final reEvaluate may
                            // still clear a match that its filter no longer offers.
                            val option = fv.field.options.find { it.value == savedValue }
                            if (option != null) {
                                fv.selectedValue = option.value
                                fv.selectedLabel = option.label
                                fv.displayText.text = option.label
                                fv.displayText.setTextColor(colorBlack)
                                fv.displayText.setTypeface(null, Typeface.BOLD)
                                fv.displayText.background = makeInputDrawableSelected()
                            }
                        }
                    }
                    is FieldView.SelectMultipleView -> {
                        // A string is split on spaces, as getValue joined it. Every box
                        // whose tag is not in the list is unchecked, so restoring overwrites any
                        // current ticks.
                        val selected = when (value) {
                            is List<*> -> value.map { it.toString() }
                            else -> value?.toString()?.split(" ") ?: emptyList()
                        }
                        for (checkbox in fv.checkBoxes) {
                            checkbox.isChecked = selected.contains(checkbox.tag as? String)
                        }
                    }
                    is FieldView.DateFieldView -> {
                        if (value != null) fv.editText.setText(value.toString())
                    }
                    is FieldView.GpsFieldView -> {
                        @Suppress("UNCHECKED_CAST")
                        val gpsMap = value as? Map<String, Any?> ?: continue
                        val lat = gpsMap["latitude"] as? Double ?: continue
                        val lng = gpsMap["longitude"] as? Double ?: continue
                        val acc = (gpsMap["accuracy"] as? Double)?.toFloat() ?: 0f
                        fv.gpsResult = GpsResult(lat, lng, acc)
                        val layout = fv.rootView as? LinearLayout ?: continue
                        for (i in 0 until layout.childCount) {
                            val child = layout.getChildAt(i)
                            // Index 0 is the label; the status line comes after the button.
                            if (child is TextView && child !is Button && i > 0) {
                                val latStr = "%.6f".format(lat)
                                val lngStr = "%.6f".format(lng)
                                val accStr = acc.toInt()
                                child.text = "Lat: $latStr\nLon: $lngStr\nAccuracy: ±${accStr}m"
                                child.setTextColor(colorGreen)
                                break
                            }
                        }
                    }
                    is FieldView.PhotoFieldView -> {
                        val photoPath = value?.toString() ?: continue
                        // An empty path, or one naming no existing file, is skipped and leaves the
                        // field with no photo.
                        if (photoPath.isEmpty() || !java.io.File(photoPath).exists()) continue
                        fv.photoPath = photoPath
                        val layout = fv.rootView as? LinearLayout ?: continue
                        var statusTv: TextView? = null
                        var thumb: ImageView? = null
                        var capBtn: Button? = null
                        for (i in 0 until layout.childCount) {
                            // ImageView and Button are tested before TextView because a Button is
                            // also a TextView. Only the first plain TextView after the label is
                            // taken as the status.
                            when (val child = layout.getChildAt(i)) {
                                is ImageView -> thumb = child
                                is Button -> capBtn = child
                                is TextView -> if (statusTv == null && i > 0) statusTv = child
                            }
                        }
                        statusTv?.text = "Photo restored from draft"
                        statusTv?.setTextColor(colorGreen)
                        thumb?.visibility = View.VISIBLE
                        thumb?.setImageURI(Uri.parse(photoPath))
                        capBtn?.text = "Retake Photo"
                    }
                    is FieldView.CalculationView -> fv.calculatedValue = value
                }
            } catch (e: Exception) {
                // A value that can't be restored is skipped
            }
        }
        // Applies calculations, relevance and choice filters to the restored values in one pass.
        reEvaluate()
    }

    /**
     * With a choice_filter, only the options whose filter equals the expression's text value.
     */
    private fun offeredOptions(field: FormField, evaluator: ExpressionEvaluator): List<FormOption> {
        // A field without a choice_filter always offers all its options.
        val filter = field.choiceFilter ?: return field.options
        val value = evaluator.evaluate(filter)?.toString()
        // The filter result is compared as text, so a result of 3.0 matches only options whose
        // filter is exactly "3.0". A null result keeps only options whose filter is null.
        return field.options.filter { it.filter == value }
    }

    fun reEvaluate() {
        // All three passes share this one snapshot, taken before calculated fields are updated
        // below.
        val values    = collectValues()
        val evaluator = ExpressionEvaluator(values)

        for (fv in fieldViews.values) {
            if (fv is FieldView.CalculationView) {
                val calc = fv.field.calculation
                // A calculate field with no expression keeps its current value.
                if (calc != null) fv.calculatedValue = evaluator.evaluate(calc)
            }
        }
        for (fv in fieldViews.values) {
            val expr = fv.field.relevant
            // Hiding a field only changes its visibility. Its value stays and still appears in
            // collectValues.
            if (expr != null) fv.isVisible = evaluator.evaluateBoolean(expr)
            else              fv.isVisible = true
        }
        for (fv in fieldViews.values) {
            if (fv is FieldView.SelectOneView) {
                val filter = fv.field.choiceFilter
                // An answer that the parent's new value no longer offers is cleared.
                if (filter != null && fv.selectedValue != null &&
                    offeredOptions(fv.field, evaluator).none { it.value == fv.selectedValue }) fv.setValue(null)
            }
        }
    }
}
