/*
 * Drives MainActivity end to end through Compose. Host feeds service starts to ProxyService and
 * steps the looper, while shows polls the semantics tree until a text appears. One test runs
 * against a local Dashboard process through start, rotate and stop; the other starts with only a
 * phone ID and expects the service's error text.
 */
package com.galteza

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.galteza.data.SettingsRepository
import com.galteza.model.AppSettings
import com.galteza.model.ProxyStatus
import com.galteza.service.ProxyService
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Built with the test, so ProxyService.state is reset to ProxyState() and nativeLibraryDir
     * points at stubs/.
     */
    private val host = Host()

    /**
     * Destroys any service left running, so the next test starts without one.
     */
    @After fun tearDown() = host.stopService()

    /**
     * A substring match, so the text may sit inside a longer label. until keeps stepping the host
     * between checks.
     */
    private fun shows(text: String) = host.until {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test fun startShowsThePortsThenRotatesAndStops() {
        Dashboard().use { dashboard ->
            SettingsRepository(host.app).save(AppSettings(relayHost = "relay.example", dashboardUrl = dashboard.url))
            ActivityScenario.launch(MainActivity::class.java).use {
                compose.onNodeWithText("Start").performClick()
                // CONNECTING is checked before CONNECTED, so the test also sees the intermediate
                // status.
                assertTrue(shows("Status: CONNECTING"))
                assertTrue(shows("Status: CONNECTED"))
                // The port is read from the service state, so the check does not depend on which
                // port the dashboard hands out.
                val port = ProxyService.state.value.activePorts.first()
                assertTrue(shows("Port ${port.port}"))
                assertTrue(shows("${port.socks_username} / ${port.socks_password}"))

                compose.onNodeWithText("Rotate IP").performClick()
                // Passes once a ChangeIpManager log message ends with the enable command, so only
                // the attempt is checked, not a new IP.
                assertTrue(host.until { ShadowLog.getLogsForTag("ChangeIpManager").any { it.msg.endsWith("airplane-mode enable") } })

                compose.onNodeWithText("Stop").performClick()
                // After Stop the status text must reach STOPPED within until's time limit.
                assertTrue(shows("Status: STOPPED"))
            }
        }
    }

    @Test fun startWithoutRelayHostShowsTheServiceError() {
        // Only a phone ID is stored, and the relay host keeps its AppSettings() default.
        SettingsRepository(host.app).save(AppSettings(phoneId = "ph_1"))
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("Start").performClick()
            // The message comes from ProxyService and is matched as a substring.
            assertTrue(shows("Relay host not configured"))
            assertTrue(ProxyService.state.value.status == ProxyStatus.ERROR)
        }
    }
}
