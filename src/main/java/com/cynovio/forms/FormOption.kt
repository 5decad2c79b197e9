/*
 * One choice of a field, with filter kept as raw text or null.
 */
package com.cynovio.forms

data class FormOption(
    val value: String,
    val label: String,
    val filter: String? = null,
)
