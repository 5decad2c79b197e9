package com.cynovio.forms

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Captures one location from the device's enabled providers. The callers check the location
 * permission before calling.
 */
class GpsHelper(private val context: Context) {

    /**
     * Returns as soon as a fix is at least as accurate as required; otherwise, after timeoutMs, the
     * most accurate fix seen, or null when none came.
     */
    @SuppressLint("MissingPermission")
    suspend fun captureLocation(requiredAccuracyMeters: Float = 5f, timeoutMs: Long = 30_000): GpsResult? {
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val providers = lm.getProviders(true)
        if (providers.isEmpty()) return null

        var best: Location? = null
        val accurate = CompletableDeferred<Location>()
        val listener = LocationListener { loc ->
            if (best.let { it == null || loc.accuracy < it.accuracy }) best = loc
            if (loc.hasAccuracy() && loc.accuracy <= requiredAccuracyMeters) accurate.complete(loc)
        }
        try {
            providers.forEach { lm.requestLocationUpdates(it, 0L, 0f, listener, Looper.getMainLooper()) }
            val fix = withTimeoutOrNull(timeoutMs) { accurate.await() } ?: best ?: return null
            return GpsResult(fix.latitude, fix.longitude, fix.accuracy, fix.time)
        } finally {
            lm.removeUpdates(listener)
        }
    }
}
