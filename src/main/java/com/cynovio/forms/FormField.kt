/*
 * One input of a parsed form. Expression-like settings such as relevant, calculation and
 * choiceFilter are stored as raw text or null, and gpsAccuracy defaults to 5.0.
 */
package com.cynovio.forms

data class FormField(
    val name: String,
    val label: String,
    val type: String,
    val required: Boolean = false,
    val hint: String? = null,
    val multiline: Boolean = false,
    val options: List<FormOption> = emptyList(),
    val validation: FieldValidation? = null,
    val gpsAccuracy: Float = 5.0f,
    val noFutureDate: Boolean = false,
    val relevant: String? = null,
    val calculation: String? = null,
    val default: String? = null,
    val choiceFilter: String? = null,
    val appearance: String? = null,
    val repeat: Boolean = false,
)
