/*
 * Holds one field's optional bounds, length limits, constraint expression and messages.
 */
package com.cynovio.forms

data class FieldValidation(
    val min: Double? = null,
    val max: Double? = null,
    val minLength: Int? = null,
    val maxLength: Int? = null,
    val constraint: String? = null,
    val constraintMsg: String? = null,
    val message: String? = null
)
