/*
 * Checks under Robolectric that the boot broadcast starts ProxyService only when auto-start is
 * stored. It saves the settings, sends the broadcast, then polls the shadow application's queue of
 * started services.
 */
package com.galteza

import android.content.Intent
import android.os.Looper
import com.galteza.data.SettingsRepository
import com.galteza.model.AppSettings
import com.galteza.service.ProxyService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BootReceiverTest {
    /**
     * The Robolectric application, shared with the receiver, so the preferences file and the
     * started-service queue are the same ones.
     */
    private val app = RuntimeEnvironment.getApplication()

    private fun boot(autoStart: Boolean): Intent? {
        // Writes the same "settings" preferences file that the app's repository loads from.
        SettingsRepository(app).save(AppSettings(autoStartOnBoot = autoStart))
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        // The receiver reads the settings off the main thread; the service is not run here.
        repeat(if (autoStart) 100 else 20) {
            // Idling the main looper delivers the broadcast and its async result, and the loop
            // stops sleeping once a start appears.
            if (shadowOf(app).peekNextStartedService() == null) Thread.sleep(100).also { shadowOf(Looper.getMainLooper()).idle() }
        }
        // Takes the queued intent, or null when nothing was started.
        return shadowOf(app).nextStartedService
    }

    @Test fun bootStartsTheProxyWhenAutoStartIsOn() {
        // Compares the intent's target class name, so any start of ProxyService passes.
        assertEquals(ProxyService::class.java.name, boot(autoStart = true)!!.component!!.className)
    }

    @Test fun bootStartsNothingWhenAutoStartIsOff() {
        assertNull(boot(autoStart = false))
    }
}
