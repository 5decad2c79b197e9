/*
 * Ordered group of fields, with relevant kept as raw text or null.
 */
package com.cynovio.forms

data class FormSection(
    val id: String,
    val title: String,
    val fields: List<FormField>,
    val relevant: String? = null,
    val repeat: Boolean = false,
)
