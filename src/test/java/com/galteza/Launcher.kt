/*
 * Runs the app for a timed session rather than asserting anything. It optionally fills in
 * Settings, then loops in 50 ms slices: it presses scheduled buttons, steps Host by the real time
 * that passed, and prints each new service state. At the end it renders the window to a PNG. main
 * runs it through JUnitCore so it can be started like a program.
 */
package com.galteza

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.galteza.service.ProxyService
import java.io.File
import kotlin.system.exitProcess
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog

/**
 * The README's start, not a test: Robolectric starts the Hilt application and MainActivity from
 * the manifest, and this does the rest of the host's part for -Dseconds of real time. -Ddashboard
 * and -Drelay are typed into Settings and saved; -Dpress names Home's buttons to press, spread
 * over the run. It prints ProxyService.state as it changes and writes target/screen.png at the end.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launcher {
    /**
     * The rule launches MainActivity before run, so Home is showing when run begins.
     */
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test fun run() {
        // Sends Log output to stdout, so the app's logs interleave with the printed states.
        ShadowLog.stream = System.out
        val host = Host()
        val dashboard = System.getProperty("dashboard").orEmpty()
        val relay = System.getProperty("relay").orEmpty()
        // Settings is opened only when there is something to type.
        if (dashboard.isNotEmpty() || relay.isNotEmpty()) {
            compose.onNodeWithText("Settings").performClick()
            if (dashboard.isNotEmpty()) compose.onNodeWithText("Dashboard URL").performTextReplacement(dashboard)
            if (relay.isNotEmpty()) compose.onNodeWithText("Relay Host").performTextReplacement(relay)
            compose.onNodeWithText("Save").performClick()
            // Back passes through the activity's BackHandler and returns to Home before any
            // presses.
            compose.activity.onBackPressedDispatcher.onBackPressed()
        }
        // Comma-separated button texts; blank entries are dropped, and each entry is trimmed when
        // pressed.
        val presses = System.getProperty("press").orEmpty().split(',').filter { it.isNotBlank() }
        // Defaults to 60 s.
        val millis = System.getProperty("seconds", "60").toLong() * 1000
        val start = System.currentTimeMillis()
        var pressed = 0
        var last: Any? = null
        while (System.currentTimeMillis() - start < millis) {
            // Press i falls due at millis * i / n, so with 60 s and two presses they come at 0 s
            // and 30 s.
            if (pressed < presses.size && System.currentTimeMillis() - start >= millis * pressed / presses.size) {
                println("press ${presses[pressed]}")
                compose.onNodeWithText(presses[pressed++].trim()).performClick()
            }
            val before = System.currentTimeMillis()
            Thread.sleep(50)
            // The looper advances by the real time just slept, keeping looper time roughly in step
            // with the wall clock.
            host.step(System.currentTimeMillis() - before)
            // Compared with != against the last printed value, so only changes are printed.
            if (ProxyService.state.value != last) println(ProxyService.state.value.also { last = it })
        }
        // Lets Compose finish pending work before the window is drawn.
        compose.waitForIdle()
        val view = compose.activity.window.decorView
        // Sized to the decor view; NATIVE graphics mode makes draw produce real pixels.
        val screen = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(screen))
        File("target/screen.png").outputStream().use { screen.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Destroys the service so the run ends without a live ProxyService.
        host.stopService()
    }

    companion object {
        @JvmStatic fun main(args: Array<String>) {
            // Runs this class as a JUnit test from a plain main; each failure's stack trace is
            // printed.
            val result = JUnitCore.runClasses(Launcher::class.java)
            result.failures.forEach { println(it.trace) }
            // Exit code 0 only when the run succeeded, so scripts can check it.
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
