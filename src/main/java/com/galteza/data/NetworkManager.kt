package com.galteza.data

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.util.Log

import dagger.hilt.android.qualifiers.ApplicationContext

import java.net.HttpURLConnection
import java.net.URL

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

private const val TAG = "NetworkManager"

@Singleton
class NetworkManager @Inject constructor(
    @ApplicationContext private val context: Context
) {
    private val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * Requests a cellular (mobile data) network and emits it once it becomes available.
     * Emits null if the network is lost.
     */
    fun observeCellularNetwork(): Flow<Network?> = callbackFlow {
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
            .build()

        val callback = object : ConnectivityManager.NetworkCallback() {
            // This can fire more than once, so collectors may see a new network after a null.
            override fun onAvailable(network: Network) {
                Log.d(TAG, "Cellular network available: $network")
                // Bind the *whole process* to cellular so all of the app's traffic
                // is routed through it by default.
                cm.bindProcessToNetwork(network)
                trySend(network)
            }

            override fun onLost(network: Network) {
                Log.w(TAG, "Cellular network lost")
                trySend(null)
            }

            override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
                // VALIDATED means the system has confirmed internet reachability; the result is
                // only logged, and nothing is emitted here.
                val hasInternet = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                Log.d(TAG, "Cellular caps changed. Validated=$hasInternet")
            }
        }

        try {
            cm.requestNetwork(request, callback)
            Log.d(TAG, "Requested cellular network")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to request cellular network: ${e.message}")
            // Emitting null lets collectors treat a failed request like a lost network.
            trySend(null)
        }

        // Runs when collection stops. Unbinding clears the process-wide routing set in
        // onAvailable, which would otherwise stay pinned to cellular.
        awaitClose {
            cm.unregisterNetworkCallback(callback)
            // Restore default process routing when the callback is released.
            cm.bindProcessToNetwork(null)
            Log.d(TAG, "Unregistered cellular network callback")
        }
    }

    companion object {
        private val IP_PATTERN = Regex(
            """^(\d{1,3}\.){3}\d{1,3}$|^[0-9a-fA-F:]+:[0-9a-fA-F:]*$"""
        )
    }

    /**
     * Fetches the public IP address by routing through the given cellular [network].
     * Uses ifconfig.me which returns the plain IP in the response body.
     * Returns null if the request fails or the response doesn't look like an IP.
     */
    suspend fun fetchPublicIp(network: Network?): String? {
        if (network == null) return null
        return try {
            val url = URL("https://ifconfig.me/ip")
            // Opening through the given network routes this request over it whatever the process
            // binding is.
            val connection = network.openConnection(url) as HttpURLConnection
            // Connect and read each have their own 5-second limit.
            connection.connectTimeout = 5_000
            connection.readTimeout = 5_000
            val raw = try {
                connection.inputStream.bufferedReader().use { it.readLine()?.trim() }
            } finally {
                connection.disconnect()
            }
            when {
                raw == null -> null
                IP_PATTERN.matches(raw) -> raw
                else -> {
                    // Unexpected response — treat as unknown
                    Log.w(TAG, "fetchPublicIp: unexpected response (${raw.take(40)})")
                    null
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "Failed to fetch public IP: ${e.message}")
            null
        }
    }

    /** Returns true if the currently active network uses the cellular transport. */
    fun isCellularAvailable(): Boolean {
        // activeNetwork is null when no network is connected.
        val active = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(active) ?: return false
        return caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
    }
}
