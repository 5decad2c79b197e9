/*
 * Wraps the Android views behind each kind of form field in one interface, so callers can read,
 * write and check any field with getValue, setValue and validate. Each subclass keeps its value
 * either in its widget (text, number, date, checkboxes) or in a plain property (select one, photo,
 * GPS, calculation). Text and checkbox widgets get listeners in init that read onValueChanged only
 * when an event fires, so the callback can be assigned after construction. isVisible is shared by
 * all kinds: every validate returns null while the field is hidden.
 */
package com.cynovio.forms

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView

sealed class FieldView {
    abstract val field: FormField
    abstract val rootView: View
    /**
     * Besides being stored, the value switches the root view between VISIBLE and GONE, so a hidden
     * field gives up its layout space and is also skipped by validate.
     */
    var isVisible: Boolean = true
        set(value) { field = value; rootView.visibility = if (value) View.VISIBLE else View.GONE }

    /**
     * Invoked by the text watchers and checkbox listeners; the select-one, photo, GPS and
     * calculation setters never call it.
     */
    var onValueChanged: (() -> Unit)? = null

    abstract fun getValue(): Any?
    abstract fun validate(): String?
    abstract fun setValue(value: Any?)

    class TextFieldView(
        override val field: FormField,
        override val rootView: View,
        val editText: EditText
    ) : FieldView() {
        // Blank or whitespace-only text becomes null, so " ab " gives "ab" and "   " gives null.
        override fun getValue(): String? = editText.text?.toString()?.trim().takeIf { !it.isNullOrEmpty() }

        override fun setValue(value: Any?) {
            // setText fires afterTextChanged, so a programmatic set also triggers onValueChanged
            // if one is assigned.
            editText.setText(value?.toString() ?: "")
        }

        override fun validate(): String? {
            if (!isVisible) return null
            val v = getValue()
            // Because getValue trims the text, whitespace-only input fails the required check.
            if (field.required && v.isNullOrEmpty()) return "${field.label} is required"
            return null
        }

        // Init runs after the constructor properties are assigned, so editText is ready here.
        init {
            editText.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable?) { onValueChanged?.invoke() }
            })
        }
    }

    class NumberFieldView(
        override val field: FormField,
        override val rootView: View,
        val editText: EditText
    ) : FieldView() {
        override fun getValue(): Any? {
            val text = editText.text?.toString()?.trim()
            if (text.isNullOrEmpty()) return null
            // Text that does not parse gives null, the same as empty input, so "abc", or "3.5" in
            // an integer field, reads as no value.
            return if (field.type == "integer") text.toIntOrNull() else text.toDoubleOrNull()
        }

        override fun setValue(value: Any?) {
            editText.setText(value?.toString() ?: "")
        }

        override fun validate(): String? {
            if (!isVisible) return null
            val text = editText.text?.toString()?.trim()
            if (field.required && text.isNullOrEmpty()) return "${field.label} is required"
            if (text.isNullOrEmpty()) return null
            // Parsed as getValue parses it, so an integer field refuses "3.5" instead of losing it,
            // then compared as a Double for the range check; min is checked before max.
            val num = (if (field.type == "integer") text.toIntOrNull()?.toDouble() else text.toDoubleOrNull())
                ?: return "Enter a valid number"
            // Example: with a min of 1, the text "0" returns the minimum message before max is
            // checked.
            field.validation?.min?.let { if (num < it) return "Minimum value is $it" }
            field.validation?.max?.let { if (num > it) return "Maximum value is $it" }
            return null
        }

        init {
            editText.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable?) { onValueChanged?.invoke() }
            })
        }
    }

    class DateFieldView(
        override val field: FormField,
        override val rootView: View,
        val editText: EditText
    ) : FieldView() {
        override fun getValue(): String? = editText.text?.toString()?.trim().takeIf { !it.isNullOrEmpty() }

        override fun setValue(value: Any?) {
            editText.setText(value?.toString() ?: "")
        }

        override fun validate(): String? {
            if (!isVisible) return null
            val v = getValue()
            // Testing against null is enough because getValue already maps blank text to null.
            if (field.required && v == null) return "${field.label} is required"
            if (v != null && field.noFutureDate) {
                try {
                    // With lenient parsing off, out-of-range parts such as month 13 or day 32
                    // throw an exception instead of rolling into the next month.
                    val sdf = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US)
                    sdf.isLenient = false
                    val chosen = sdf.parse(v)
                    val cal = java.util.Calendar.getInstance()
                    // Sets the bound to the last second of the current day in the device time
                    // zone, so any date up to and including today passes and tomorrow fails.
                    cal.set(java.util.Calendar.HOUR_OF_DAY, 23)
                    cal.set(java.util.Calendar.MINUTE, 59)
                    cal.set(java.util.Calendar.SECOND, 59)
                    val today = cal.time
                    if (chosen != null && chosen.after(today)) {
                        return "${field.label} cannot be a future date"
                    }
                } catch (e: Exception) {
                    return "${field.label} has an invalid date format"
                }
            }
            return null
        }

        init {
            editText.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable?) { onValueChanged?.invoke() }
            })
        }
    }

    class SelectOneView(
        override val field: FormField,
        override val rootView: View,
        val displayText: TextView
    ) : FieldView() {
        /**
         * getValue and validate read only selectedValue; selectedLabel holds the matching option
         * label for the same selection.
         */
        var selectedValue: String? = null
        var selectedLabel: String? = null

        override fun getValue(): String? = selectedValue

        override fun setValue(value: Any?) {
            // Options are matched on the string form of the value; null or an unknown value clears
            // the selection and shows the placeholder.
            val opt = field.options.find { it.value == value?.toString() }
            if (opt != null) {
                selectedValue = opt.value
                selectedLabel = opt.label
                displayText.text = opt.label
                // The colour is given as an ARGB integer: dark text for a chosen option, grey for
                // the placeholder.
                displayText.setTextColor(0xFF111827.toInt())
            } else {
                selectedValue = null
                selectedLabel = null
                displayText.text = "•  Select ${field.label}..."
                displayText.setTextColor(0xFF9CA3AF.toInt())
            }
        }

        override fun validate(): String? {
            if (!isVisible) return null
            if (field.required && selectedValue == null) return "${field.label} is required"
            return null
        }
    }

    class SelectMultipleView(
        override val field: FormField,
        override val rootView: View,
        val checkBoxes: List<CheckBox>
    ) : FieldView() {
        override fun getValue(): String? {
            // Boxes whose tag is not a String are skipped, and values keep the list order joined
            // by single spaces, so checked tags "a" and "b" give "a b".
            val selected = checkBoxes.filter { it.isChecked }.mapNotNull { it.tag as? String }
            return if (selected.isEmpty()) null else selected.joinToString(" ")
        }

        override fun setValue(value: Any?) {
            // Null gives an empty list and unchecks every box, and each box whose state changes
            // fires its listener, and so onValueChanged.
            val selected = value?.toString()?.split(" ") ?: emptyList()
            checkBoxes.forEach { cb -> cb.isChecked = (cb.tag as? String) in selected }
        }

        override fun validate(): String? {
            if (!isVisible) return null
            if (field.required && getValue() == null) return "Select at least one for ${field.label}"
            return null
        }

        init {
            checkBoxes.forEach { cb ->
                cb.setOnCheckedChangeListener { _, _ -> onValueChanged?.invoke() }
            }
        }
    }

    class PhotoFieldView(
        override val field: FormField,
        override val rootView: View
    ) : FieldView() {
        /**
         * validate treats an empty path as missing, but getValue returns it unchanged.
         */
        var photoPath: String? = null

        override fun getValue(): String? = photoPath
        override fun setValue(value: Any?) { photoPath = value?.toString() }

        override fun validate(): String? {
            if (!isVisible) return null
            if (field.required && photoPath.isNullOrEmpty()) return "Photo required for ${field.label}"
            return null
        }
    }

    class GpsFieldView(
        override val field: FormField,
        override val rootView: View
    ) : FieldView() {
        var gpsResult: GpsResult? = null

        /**
         * Returns null until gpsResult is assigned, then a map with latitude, longitude and
         * accuracy.
         */
        override fun getValue(): Map<String, Any>? = gpsResult?.let {
            mapOf("latitude" to it.latitude, "longitude" to it.longitude, "accuracy" to it.accuracy)
        }

        /**
         * Ignores its argument, so the only way to give this field a value is to assign gpsResult.
         */
        override fun setValue(value: Any?) {}
        override fun validate(): String? {
            if (!isVisible) return null
            if (field.required && gpsResult == null) return "GPS location required for ${field.label}"
            return null
        }
    }

    class CalculationView(
        override val field: FormField,
        override val rootView: View
    ) : FieldView() {
        var calculatedValue: Any? = null

        override fun getValue(): Any? = calculatedValue
        override fun setValue(value: Any?) { calculatedValue = value }
        /**
         * Always passes; the value changes only through setValue or by assigning calculatedValue.
         */
        override fun validate(): String? = null
    }
}
