/*
 * Reports the proxy's state to the dashboard in one JSON POST and turns the HTTP outcome into a
 * HeartbeatResult. Callers branch on that value instead of handling status codes or exceptions
 * themselves.
 */
package com.galteza.data

import android.util.Log
import com.galteza.model.AppSettings
import com.galteza.model.ProxyPort
import com.galteza.model.ProxyStatus
import com.google.gson.Gson
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private const val TAG = "HeartbeatManager"

@Singleton
class HeartbeatManager @Inject constructor() {
    private val gson = Gson()

    /** 404 gives PhoneNotFound, 2xx Ok(ports, rotate), anything else (exceptions too) NetworkError. */
    suspend fun sendHeartbeat(
        settings: AppSettings,
        publicIp: String?,
        uptimeSeconds: Long,
        bytesSent: Long,
        bytesReceived: Long,
        activePorts: List<ProxyPort>,
        status: ProxyStatus
    ): HeartbeatResult = withContext(Dispatchers.IO) {
        try {
            // The arguments are positional, so their order must match HeartbeatPayload's
            // constructor. Only the port count is sent, not the ports, and the status travels as
            // the enum's name, for example "CONNECTED".
            val payload = HeartbeatPayload(
                settings.phoneId, publicIp, uptimeSeconds, bytesSent, bytesReceived,
                activePorts.size, status.name
            )
            // Joined the same way as the registration URL, so trailing slashes in the stored URL
            // are dropped first.
            val url = settings.dashboardUrl.trimEnd('/') + "/api/phones/heartbeat"
            val (code, body) = postJson(url, gson.toJson(payload))
            // 404 is the only status with its own result. Every other code outside 2xx, such as
            // 3xx or 5xx, counts as a NetworkError.
            when (code) {
                404 -> HeartbeatResult.PhoneNotFound
                in 200..299 -> {
                    // The response's ports and rotate flag are passed on unchanged. A parse
                    // failure lands in the catch below as a NetworkError.
                    val response = gson.fromJson(body, HeartbeatResponse::class.java)
                    HeartbeatResult.Ok(response.ports, response.rotate)
                }
                else -> {
                    Log.w(TAG, "Heartbeat failed: HTTP $code")
                    HeartbeatResult.NetworkError
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "Heartbeat failed: ${e.message}")
            HeartbeatResult.NetworkError
        }
    }
}
