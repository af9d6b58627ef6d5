/*
 * Owns at most one frpc child process. start writes a TOML config into filesDir, launches the
 * binary from the native library directory against it, and records the launch time and the uid's
 * traffic counters as baselines. uptimeSeconds and trafficStats use those baselines only while the
 * process is alive. stop clears the handle first, so both read zero at once.
 */
package com.galteza.data

import android.content.Context
import android.net.TrafficStats
import android.os.SystemClock
import android.util.Log
import com.galteza.model.AppSettings
import com.galteza.model.ProxyPort
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.concurrent.thread

private const val TAG = "FrpcManager"

/** Runs frpc (the app's native library libfrpc.so) as a child process; nothing here suspends. */
@Singleton
class FrpcManager @Inject constructor(
    @ApplicationContext private val context: Context
) {
    /**
     * Volatile, so a handle set or cleared on one thread is seen by isRunning on another.
     */
    @Volatile private var process: Process? = null
    /**
     * Holds elapsedRealtime at launch. That clock is monotonic, so changes to the wall clock do
     * not skew uptime.
     */
    private var startedAt = 0L
    /**
     * Counter values at launch, subtracted in trafficStats. They cover all traffic of the app's
     * uid, not only frpc's.
     */
    private var baseTx = 0L
    private var baseRx = 0L

    /** Restarts frpc with [ports]; false if it can't launch or exits at once. */
    fun start(settings: AppSettings, ports: List<ProxyPort>): Boolean {
        // Any earlier process is stopped first, so a start replaces it rather than running a
        // second frpc.
        stop()
        return try {
            // Rewritten on every start, so config changes take effect only through start or
            // restart.
            val config = File(context.filesDir, "frpc.toml")
            config.writeText(buildConfig(settings, ports))
            // Looked up in nativeLibraryDir, where the package's native libraries are installed.
            val binary = File(context.applicationInfo.nativeLibraryDir, "libfrpc.so")
            val p = ProcessBuilder(binary.path, "-c", config.path).redirectErrorStream(true).start()
            // A daemon thread reads the output, so start does not block and the pipe keeps
            // draining while the process lives.
            thread(isDaemon = true, name = "frpc-output") {
                try {
                    p.inputStream.bufferedReader().forEachLine { Log.i(TAG, it) }
                } catch (e: IOException) { // closed when frpc stops
                }
            }
            // Only an exit within the first 500 ms counts as a failed launch here. Later exits
            // show up only as isRunning turning false.
            if (p.waitFor(500, TimeUnit.MILLISECONDS)) {
                Log.e(TAG, "frpc exited at once with code ${p.exitValue()}")
                return false
            }
            // The handle is stored only after the 500 ms check, so a process that died at once is
            // never kept.
            process = p
            startedAt = SystemClock.elapsedRealtime()
            baseTx = uidBytes(tx = true)
            baseRx = uidBytes(tx = false)
            true
        } catch (e: IOException) {
            Log.e(TAG, "frpc failed to start: ${e.message}")
            false
        }
    }

    fun isRunning(): Boolean = process?.isAlive == true

    fun stop() {
        val p = process ?: return
        // Clearing the field before destroying makes isRunning, uptime and traffic read as stopped
        // while the kill is still under way.
        process = null
        startedAt = 0L
        p.destroy()
        // destroy requests termination. If the process has not exited after 2 s it is killed
        // forcibly, so stop blocks for about 2 s at most.
        if (!p.waitFor(2, TimeUnit.SECONDS)) p.destroyForcibly()
        Log.i(TAG, "frpc stopped")
    }

    /**
     * Same as start, which already stops any running process.
     */
    fun restart(settings: AppSettings, ports: List<ProxyPort>): Boolean = start(settings, ports)

    /** Seconds since frpc started; 0 when it is not running. */
    fun uptimeSeconds(): Long =
        if (isRunning()) (SystemClock.elapsedRealtime() - startedAt) / 1000 else 0L

    /** Bytes (sent, received) by the app's uid since frpc started; 0 to 0 when not running. */
    fun trafficStats(): Pair<Long, Long> {
        if (!isRunning()) return 0L to 0L
        // A counter that has fallen below its baseline reads as 0 instead of a negative count.
        return (uidBytes(tx = true) - baseTx).coerceAtLeast(0) to
            (uidBytes(tx = false) - baseRx).coerceAtLeast(0)
    }

    /** frpc's TOML config: relay, token, one socks5 TCP proxy per port. */
    internal fun buildConfig(settings: AppSettings, ports: List<ProxyPort>): String = buildString {
        // Host, token and credentials go through quote, so quotes or backslashes in them cannot
        // end the TOML string early. relayPort is written unquoted as a number.
        append("serverAddr = ${quote(settings.relayHost)}\nserverPort = ${settings.relayPort}\n")
        append("auth.method = \"token\"\nauth.token = ${quote(settings.frpAuthToken)}\n")
        // Each port becomes one TCP proxy whose name and remotePort both come from the port
        // number: port 10001 gives name "socks5_10001" and remotePort = 10001. An empty list
        // writes only the server and auth lines.
        for (p in ports) append(
            "\n[[proxies]]\nname = \"socks5_${p.port}\"\ntype = \"tcp\"\nremotePort = ${p.port}\n" +
                "[proxies.plugin]\ntype = \"socks5\"\nusername = ${quote(p.socks_username)}\n" +
                "password = ${quote(p.socks_password)}\n"
        )
    }

    /**
     * Backslashes are escaped before quotes. So a"b becomes "a\"b", and a lone \ becomes "\\".
     */
    private fun quote(s: String) = "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\""

    /** The app uid's byte counter, UNSUPPORTED (-1) read as 0. */
    private fun uidBytes(tx: Boolean): Long {
        val uid = android.os.Process.myUid()
        // TrafficStats reports UNSUPPORTED as -1, and coerceAtLeast turns that into 0, so the
        // subtractions in trafficStats stay non-negative.
        val n = if (tx) TrafficStats.getUidTxBytes(uid) else TrafficStats.getUidRxBytes(uid)
        return n.coerceAtLeast(0)
    }
}
