/*
 * Exposes the service's process-wide state flow and the stored settings to Home, and forwards
 * Start, Stop and Rotate IP to ProxyService with the application context. It holds no state of its
 * own, so every Home instance sees the same service state.
 */
package com.galteza.ui.home

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.galteza.data.ChangeIpManager
import com.galteza.data.SettingsRepository
import com.galteza.model.AppSettings
import com.galteza.model.ProxyState
import com.galteza.service.ProxyService
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn

/** Home's state and settings; actions go through ProxyService, so [changeIpManager] is unused. */
@HiltViewModel
class HomeViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    settingsRepository: SettingsRepository,
    @Suppress("unused") private val changeIpManager: ChangeIpManager
) : ViewModel() {

    /**
     * asStateFlow gives Home a read-only view of the shared ProxyService.state.
     */
    val state: StateFlow<ProxyState> = ProxyService.state.asStateFlow()

    /**
     * Eagerly collects from construction until viewModelScope ends. AppSettings() is shown only
     * until the repository's value arrives.
     */
    val settings: StateFlow<AppSettings> =
        settingsRepository.getSettings().stateIn(viewModelScope, SharingStarted.Eagerly, AppSettings())

    /**
     * Uses the application context rather than an activity's, so the call keeps no screen alive.
     */
    fun start() = ProxyService.start(context)

    fun stop() = ProxyService.stop(context)

    fun rotateIp() = ProxyService.rotateIp(context)
}
