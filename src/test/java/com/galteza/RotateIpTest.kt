/*
 * The tests check the airplane-mode IP rotation, both through the service's rotate action and by
 * calling ChangeIpManager directly. The first test starts the rotation through
 * ProxyService.rotateIp, checks the "Rotating IP…" notification, and then checks that the su
 * commands were logged as enable followed by disable, in that order. The second test replaces the
 * private su field by reflection, first with a path that does not exist and then with a command
 * that fails. It shows that each failure is logged at the enable step and that the rotation ends
 * before disable.
 */
package com.galteza

import android.app.NotificationManager
import com.galteza.data.ChangeIpManager
import com.galteza.service.ProxyService
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class RotateIpTest {
    private val host = Host()
    /**
     * Only messages tagged ChangeIpManager are read, so logs from other managers cannot match.
     */
    private fun logs() = ShadowLog.getLogsForTag("ChangeIpManager").map { it.msg }

    @After fun tearDown() = host.stopService()

    @Test fun rotateActionTurnsAirplaneModeOnThenOff() {
        ProxyService.rotateIp(host.app)
        // One step is enough for the rotating notification to be posted; the end of the rotation
        // is then polled.
        host.step()
        val notifications = host.app.getSystemService(NotificationManager::class.java)
        assertEquals("Rotating IP…", shadowOf(notifications).getNotification(1001).extras.getString("android.text"))
        assertTrue(host.until { logs().contains("IP rotation done") })
        assertEquals(
            listOf("su stand-in: cmd connectivity airplane-mode enable", "su stand-in: cmd connectivity airplane-mode disable"),
            logs().filter { it.startsWith("su stand-in") }
        )
    }

    @Test fun aMissingOrFailingSuIsLoggedAndEndsTheRotation() = runBlocking {
        val manager = ChangeIpManager()
        // su is a private field, so reflection is the only way to point it elsewhere.
        val su = ChangeIpManager::class.java.getDeclaredField("su").apply { isAccessible = true }
        su.set(manager, "stubs/missing-su")
        manager.rotateIp()
        su.set(manager, "false") // a root shell whose commands fail
        manager.rotateIp()
        // Each of the two calls must log exactly one message naming the enable command; the quote
        // and space after "enable" match the quoted command inside the message. Having no disable
        // line shows that neither call went on.
        assertEquals(2, ShadowLog.getLogsForTag("ChangeIpManager").count { it.msg.contains("enable' ") })
        assertTrue(logs().none { it.contains("disable") })
    }
}
