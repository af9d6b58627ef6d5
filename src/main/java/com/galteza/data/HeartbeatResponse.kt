/*
 * Server reply to a heartbeat, in which ports may be null and rotate defaults to false.
 */
package com.galteza.data

import com.galteza.model.ProxyPort

data class HeartbeatResponse(
    val ok: Boolean,
    val ports: List<ProxyPort>?,
    val rotate: Boolean = false,
    val error: String? = null
)
