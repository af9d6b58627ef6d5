/*
 * Runs a foreground Android service that registers the phone, waits for a cellular network, starts
 * frpc through frpcManager with the assigned ports, and then keeps it alive with a 30-second
 * heartbeat loop. Commands arrive as intents built by the companion helpers and are routed in
 * onStartCommand. Progress is published two ways: the companion state flow and the one ongoing
 * notification. The fields holding settings, ports, network, public IP and status are shared
 * between startProxy, the network collector and the heartbeat loop, which all run on
 * lifecycleScope. startMutex keeps startProxy from running twice at once.
 */
package com.galteza.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Network
import android.os.PowerManager
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.lifecycle.LifecycleService
import androidx.lifecycle.lifecycleScope

import com.galteza.MainActivity
import com.galteza.R
import com.galteza.data.AutoSetupManager
import com.galteza.data.ChangeIpManager
import com.galteza.data.FrpcManager
import com.galteza.data.HeartbeatManager
import com.galteza.data.HeartbeatResult
import com.galteza.data.NetworkManager
import com.galteza.data.SettingsRepository
import com.galteza.model.AppSettings
import com.galteza.model.ProxyPort
import com.galteza.model.ProxyState
import com.galteza.model.ProxyStatus

import dagger.hilt.android.AndroidEntryPoint

import javax.inject.Inject

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@AndroidEntryPoint(LifecycleService::class)
class ProxyService : Hilt_ProxyService() {

    /**
     * Hilt fills these fields during super.onCreate(), so nothing here may touch them before that
     * call.
     */
    @Inject lateinit var frpcManager: FrpcManager
    @Inject lateinit var networkManager: NetworkManager
    @Inject lateinit var heartbeatManager: HeartbeatManager
    @Inject lateinit var changeIpManager: ChangeIpManager
    @Inject lateinit var settingsRepository: SettingsRepository
    @Inject lateinit var autoSetupManager: AutoSetupManager

    /**
     * Held from onCreate until onDestroy, or until its 24-hour timeout expires, whichever comes
     * first.
     */
    private var wakeLock: PowerManager.WakeLock? = null
    private var heartbeatJob: Job? = null
    private var networkJob: Job? = null

    /**
     * Replaced on each startProxy run by a one-shot read, so settings changed later only take
     * effect on the next start.
     */
    private var currentSettings: AppSettings = AppSettings()
    /**
     * Kept in memory and mirrored to the repository cache whenever it changes, so a restarted
     * service can recover its ports.
     */
    private var currentPorts: List<ProxyPort> = emptyList()
    /**
     * Written only by the network collector; null means no cellular network yet, or it was lost.
     */
    private var currentNetwork: Network? = null
    /**
     * Refreshed on every network emission and on every heartbeat tick; null is shown as "fetching
     * IP…" or "…".
     */
    private var currentPublicIp: String? = null
    /**
     * Mirrors the last status passed to updateState and is reported to the server in each
     * heartbeat.
     */
    private var proxyStatus: ProxyStatus = ProxyStatus.STOPPED

    // Guards against concurrent runs of startProxy()
    private val startMutex = Mutex()

    companion object {
        private const val TAG = "ProxyService"
        private const val CHANNEL_ID = "proxy_channel"
        private const val NOTIFICATION_ID = 1001
        private const val ACTION_STOP = "com.galteza.STOP"
        private const val ACTION_ROTATE_IP = "com.galteza.ROTATE_IP"

        // Lives in the companion, so observers see one flow across service instances; each
        // updateState replaces the whole value.
        val state = MutableStateFlow(ProxyState())

        // Uses startForegroundService, so onStartCommand must call startForeground promptly; it
        // does so on every path except stop and rotate.
        fun start(context: Context) {
            val intent = Intent(context, ProxyService::class.java).apply {
                action = "com.galteza.START"
            }
            context.startForegroundService(intent)
        }

        // Delivered as a normal start command; onStartCommand matches the action before any start
        // logic runs.
        fun stop(context: Context) {
            val intent = Intent(context, ProxyService::class.java).apply { action = ACTION_STOP }
            context.startService(intent)
        }

        fun rotateIp(context: Context) {
            val intent = Intent(context, ProxyService::class.java).apply { action = ACTION_ROTATE_IP }
            context.startService(intent)
        }
    }

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
        acquireWakeLock()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        // Any action other than stop or rotate falls through to the start path, including a null
        // intent from a sticky restart.
        when (intent?.action) {
            ACTION_STOP -> {
                Log.i(TAG, "Stop requested")
                stopProxy()
                stopSelf()
                // Not sticky, so the system will not recreate the service after an explicit stop.
                return START_NOT_STICKY
            }
            ACTION_ROTATE_IP -> {
                Log.i(TAG, "IP rotation requested from UI")
                // Rotation runs asynchronously; the "Rotating IP…" text stays until the next
                // heartbeat tick overwrites it.
                lifecycleScope.launch {
                    updateNotification("Rotating IP…")
                    changeIpManager.rotateIp()
                }
                return START_STICKY
            }
        }
        Log.i(TAG, "Start requested")
        // Called before any async work, which meets the startForegroundService deadline even if
        // registration is slow.
        startForeground(NOTIFICATION_ID, buildNotification("Starting…"))
        lifecycleScope.launch {
            // tryLock fails while another start holds the mutex, so duplicate start intents are
            // dropped rather than queued.
            if (!startMutex.tryLock()) {
                Log.d(TAG, "startProxy already in progress, ignoring duplicate start")
                return@launch
            }
            try {
                startProxy()
            } finally {
                // Unlocking in finally frees the mutex even when startProxy throws or the
                // coroutine is cancelled.
                startMutex.unlock()
            }
        }
        return START_STICKY
    }

    /**
     * Steps run in order: register, settle ports, load settings, watch cellular, wait up to about
     * 10 seconds for it, start frpc, start the heartbeat loop. Each failure step sets ERROR and
     * returns without starting the loop.
     */
    private suspend fun startProxy() {
        // Cancel any previous network observation loop before starting a new one.
        networkJob?.cancel()
        networkJob = null

        try {
            updateNotification("Registering…")
            // A null result means registration failed; an empty list means registration succeeded
            // but no ports were assigned.
            val ports = autoSetupManager.ensureRegistered()
            if (ports == null) {
                updateState(ProxyStatus.ERROR, "Registration failed — check network")
                updateNotification("Registration failed — retrying on next start")
                return
            }
            
            // There are three cases. New ports replace and re-cache the current ones. An empty
            // result with nothing in memory falls back to the cache. An empty result with ports
            // already in memory keeps them.
            if (ports.isNotEmpty()) {
                currentPorts = ports
                settingsRepository.cachePorts(currentPorts)
            } else if (currentPorts.isEmpty()) {
                // Restore from cache after app/service restart when registration returned no ports
                val cached = settingsRepository.getCachedPorts()
                if (cached.isNotEmpty()) {
                    currentPorts = cached
                    Log.i(TAG, "Restored ${cached.size} ports from cache after restart")
                }
            }

            // Load settings
            currentSettings = settingsRepository.getSettings().first()
            if (currentSettings.relayHost.isBlank()) {
                updateState(ProxyStatus.ERROR, "Relay host not configured")
                updateNotification("Bad config — relay host missing")
                return
            }

            updateState(ProxyStatus.CONNECTING)
            updateNotification("Connecting…")

            // Observe cellular network
            networkJob = lifecycleScope.launch {
                networkManager.observeCellularNetwork().collect { network ->
                    currentNetwork = network
                    if (network != null) {
                        // collect handles emissions one at a time, so a later network change waits
                        // until this IP fetch finishes.
                        currentPublicIp = networkManager.fetchPublicIp(network)
                        Log.i(TAG, "Cellular ready. Public IP: $currentPublicIp")
                    } else {
                        Log.w(TAG, "Cellular lost, frpc will auto-reconnect")
                    }
                }
            }

            // Polls at most 10 times, once per second, then continues even if no network has
            // appeared, so frpc may start without one.
            var networkWaitAttempts = 0
            while (currentNetwork == null && networkWaitAttempts < 10) {
                delay(1000)
                networkWaitAttempts++
            }

            // Start frpc — skip gracefully if no ports assigned yet
            if (currentPorts.isEmpty()) {
                Log.w(TAG, "No ports after registration. Will receive ports via heartbeat.")
                updateState(ProxyStatus.CONNECTED)
                updateNotification("Waiting for port assignment…")
                startHeartbeatLoop()
                return
            }

            val frpcStarted = frpcManager.start(currentSettings, currentPorts)
            if (!frpcStarted) {
                updateState(ProxyStatus.ERROR, "frpc failed to start")
                updateNotification("Error: frpc failed to start")
                return
            }

            updateState(ProxyStatus.CONNECTED)
            updateNotification("Running — ${currentPublicIp ?: "fetching IP…"}")

            // Start heartbeat loop (also handles frpc watchdog and port updates)
            startHeartbeatLoop()

        } catch (e: Exception) {
            Log.e(TAG, "startProxy error: ${e.message}", e)
            updateState(ProxyStatus.ERROR, e.message)
            updateNotification("Error: ${e.message}")
        }
    }

    /**
     * Cancels any previous loop first, so at most one loop launched here is active. Its first tick
     * runs immediately, and each later tick waits 30 seconds after the previous one finishes.
     */
    private fun startHeartbeatLoop() {
        heartbeatJob?.cancel()
        heartbeatJob = lifecycleScope.launch {
            while (isActive) {
                try {
                    // Watchdog: if frpc died, restart it
                    if (currentPorts.isNotEmpty() && !frpcManager.isRunning()) {
                        Log.w(TAG, "frpc is not running — restarting")
                        val restarted = frpcManager.start(currentSettings, currentPorts)
                        if (!restarted) {
                            updateState(ProxyStatus.ERROR, "frpc crashed and failed to restart")
                            updateNotification("Error: frpc crashed")
                        }
                    }

                    val (sent, recv) = frpcManager.trafficStats()
                    val uptime = frpcManager.uptimeSeconds()
                    val result = heartbeatManager.sendHeartbeat(
                        settings = currentSettings,
                        publicIp = currentPublicIp,
                        uptimeSeconds = uptime,
                        bytesSent = sent,
                        bytesReceived = recv,
                        activePorts = currentPorts,
                        status = proxyStatus
                    )

                    when (result) {
                        is HeartbeatResult.PhoneNotFound -> {
                            // Server no longer knows this phone.
                            // Clear local registration and restart the full registration flow.
                            Log.w(TAG, "Phone not found on server. Clearing registration and restarting.")
                            // Cancelling its own job stops the loop. The replacement startProxy
                            // then runs in a new coroutine rather than inside this cancelled one.
                            heartbeatJob?.cancel()
                            settingsRepository.clearRegistration()
                            frpcManager.stop()
                            updateState(ProxyStatus.ERROR, "Phone removed from dashboard — reconnecting")
                            updateNotification("Re-registering…")
                            lifecycleScope.launch {
                                // withLock waits for any start already in progress instead of
                                // dropping the request as tryLock would. startProxy then
                                // relaunches this loop.
                                startMutex.withLock { startProxy() }
                            }
                            return@launch
                        }
                        is HeartbeatResult.Ok -> {
                            val serverPorts = result.ports
                            // Lists are compared element by element, so a server reply with the
                            // same ports in the same order causes no restart. A null ports value
                            // leaves the current set untouched.
                            if (serverPorts != null && serverPorts != currentPorts) {
                                Log.i(TAG, "Port config changed. Restarting frpc with ${serverPorts.size} ports.")
                                currentPorts = serverPorts
                                settingsRepository.cachePorts(currentPorts)
                                frpcManager.restart(currentSettings, currentPorts)
                                updateState(ProxyStatus.CONNECTED)
                            }
                            if (result.rotate) {
                                Log.i(TAG, "Dashboard requested IP rotation")
                                updateNotification("Rotating IP…")
                                changeIpManager.rotateIp()
                            }
                        }
                        HeartbeatResult.NetworkError -> {
                            // Transient failure; frpc keeps running.
                        }
                    }

                    // Refresh public IP periodically
                    currentNetwork?.let { network ->
                        currentPublicIp = networkManager.fetchPublicIp(network)
                    }

                    // While frpc is down after a failed restart, the ERROR state and notification stay.
                    if (currentPorts.isEmpty() || frpcManager.isRunning()) {
                        // This also replaces a lingering "Rotating IP…" text and any earlier error
                        // state once frpc is confirmed running.
                        updateNotification(buildStatusText())
                        updateState(ProxyStatus.CONNECTED)
                    }
                } catch (e: Exception) {
                    // Errors are only logged, so one failed tick never ends the loop.
                    Log.w(TAG, "Heartbeat loop error: ${e.message}")
                }

                delay(30_000) // every 30 seconds
            }
        }
    }

    /**
     * Runs for a stop intent and again from onDestroy, so one stop can reach frpcManager.stop
     * twice. Cached ports, network and IP are left in place.
     */
    private fun stopProxy() {
        networkJob?.cancel()
        heartbeatJob?.cancel()
        frpcManager.stop()
        updateState(ProxyStatus.STOPPED)
    }

    /**
     * error defaults to null, so any non-error update clears the previous error message in the
     * published state.
     */
    private fun updateState(
        status: ProxyStatus,
        error: String? = null
    ) {
        proxyStatus = status
        // If traffic stats throw, the state falls back to zero bytes sent and received instead of
        // failing the update.
        val (sent, recv) = try { frpcManager.trafficStats() } catch (_: Exception) { 0L to 0L }
        state.value = ProxyState(
            status = status,
            publicIp = currentPublicIp,
            uptimeSeconds = frpcManager.uptimeSeconds(),
            bytesSent = sent,
            bytesReceived = recv,
            activePorts = currentPorts,
            errorMessage = error
        )
    }

    /**
     * With no IP yet, 3900 seconds of uptime and 2 ports, this gives "IP: … · 1h 5m · 2 ports".
     */
    private fun buildStatusText(): String {
        val ip = currentPublicIp ?: "…"
        val uptime = formatUptime(frpcManager.uptimeSeconds())
        return "IP: $ip · $uptime · ${currentPorts.size} ports"
    }

    /**
     * Seconds are dropped and minutes are taken modulo the hour. For example, 3900 gives h=1 and
     * m=5, so "1h 5m", while 59 gives "0m".
     */
    private fun formatUptime(seconds: Long): String {
        val h = seconds / 3600
        val m = (seconds % 3600) / 60
        return if (h > 0) "${h}h ${m}m" else "${m}m"
    }

    /**
     * Reusing NOTIFICATION_ID replaces the foreground notification in place instead of adding a
     * new one.
     */
    private fun updateNotification(text: String) {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        nm.notify(NOTIFICATION_ID, buildNotification(text))
    }

    private fun buildNotification(text: String): Notification {
        val openAppIntent = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE
        )

        // Tapping "Stop" sends ACTION_STOP back to this service, which reaches the stop branch of
        // onStartCommand.
        val stopIntent = PendingIntent.getService(
            this, 0,
            Intent(this, ProxyService::class.java).apply { action = ACTION_STOP },
            PendingIntent.FLAG_IMMUTABLE
        )

        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("GalteZa")
            .setContentText(text)
            .setContentIntent(openAppIntent)
            .addAction(0, "Stop", stopIntent)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }

    /**
     * Must run before the first notification is posted. Creating a channel that already exists
     * with the same id does not reset the user's settings for it.
     */
    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Proxy Service",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Shows proxy connection status"
            setShowBadge(false)
        }
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(channel)
    }

    private fun acquireWakeLock() {
        val pm = getSystemService(POWER_SERVICE) as PowerManager
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "GalteZa:ProxyWakeLock")
        // 24 * 60 * 60 * 1000 gives 86,400,000 ms. The lock is acquired once in onCreate and never
        // renewed, so after 24 hours the service runs without it.
        wakeLock?.acquire(24 * 60 * 60 * 1000L) // 24 hours max
        Log.d(TAG, "WakeLock acquired (24h)")
    }

    override fun onDestroy() {
        // Jobs and frpc are stopped before the wake lock is released, so the teardown can finish
        // while the CPU is still held awake.
        stopProxy()
        // The timed lock may already have expired; releasing it again would throw
        wakeLock?.let { if (it.isHeld) it.release() }
        Log.d(TAG, "WakeLock released")
        super.onDestroy()
    }
}
