/*
 * Toggles airplane mode through root shell commands run as child processes and logs their output.
 * Each step stops at the first command that fails.
 */
package com.galteza.data

import android.util.Log
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

private const val TAG = "ChangeIpManager"

/** Gets a new public IP by dropping and restoring the mobile connection through the root shell. */
@Singleton
class ChangeIpManager @Inject constructor() {
    private val su = "su" // the root shell, found on PATH

    /** Airplane mode on, 3 s, off. A missing su or failing command is logged and ends it. */
    suspend fun rotateIp() {
        withContext(Dispatchers.IO) {
            // When enabling fails, nothing is turned back off, because the disable command is
            // never sent.
            if (!runAsRoot("cmd connectivity airplane-mode enable")) return@withContext
            // delay suspends rather than blocks, so the IO thread is free during the 3 s gap.
            delay(3_000)
            if (runAsRoot("cmd connectivity airplane-mode disable")) Log.i(TAG, "IP rotation done")
        }
    }

    private fun runAsRoot(cmd: String): Boolean = try {
        val p = ProcessBuilder(su, "-c", cmd).redirectErrorStream(true).start()
        // Output is drained before waitFor so a chatty command cannot fill the pipe and stall.
        // Stderr arrives here too because of redirectErrorStream.
        p.inputStream.bufferedReader().forEachLine { Log.i(TAG, it) }
        val code = p.waitFor()
        if (code != 0) Log.e(TAG, "'$cmd' exited with $code")
        // Only exit code 0 counts as success. An exception while starting, such as su not being
        // found, is logged and gives false.
        code == 0
    } catch (e: Exception) {
        Log.e(TAG, "'$cmd' failed: ${e.message}")
        false
    }
}
