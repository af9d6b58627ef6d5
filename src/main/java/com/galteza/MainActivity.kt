/*
 * Hosts the whole UI in one Compose tree under MaterialTheme and switches between Home and
 * Settings on a single saved boolean, with no navigation library.
 */
package com.galteza

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.galteza.ui.home.HomeScreen
import com.galteza.ui.settings.SettingsScreen
import dagger.hilt.android.AndroidEntryPoint

/** Shows Home first, and Settings when Home asks; Back leaves Settings. */
@AndroidEntryPoint(ComponentActivity::class)
class MainActivity : Hilt_MainActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                Surface(modifier = Modifier.fillMaxSize()) {
                    // rememberSaveable keeps the flag across rotation and activity recreation, so
                    // a recreated activity reopens on the screen the user was on.
                    var showSettings by rememberSaveable { mutableStateOf(false) }
                    if (showSettings) {
                        // This handler is registered only while Settings shows, so Back on Home
                        // still reaches the activity's default handling.
                        BackHandler { showSettings = false }
                        // Save stays here so "Settings saved" shows; Back returns Home.
                        SettingsScreen(onSaved = {})
                    } else {
                        // Home only flips the flag and never navigates by itself.
                        HomeScreen(onOpenSettings = { showSettings = true })
                    }
                }
            }
        }
    }
}
