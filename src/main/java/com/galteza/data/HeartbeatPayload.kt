/*
 * Heartbeat report body, which Gson serializes with the snake_case JSON keys given below.
 */
package com.galteza.data

import com.google.gson.annotations.SerializedName

/**
 * Only status has no SerializedName, so it keeps its Kotlin name as its key; publicIp may be null.
 */
data class HeartbeatPayload(
    @SerializedName("phone_id") val phoneId: String,
    @SerializedName("public_ip") val publicIp: String?,
    @SerializedName("uptime_seconds") val uptimeSeconds: Long,
    @SerializedName("bytes_sent") val bytesSent: Long,
    @SerializedName("bytes_received") val bytesReceived: Long,
    @SerializedName("active_ports") val activePorts: Int,
    val status: String
)
