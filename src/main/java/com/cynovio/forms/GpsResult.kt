package com.cynovio.forms

/**
 * A captured location. timestamp is the fix's time in epoch milliseconds; a result restored from a
 * draft has none.
 */
data class GpsResult(
    val latitude: Double,
    val longitude: Double,
    val accuracy: Float,
    val timestamp: Long? = null,
)
