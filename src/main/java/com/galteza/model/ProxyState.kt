/*
 * Snapshot of proxy status, uptime, traffic counts and active ports; the defaults describe a
 * stopped proxy with zero counters.
 */
package com.galteza.model

data class ProxyState(
    val status: ProxyStatus = ProxyStatus.STOPPED,
    val publicIp: String? = null,
    val uptimeSeconds: Long = 0,
    val bytesSent: Long = 0,
    val bytesReceived: Long = 0,
    val activePorts: List<ProxyPort> = emptyList(),
    val errorMessage: String? = null,
)
