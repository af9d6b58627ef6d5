/*
 * The tests check that the settings screen normalizes its input on Save and that the saved values
 * persist through SettingsRepository into a fresh launch. The first test fills the fields by their
 * labels, saves twice to show the port count being clamped at both ends, and relaunches
 * MainActivity to read the values back. It then compares the stored record field by field. The
 * second test works on the repository alone: it checks the port cache and shows that
 * clearRegistration empties only the registration data.
 */
package com.galteza

import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.galteza.data.SettingsRepository
import com.galteza.model.AppSettings
import com.galteza.model.ProxyPort
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * An empty rule, because ActivityScenario launches MainActivity; the rule is only used to find
     * and drive nodes.
     */
    @get:Rule val compose = createEmptyComposeRule()

    private fun field(label: String) = compose.onNodeWithText(label)

    @Test fun savedSettingsComeBackOnTheNextLaunchWithTheScreensRules() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("Settings").performClick()
            // The surrounding spaces here and in the relay host are trimmed on save, as the
            // relaunch shows.
            field("Phone ID").performTextReplacement("  ph_1  ")
            field("Relay Host").performTextReplacement(" relay.example ")
            // An empty relay port is saved as 7000.
            field("Relay Port").performTextReplacement("")
            field("frp Auth Token").performTextReplacement("tok")
            field("Dashboard URL").performTextReplacement("http://127.0.0.1:8080")
            // The port count is clamped into 1 to 15: 20 becomes 15, and the later 0 becomes 1.
            field("Port Count").performTextReplacement("20")
            compose.onNodeWithText("Save").performClick()
            compose.onNodeWithText("Settings saved. Restart the proxy to apply.").assertExists()
            field("Port Count").assert(hasText("15"))
            field("Port Count").performTextReplacement("0")
            compose.onNodeWithText("Save").performClick()
            field("Port Count").assert(hasText("1"))
        }
        // A second launch builds a new screen, so these values can only come from what was stored.
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("Settings").performClick()
            field("Phone ID").assert(hasText("ph_1"))
            field("Relay Host").assert(hasText("relay.example"))
            field("Relay Port").assert(hasText("7000"))
            field("Dashboard URL").assert(hasText("http://127.0.0.1:8080"))
            field("Port Count").assert(hasText("1"))
        }
        val stored = runBlocking { SettingsRepository(RuntimeEnvironment.getApplication()).getSettings().first() }
        // The stored record holds the trimmed, defaulted and clamped values, including the token
        // that the screen checks never read back.
        assertEquals(AppSettings("ph_1", "relay.example", 7000, "tok", "http://127.0.0.1:8080", 1, true), stored)
    }

    @Test fun cachedPortsComeBackAndClearRegistrationKeepsTheOtherSettings() {
        val repository = SettingsRepository(RuntimeEnvironment.getApplication())
        // The second port has a quote in its password and a fourth label argument, so both must
        // survive the cache round trip for the lists to compare equal.
        val ports = listOf(ProxyPort(10001, "u1", "p1"), ProxyPort(10002, "u2", "p\"2", "label"))
        repository.save(AppSettings(phoneId = "ph_1", relayHost = "relay.example", portCount = 5))
        repository.cachePorts(ports)
        assertEquals(ports, repository.getCachedPorts())
        repository.clearRegistration()
        // A new repository instance shows that the cleared cache and the kept settings come from
        // storage, not from memory.
        val reloaded = SettingsRepository(RuntimeEnvironment.getApplication())
        assertEquals(emptyList<ProxyPort>(), reloaded.getCachedPorts())
        // Only the phone id is gone; the relay host and port count saved earlier remain.
        assertEquals(AppSettings(relayHost = "relay.example", portCount = 5), runBlocking { reloaded.getSettings().first() })
    }
}
