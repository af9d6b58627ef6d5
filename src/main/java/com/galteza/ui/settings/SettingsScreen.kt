/*
 * Shows an editable settings form. It reads the saved AppSettings from SettingsViewModel.settings,
 * copies each field into local Compose state, and on Save builds a new AppSettings from that
 * state. The new settings go to viewModel.save, then a confirmation is shown and onSaved is
 * called. Two private helpers render the section headings and the labelled text fields. Nothing is
 * persisted until Save is pressed.
 */
package com.galteza.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.galteza.model.AppSettings

// ── Settings screen ───────────────────────────────────────────────────────────

@Composable
fun SettingsScreen(
    onSaved: () -> Unit,
    viewModel: SettingsViewModel = hiltViewModel()
) {
    // collectAsStateWithLifecycle collects the settings flow only while the lifecycle is at least
    // STARTED, so saved always holds the latest emitted value.
    val saved by viewModel.settings.collectAsStateWithLifecycle()

    // Local form state — initialised from saved settings
    var phoneId       by remember(saved.phoneId)       { mutableStateOf(saved.phoneId) }
    // Each remember is keyed on its own saved field. When the flow emits a different value for a
    // field, only that field's state is rebuilt, and any unsaved edit to it is replaced by the
    // saved value.
    var relayHost     by remember(saved.relayHost)     { mutableStateOf(saved.relayHost) }
    // Port and port count are held as text so the user can type freely, including empty or
    // non-numeric input. They are parsed only in the Save handler.
    var relayPort     by remember(saved.relayPort)     { mutableStateOf(saved.relayPort.toString()) }
    var frpAuthToken  by remember(saved.frpAuthToken)  { mutableStateOf(saved.frpAuthToken) }
    var dashboardUrl  by remember(saved.dashboardUrl)  { mutableStateOf(saved.dashboardUrl) }
    var portCount     by remember(saved.portCount)     { mutableStateOf(saved.portCount.toString()) }
    var autoStart     by remember(saved.autoStartOnBoot) { mutableStateOf(saved.autoStartOnBoot) }
    // These two flags have no key, so they survive new emissions of saved settings. Both start
    // false on first composition.
    var tokenVisible  by remember { mutableStateOf(false) }
    var saveSuccess   by remember { mutableStateOf(false) }

    // verticalScroll comes before padding, so the 16dp padding sits inside the scrollable content
    // and scrolls with it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text("Settings", style = MaterialTheme.typography.headlineMedium)
        Text(
            "Enter the values from your Railway deployment and the Phone ID assigned by the dashboard.",
            fontSize = 13.sp,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )

        SectionLabel("Phone Identity")

        ProxyTextField(
            label         = "Phone ID",
            value         = phoneId,
            onValueChange = { phoneId = it },
            placeholder   = "ph_xxxxxxxxxxxxxxxx",
            helper        = "Copy from dashboard → Phones → Add Phone"
        )

        SectionLabel("Relay Server")

        ProxyTextField(
            label         = "Relay Host",
            value         = relayHost,
            onValueChange = { relayHost = it },
            placeholder   = "your-frps.railway.app"
        )
        ProxyTextField(
            label         = "Relay Port",
            value         = relayPort,
            onValueChange = { relayPort = it },
            placeholder   = "7000",
            keyboardType  = KeyboardType.Number
        )
        // isPassword is the negation of tokenVisible, so the token is masked by default. The
        // Show/Hide button in the trailing slot flips the flag and re-renders the field unmasked
        // or masked.
        ProxyTextField(
            label          = "frp Auth Token",
            value          = frpAuthToken,
            onValueChange  = { frpAuthToken = it },
            placeholder    = "••••••••",
            isPassword     = !tokenVisible,
            trailingContent = {
                TextButton(onClick = { tokenVisible = !tokenVisible }) {
                    Text(if (tokenVisible) "Hide" else "Show", fontSize = 11.sp)
                }
            }
        )

        SectionLabel("Dashboard")

        ProxyTextField(
            label         = "Dashboard URL",
            value         = dashboardUrl,
            onValueChange = { dashboardUrl = it },
            placeholder   = "https://your-dashboard.railway.app",
            helper        = "Used for heartbeats and port sync"
        )

        SectionLabel("Proxy Config")

        // The 1–15 range is not enforced while typing. The clamp is applied only when Save builds
        // AppSettings.
        ProxyTextField(
            label         = "Port Count",
            value         = portCount,
            onValueChange = { portCount = it },
            placeholder   = "3",
            helper        = "Number of SOCKS5 ports (1–15). Managed by dashboard.",
            keyboardType  = KeyboardType.Number
        )

        SectionLabel("Behaviour")

        Row(
            modifier              = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Column {
                Text("Auto-start on boot")
                Text(
                    "Start proxy automatically after device reboot",
                    fontSize = 11.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            // Toggling only changes local state. autoStartOnBoot is written only when Save is
            // pressed.
            Switch(checked = autoStart, onCheckedChange = { autoStart = it })
        }

        Spacer(Modifier.height(8.dp))

        // String fields are trimmed, but the numeric text is parsed untrimmed. Relay port "abc",
        // "" or " 7000" gives null from toIntOrNull and falls back to 7000, and no range check is
        // applied, so "99999" is kept. For port count, "20" clamps to 15, "0" clamps to 1, and "x"
        // falls back to 3.
        Button(
            onClick = {
                viewModel.save(
                    AppSettings(
                        phoneId        = phoneId.trim(),
                        relayHost      = relayHost.trim(),
                        relayPort      = relayPort.toIntOrNull() ?: 7000,
                        frpAuthToken   = frpAuthToken.trim(),
                        dashboardUrl   = dashboardUrl.trim(),
                        portCount      = portCount.toIntOrNull()?.coerceIn(1, 15) ?: 3,
                        autoStartOnBoot = autoStart
                    )
                )
                saveSuccess = true
                onSaved()
            },
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("Save")
        }

        // saveSuccess is never set back to false, so the message stays visible through later edits
        // for as long as this composable remains in composition.
        if (saveSuccess) {
            Text(
                "Settings saved. Restart the proxy to apply.",
                color = MaterialTheme.colorScheme.primary,
                fontSize = 13.sp
            )
        }
    }
}

/**
 * Section heading drawn in the labelMedium style using the theme's primary colour.
 */
@Composable
private fun SectionLabel(text: String) {
    Text(
        text,
        style = MaterialTheme.typography.labelMedium,
        color = MaterialTheme.colorScheme.primary
    )
}

/**
 * A full-width single-line OutlinedTextField with a label, a placeholder and a keyboard type, plus
 * optional helper text underneath. When isPassword is true, input is masked with
 * PasswordVisualTransformation. trailingContent is placed in the field's trailingIcon slot, and a
 * null value leaves that slot empty.
 */
@Composable
private fun ProxyTextField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String = "",
    helper: String? = null,
    keyboardType: KeyboardType = KeyboardType.Text,
    isPassword: Boolean = false,
    trailingContent: (@Composable () -> Unit)? = null
) {
    Column {
        OutlinedTextField(
            value             = value,
            onValueChange     = onValueChange,
            modifier          = Modifier.fillMaxWidth(),
            label             = { Text(label) },
            placeholder       = { Text(placeholder, fontSize = 13.sp) },
            singleLine        = true,
            keyboardOptions   = KeyboardOptions(keyboardType = keyboardType),
            visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
            trailingIcon      = trailingContent
        )
        // Helper text is drawn only when helper is non-null, indented slightly to align under the
        // field. An empty string still produces an empty Text.
        helper?.let {
            Text(
                it,
                fontSize = 11.sp,
                color    = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(start = 4.dp, top = 2.dp)
            )
        }
    }
}
