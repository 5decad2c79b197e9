/*
 * Turns a JSON form schema into a ParsedForm by walking sections, then fields, then options in
 * nested loops, building each data object from the inside out. Optional keys fall back to defaults
 * or null. Any missing required key or malformed element makes the whole call return null instead
 * of a partial form.
 */
package com.cynovio.forms

import org.json.JSONArray
import org.json.JSONObject

object FormParser {
    /**
     * Required keys are form_id and title on the root, id and title on each section, name, label
     * and type on each field, and value and label on each option.
     */
    fun parse(schemaJson: String): ParsedForm? {
        return try {
            val root = JSONObject(schemaJson)
            val sections = mutableListOf<FormSection>()
            // A missing or non-array sections key yields an empty list, so a root with only
            // form_id and title parses to a form with no sections.
            val sectionsArr = root.optJSONArray("sections") ?: JSONArray()
            for (si in 0 until sectionsArr.length()) {
                // getJSONObject throws when an element is not an object, which aborts the entire
                // parse through the catch below.
                val sec = sectionsArr.getJSONObject(si)
                val fields = mutableListOf<FormField>()
                val fieldsArr = sec.optJSONArray("fields") ?: JSONArray()
                for (fi in 0 until fieldsArr.length()) {
                    val f = fieldsArr.getJSONObject(fi)
                    val opts = mutableListOf<FormOption>()
                    val optsArr = f.optJSONArray("options") ?: JSONArray()
                    for (oi in 0 until optsArr.length()) {
                        val o = optsArr.getJSONObject(oi)
                        opts.add(
                            FormOption(
                                value = o.getString("value"),
                                label = o.getString("label"),
                                filter = if (o.has("filter")) o.getString("filter") else null,
                            )
                        )
                    }
                    // optJSONObject gives null when validation is absent or not an object, so the
                    // field then carries no validation.
                    val valObj = f.optJSONObject("validation")
                    val validation = if (valObj != null) {
                        // optDouble returns NaN for a missing or non-numeric bound, which is
                        // mapped to null; for example {"min": 0} gives min 0.0 and max null. An
                        // empty message becomes null, while an empty constraint stays an empty
                        // string.
                        FieldValidation(
                            min = valObj.optDouble("min").let { if (it.isNaN()) null else it },
                            max = valObj.optDouble("max").let { if (it.isNaN()) null else it },
                            constraint = if (valObj.has("constraint")) valObj.getString("constraint") else null,
                            constraintMsg = if (valObj.has("constraint_message")) valObj.getString("constraint_message") else null,
                            message = valObj.optString("message").ifEmpty { null },
                        )
                    } else null

                    // hint goes through ifEmpty, so "" becomes null. relevant, calculation,
                    // default, choice_filter and appearance use has, so an empty string is kept.
                    // gps_accuracy defaults to 5.0 and is narrowed to Float.
                    fields.add(
                        FormField(
                            name = f.getString("name"),
                            label = f.getString("label"),
                            type = f.getString("type"),
                            required = f.optBoolean("required", false),
                            hint = f.optString("hint").ifEmpty { null },
                            multiline = f.optBoolean("multiline", false),
                            options = opts,
                            validation = validation,
                            gpsAccuracy = f.optDouble("gps_accuracy", 5.0).toFloat(),
                            noFutureDate = f.optBoolean("no_future_date", false),
                            relevant = if (f.has("relevant")) f.getString("relevant") else null,
                            calculation = if (f.has("calculation")) f.getString("calculation") else null,
                            default = if (f.has("default")) f.getString("default") else null,
                            choiceFilter = if (f.has("choice_filter")) f.getString("choice_filter") else null,
                            appearance = if (f.has("appearance")) f.getString("appearance") else null,
                            repeat = f.optBoolean("repeat", false),
                        )
                    )
                }
                // Sections keep their fields in schema order, and a section's relevant follows the
                // same has rule as a field's.
                sections.add(
                    FormSection(
                        id = sec.getString("id"),
                        title = sec.getString("title"),
                        fields = fields,
                        relevant = if (sec.has("relevant")) sec.getString("relevant") else null,
                        repeat = sec.optBoolean("repeat", false),
                    )
                )
            }

            // version falls back to 1 when it is missing or not an integer, and an empty
            // description becomes null.
            ParsedForm(
                formId = root.getString("form_id"),
                title = root.getString("title"),
                description = root.optString("description").ifEmpty { null },
                version = root.optInt("version", 1),
                sections = sections,
            )
        } catch (_: Exception) {
            // Invalid JSON and a missing key both end here, so callers cannot tell them apart.
            null
        }
    }
}
