/*
 * Draws Home from two StateFlows, the service state and the stored settings, collected with
 * lifecycle awareness. Start/Stop and Rotate IP call HomeViewModel, while Settings is handed back
 * to the caller through onOpenSettings.
 */
package com.galteza.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.galteza.model.ProxyStatus

/** The proxy's state and ports, with Start/Stop, Rotate IP and Settings. */
@Composable
fun HomeScreen(
    onOpenSettings: () -> Unit,
    viewModel: HomeViewModel = hiltViewModel()
) {
    // Collection pauses below STARTED, and each new value recomposes the texts below.
    val state by viewModel.state.collectAsStateWithLifecycle()
    val settings by viewModel.settings.collectAsStateWithLifecycle()
    // CONNECTING counts as running, so Stop is offered while a connection is still being set up.
    // Every other status shows Start.
    val running = state.status == ProxyStatus.CONNECTING || state.status == ProxyStatus.CONNECTED

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text("GalteZa Proxy", style = MaterialTheme.typography.headlineMedium)
        Text("Status: ${state.status}")
        // A null IP shows a dash.
        Text("Public IP: ${state.publicIp ?: "—"}")
        Text("Uptime: ${formatUptime(state.uptimeSeconds)}")
        // Raw byte counts, shown without units or formatting.
        Text("Sent: ${state.bytesSent}")
        Text("Received: ${state.bytesReceived}")
        // A blank phone ID shows a dash.
        Text("Phone ID: ${settings.phoneId.ifBlank { "—" }}")

        // One block per active port; an empty list adds nothing here.
        state.activePorts.forEach { port ->
            Column {
                Text("Port ${port.port}")
                Text("${port.socks_username} / ${port.socks_password}")
                // The label line appears only for ports that have one.
                port.label?.let { Text(it) }
            }
        }

        // Shown only while the state carries an error message.
        state.errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }

        // One button both starts and stops, deciding by the same running flag as its label, so
        // what it shows and what it does always match.
        Button(
            onClick = { if (running) viewModel.stop() else viewModel.start() },
            modifier = Modifier.fillMaxWidth()
        ) {
            Text(if (running) "Stop" else "Start")
        }
        // Rotate IP can be pressed in any status; the request is sent whether or not the proxy is
        // running.
        OutlinedButton(onClick = { viewModel.rotateIp() }, modifier = Modifier.fillMaxWidth()) {
            Text("Rotate IP")
        }
        // Passed straight through, so MainActivity decides what opening Settings means.
        TextButton(onClick = onOpenSettings, modifier = Modifier.fillMaxWidth()) {
            Text("Settings")
        }
    }
}

/** For example, 3725 s gives "1:02:05". */
private fun formatUptime(seconds: Long): String =
    "%d:%02d:%02d".format(seconds / 3600, (seconds % 3600) / 60, seconds % 60)
