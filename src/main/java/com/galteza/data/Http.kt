/*
 * Performs one blocking JSON POST over HttpURLConnection and is shared by registration and
 * heartbeat, both of which call it inside Dispatchers.IO.
 */
package com.galteza.data

import java.net.HttpURLConnection
import java.net.URL

/** POSTs [json]; gives the status code and, for 2xx, the body. I/O errors are thrown. */
internal fun postJson(url: String, json: String): Pair<Int, String?> {
    val conn = URL(url).openConnection() as HttpURLConnection
    try {
        conn.requestMethod = "POST"
        conn.doOutput = true
        // Connecting and reading each get 10 s, so an unreachable dashboard fails a call in
        // bounded time instead of hanging the IO thread.
        conn.connectTimeout = 10_000
        conn.readTimeout = 10_000
        conn.setRequestProperty("Content-Type", "application/json")
        conn.outputStream.use { it.write(json.toByteArray(Charsets.UTF_8)) }
        val code = conn.responseCode
        // Bodies of non-2xx responses are not read, because inputStream throws for error statuses.
        val body = if (code in 200..299) conn.inputStream.bufferedReader().use { it.readText() } else null
        return code to body
    } finally {
        // Runs even when writing or reading throws, so the connection is always released.
        conn.disconnect()
    }
}
