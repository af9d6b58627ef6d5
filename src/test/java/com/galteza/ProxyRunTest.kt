/*
 * The test drives the proxy service end to end under Robolectric against a local dashboard and
 * reads the results from three places: ProxyService.state, the dashboard's /admin/phones listing,
 * and the logs or the frpc.toml in filesDir. The long test is one ordered sequence: start, new
 * ports, rotate, deletion, frpc failure, network loss and stop. Each stage relies on the phone id
 * and the running service left by the one before. Changes are made through dashboard admin calls
 * followed by one heartbeat step, and results are polled with host.until, whose boolean result is
 * what the assertions check. The second test calls AutoSetupManager.ensureRegistered directly to
 * pin down its null, filled and empty results, and tearDown stops the service and closes the
 * dashboard after each test.
 */
package com.galteza

import android.app.NotificationManager
import com.galteza.data.AutoSetupManager
import com.galteza.data.SettingsRepository
import com.galteza.model.AppSettings
import com.galteza.model.ProxyStatus
import com.galteza.service.ProxyService
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ProxyRunTest {
    private val host = Host()
    private val dashboard = Dashboard()
    /**
     * A getter, so every read returns the current value of ProxyService.state; a plain val would
     * keep the first snapshot for the whole test.
     */
    private val state get() = ProxyService.state.value

    @After fun tearDown() {
        host.stopService()
        dashboard.close()
    }

    /**
     * A new repository is read on each call, so after re-registration this returns the new id
     * rather than a remembered one.
     */
    private fun phoneId() = SettingsRepository(host.app).getSettingsNow().phoneId
    /**
     * Blocks on the first emission of the settings flow to get a plain value for assertions.
     */
    private fun SettingsRepository.getSettingsNow() = runBlocking { getSettings().first() }
    private fun logs(tag: String) = ShadowLog.getLogsForTag(tag).joinToString("\n") { it.msg }
    private fun heartbeat() = host.step(30_000)
    /**
     * Reads the text extra of notification 1001; orEmpty turns a missing notification into "", so
     * a startsWith check simply fails and until keeps polling.
     */
    private fun notification() = shadowOf(host.app.getSystemService(NotificationManager::class.java))
        .getNotification(1001)?.extras?.getString("android.text").orEmpty()

    @Test fun startRegistersRunsFrpcAndFollowsTheDashboard() {
        // Only the relay host, token and dashboard URL are set, so serverPort 7000 in the config
        // checked below comes from the settings' default relay port.
        SettingsRepository(host.app).save(AppSettings(relayHost = "relay.example", frpAuthToken = "tok", dashboardUrl = dashboard.url))
        ProxyService.start(host.app)
        // The heartbeat loop soon replaces the notification's "Running" text, so it is read at once.
        assertTrue(host.until { state.status == ProxyStatus.CONNECTED && notification().startsWith("Running") })
        // Three ports is the number the dashboard hands out on registration, as the second test
        // also expects.
        assertEquals(3, state.activePorts.size)
        val first = phoneId()
        assertTrue(dashboard.call("GET", "/admin/phones").contains(first))
        val config = File(host.app.filesDir, "frpc.toml").readText()
        assertTrue(config.startsWith("serverAddr = \"relay.example\"\nserverPort = 7000\nauth.method = \"token\"\nauth.token = \"tok\"\n"))
        // Every active port needs its own proxy block, with the SOCKS5 username and password the
        // dashboard issued for it.
        state.activePorts.forEach { p ->
            assertTrue(config.contains("remotePort = ${p.port}\n[proxies.plugin]\ntype = \"socks5\"\nusername = \"${p.socks_username}\"\npassword = \"${p.socks_password}\""))
        }
        // Waits until frpc's log names the proxy of the third and last port.
        assertTrue(host.until { logs("FrpcManager").contains("frpc stand-in: proxy socks5_${state.activePorts[2].port}") })
        // The phone's heartbeat report must reach the dashboard with the port count and status it
        // holds now.
        assertTrue(host.until { dashboard.call("GET", "/admin/phones").contains("\"active_ports\":3,\"status\":\"CONNECTED\"") })

        // New ports from the dashboard restart frpc with them.
        dashboard.call("POST", "/admin/ports?phone=$first&count=2")
        // The dashboard's change only reaches the phone through the next heartbeat, so one
        // heartbeat step runs before the polling.
        heartbeat()
        assertTrue(host.until { state.activePorts.size == 2 })
        // The rewritten config must carry the new first port, and frpc must be running again after
        // the restart.
        assertTrue(File(host.app.filesDir, "frpc.toml").readText().contains("remotePort = ${state.activePorts[0].port}\n"))
        assertTrue(host.service!!.get().frpcManager.isRunning())

        // The dashboard's rotate flag rotates the IP.
        dashboard.call("POST", "/admin/rotate?phone=$first")
        heartbeat()
        // Waits for the disable command, which the rotation sends after enable.
        assertTrue(host.until { logs("ChangeIpManager").contains("su stand-in: cmd connectivity airplane-mode disable") })

        // An unknown phone clears the registration and registers again.
        dashboard.call("POST", "/admin/delete?phone=$first")
        heartbeat()
        // Requires both a non-blank id different from the first and CONNECTED, so a moment when
        // the id is cleared but not yet replaced does not pass.
        assertTrue(host.until { phoneId().let { it.isNotBlank() && it != first } && state.status == ProxyStatus.CONNECTED })
        assertTrue(dashboard.call("GET", "/admin/phones").contains(phoneId()))

        // frpc that dies and can't start again leaves the state ERROR; the next cycle restarts it.
        host.app.applicationInfo.nativeLibraryDir = File("target").absolutePath
        host.service!!.get().frpcManager.stop()
        heartbeat()
        assertTrue(host.until { dashboard.call("GET", "/admin/phones").contains("\"status\":\"ERROR\"") })
        // Checks that the state stays ERROR for the whole short wait of 2 and does not recover on
        // its own.
        assertTrue(!host.until(2) { state.status != ProxyStatus.ERROR })
        host.app.applicationInfo.nativeLibraryDir = File("stubs").absolutePath

        // A network error keeps the proxy running.
        dashboard.close()
        heartbeat()
        assertTrue(host.until { logs("HeartbeatManager").contains("Heartbeat failed") })
        host.step()
        // CONNECTED here also shows that the heartbeat cycle restarted frpc from the restored
        // folder even though its dashboard call failed.
        assertEquals(ProxyStatus.CONNECTED, state.status)
        assertTrue(host.service!!.get().frpcManager.isRunning())

        // Stop, as the notification's Stop action sends it.
        val frpc = host.service!!.get().frpcManager
        ProxyService.stop(host.app)
        host.step()
        assertEquals(ProxyStatus.STOPPED, state.status)
        assertTrue(!frpc.isRunning())
    }

    /**
     * Covers the three results: null when registration fails, the issued ports when it succeeds,
     * and an empty list when a phone id is already stored.
     */
    @Test fun registrationIsNullOnFailureAndEmptyWhenAlreadyRegistered() = runBlocking {
        val repository = SettingsRepository(host.app)
        val setup = AutoSetupManager(host.app, repository)
        // Before any settings are saved, the call gives null.
        assertNull(setup.ensureRegistered())
        repository.save(AppSettings(dashboardUrl = dashboard.url + "/missing"))
        assertNull(setup.ensureRegistered())
        repository.save(AppSettings(dashboardUrl = dashboard.url))
        assertEquals(3, setup.ensureRegistered()!!.size)
        assertNotEquals("", repository.getSettingsNow().phoneId)
        // An already registered phone gets an empty list rather than null, so callers can tell
        // "nothing to do" apart from a failure.
        assertEquals(emptyList<Any>(), setup.ensureRegistered())
    }
}
