package com.galteza

import android.app.Application
import android.content.Intent
import android.os.Looper
import com.galteza.service.ProxyService
import java.io.File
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
    private var service: ServiceController<ProxyService>? = null
    private var startId = 0

    init {
        // On a phone frpc is the app's native library; here it is the stand-in in stubs/.
        app.applicationInfo.nativeLibraryDir = File("stubs").absolutePath
    }

    /** Delivers the started services' intents, then runs the main looper [millis] on. */
    fun step(millis: Long = 200) {
        while (true) {
            val intent: Intent = shadowOf(app).nextStartedService ?: break
            val controller = service ?: Robolectric.buildService(ProxyService::class.java, intent).create()
            service = controller
            controller.withIntent(intent).startCommand(0, ++startId)
            if (shadowOf(controller.get()).isStoppedBySelf) {
                controller.destroy()
                service = null
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS)
    }

    /** Steps until [done], for at most [seconds] of real time. */
    fun until(seconds: Int = 20, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < end) {
            step()
            if (done()) return true
            Thread.sleep(20)
        }
        return false
    }

    fun stopService() {
        service?.destroy()
        service = null
    }
}
