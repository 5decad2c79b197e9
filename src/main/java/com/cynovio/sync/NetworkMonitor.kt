package com.cynovio.sync

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest

/**
 * Registers a ConnectivityManager callback that fires a sync the moment
 * the device regains network access.
 */
class NetworkMonitor(private val context: Context) {

    fun register() {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        // Only INTERNET is required, not VALIDATED, so this can fire before the network has proven
        // it reaches the internet.
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()

        // onAvailable fires once for each matching network, including one already connected when
        // this registers, so a sync can start at once.
        cm.registerNetworkCallback(request, object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // Network restored — trigger immediate sync
                SyncWorker.triggerImmediateSync(context)
            }
        })
    }
}
