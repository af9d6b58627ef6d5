/*
 * Plays the Android system's part for ProxyService in Robolectric tests. step takes every service
 * intent the app has started, delivers it to a single ServiceController with increasing start IDs,
 * destroys the service once it stops itself, and then advances the main looper. until repeats step
 * against wall time, and Dashboard runs a separate Java process on a loopback port for the app to
 * call.
 */
package com.galteza

import android.app.Application
import android.content.Intent
import android.os.Looper
import com.galteza.model.ProxyState
import com.galteza.service.ProxyService
import java.io.Closeable
import java.io.File
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL
import java.util.concurrent.TimeUnit
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * The host's part that Robolectric leaves out: hands the services that the app starts to
 * ProxyService, ends it when it stops itself, and runs the main looper on.
 */
class Host {
    val app: Application = RuntimeEnvironment.getApplication()
    /**
     * At most one controller at a time, reused for every intent while the service lives.
     */
    var service: ServiceController<ProxyService>? = null
    /**
     * Increases with each delivered intent and is passed as the start ID.
     */
    private var startId = 0

    init {
        // On a phone frpc is the app's native library; here it is the stand-in in stubs/.
        app.applicationInfo.nativeLibraryDir = File("stubs").absolutePath
        // The state is process-wide and outlives a test, so each Host resets it.
        ProxyService.state.value = ProxyState()
    }

    /** Delivers the started services' intents, then runs the main looper [millis] on. */
    fun step(millis: Long = 200) {
        // Loops until the queue is empty, so intents queued while one is handled are delivered in
        // the same step.
        while (true) {
            val intent: Intent = shadowOf(app).nextStartedService ?: break
            // A new controller is built and created only when none is live.
            val controller = service ?: Robolectric.buildService(ProxyService::class.java, intent).create()
            service = controller
            // The intent is attached again before each command, so every startCommand sees its own
            // intent.
            controller.withIntent(intent).startCommand(0, ++startId)
            // After the service calls stopSelf it is destroyed, and the next intent creates a
            // fresh one.
            if (shadowOf(controller.get()).isStoppedBySelf) {
                controller.destroy()
                service = null
            }
        }
        // Moves the looper clock forward by millis, running posted and delayed tasks that fall
        // due.
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS)
    }

    /** Steps until [done], for at most [seconds] of real time. */
    fun until(seconds: Int = 20, done: () -> Boolean): Boolean {
        // Uses real time rather than looper time, because work on IO threads advances only with
        // the wall clock.
        val end = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < end) {
            step()
            if (done()) return true
            // A short pause between rounds lets background threads progress.
            Thread.sleep(20)
        }
        return false
    }

    fun stopService() {
        // Does nothing when no service is live.
        service?.destroy()
        service = null
    }
}

/** The dashboard stand-in, stubs/Dashboard.java, on a free loopback port. */
class Dashboard : Closeable {
    /**
     * Asks the OS for a free port and closes the socket at once, so the child process can bind it.
     */
    private val port = ServerSocket(0).use { it.localPort }
    val url = "http://127.0.0.1:$port"
    /**
     * Runs the single-file Java source with the port as its only argument and sends its output to
     * target/dashboard-<port>.log.
     */
    private val process = ProcessBuilder("java", "stubs/Dashboard.java", "$port")
        .redirectErrorStream(true).redirectOutput(File("target/dashboard-$port.log")).start()

    init {
        val end = System.currentTimeMillis() + 30_000
        // Polls GET /admin/phones every 100 ms until it answers.
        while (runCatching { call("GET", "/admin/phones") }.isFailure) {
            // Fails at once if the process has died, otherwise after 30 s.
            check(process.isAlive && System.currentTimeMillis() < end) { "dashboard stand-in did not start" }
            Thread.sleep(100)
        }
    }

    fun call(method: String, path: String): String {
        val connection = URL(url + path).openConnection() as HttpURLConnection
        connection.requestMethod = method
        // Reads the whole response; an error status throws from inputStream.
        return connection.inputStream.bufferedReader().readText()
    }

    override fun close() {
        // waitFor after destroy, so the process has exited before the next test begins.
        process.destroy()
        process.waitFor()
    }
}
