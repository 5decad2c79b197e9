package com.cynovio.forms

/**
 * A form schema as FormParser reads it: sections in schema order.
 */
data class ParsedForm(
    val formId: String,
    val title: String,
    val description: String?,
    val version: Int,
    val sections: List<FormSection>,
)
