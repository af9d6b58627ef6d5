/*
 * Gives the Settings screen the stored settings as a StateFlow and passes saves straight to the
 * repository, which writes them and then updates that same flow.
 */
package com.galteza.ui.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.galteza.data.SettingsRepository
import com.galteza.model.AppSettings
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn

@HiltViewModel
class SettingsViewModel @Inject constructor(
    private val repository: SettingsRepository
) : ViewModel() {

    /** Starts at AppSettings(), then follows the store. */
    val settings: StateFlow<AppSettings> =
        repository.getSettings().stateIn(viewModelScope, SharingStarted.Eagerly, AppSettings())

    /**
     * Runs the blocking commit on the caller's thread. The saved value then reaches settings
     * through the repository flow.
     */
    fun save(settings: AppSettings) = repository.save(settings)
}
