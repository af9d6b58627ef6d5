/*
 * Checks that the Hilt-injected activity opens on Home and that the Settings button swaps in the
 * Settings screen.
 */
package com.galteza

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test fun launchesThroughHiltOnHomeAndOpensSettings() {
        // An exact text match: a fresh launch must show the STOPPED status.
        compose.onNodeWithText("Status: STOPPED").assertExists()
        compose.onNodeWithText("Settings").performClick()
        // Settings is recognised by its field and button texts, the same texts Launcher types into
        // and presses.
        compose.onNodeWithText("Dashboard URL").assertExists()
        compose.onNodeWithText("Save").assertExists()
    }
}
