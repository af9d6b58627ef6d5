package com.galteza.data

import com.galteza.model.ProxyPort

/**
 * Ok carries the port list and the rotate flag; the two objects carry no data, so callers only
 * branch on the type.
 */
sealed class HeartbeatResult {
    data class Ok(
        val ports: List<ProxyPort>?,
        val rotate: Boolean = false
    ) : HeartbeatResult()

    /** Phone not known to the server. */
    object PhoneNotFound : HeartbeatResult()

    /** The heartbeat could not be delivered. */
    object NetworkError : HeartbeatResult()
}
