/*
 * Keeps AppSettings in SharedPreferences and mirrors them in a MutableStateFlow loaded once at
 * construction. Every write goes to disk with commit and then replaces the flow's value, so
 * collectors see each saved snapshot. The cached port list is stored as Gson JSON under its own
 * key, outside AppSettings and outside the flow.
 */
package com.galteza.data

import android.content.Context
import android.content.SharedPreferences
import com.galteza.model.AppSettings
import com.galteza.model.ProxyPort
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Kept apart from the AppSettings keys so clearRegistration can remove it in the same edit that
 * rewrites the settings.
 */
private const val PORTS = "cachedPorts"

/** Settings and cached ports in SharedPreferences "settings"; writes commit() and never suspend. */
@Singleton
class SettingsRepository @Inject constructor(
    @ApplicationContext context: Context
) {
    /**
     * MODE_PRIVATE file "settings", the same file any new SettingsRepository on this context
     * reads.
     */
    private val prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
    private val gson = Gson()
    /**
     * load() runs in this initializer and reads prefs, so prefs must stay declared above this
     * line.
     */
    private val state = MutableStateFlow(load())

    /** The stored settings; a StateFlow that follows every save. */
    fun getSettings(): Flow<AppSettings> = state.asStateFlow()

    /**
     * Writes every field of the given settings, not only the changed ones.
     */
    fun save(settings: AppSettings) = write(settings, prefs.edit())

    /** Stores the phone ID that registration returned. */
    fun savePhoneId(id: String) = save(state.value.copy(phoneId = id))

    fun cachePorts(ports: List<ProxyPort>) {
        // Not reflected in the settings flow, so readers must call getCachedPorts.
        prefs.edit().putString(PORTS, gson.toJson(ports)).commit()
    }

    /** The ports last cached, or an empty list when none. */
    fun getCachedPorts(): List<ProxyPort> {
        val json = prefs.getString(PORTS, null) ?: return emptyList()
        // The anonymous TypeToken keeps the list's element type, so Gson builds ProxyPort objects
        // instead of maps.
        return gson.fromJson(json, object : TypeToken<List<ProxyPort>>() {}.type)
    }

    /** Forgets the phone ID and cached ports (keeping the rest), so the next start registers again. */
    fun clearRegistration() = write(state.value.copy(phoneId = ""), prefs.edit().remove(PORTS))

    private fun write(s: AppSettings, editor: SharedPreferences.Editor) {
        // All seven keys are written on each call, whether from save, savePhoneId or
        // clearRegistration. commit blocks until the data is written.
        editor.putString("phoneId", s.phoneId).putString("relayHost", s.relayHost)
            .putInt("relayPort", s.relayPort).putString("frpAuthToken", s.frpAuthToken)
            .putString("dashboardUrl", s.dashboardUrl).putInt("portCount", s.portCount)
            .putBoolean("autoStartOnBoot", s.autoStartOnBoot).commit()
        // The flow is updated only after commit returns, so a collector sees a value once it has
        // been written.
        state.value = s
    }

    /**
     * Each missing key falls back to the matching field of AppSettings(), so a fresh install loads
     * exactly AppSettings().
     */
    private fun load(): AppSettings {
        val d = AppSettings()
        // getString with a null default tells a missing key from a stored value, including a
        // stored empty string.
        fun str(key: String, def: String) = prefs.getString(key, null) ?: def
        return AppSettings(
            phoneId = str("phoneId", d.phoneId),
            relayHost = str("relayHost", d.relayHost),
            relayPort = prefs.getInt("relayPort", d.relayPort),
            frpAuthToken = str("frpAuthToken", d.frpAuthToken),
            dashboardUrl = str("dashboardUrl", d.dashboardUrl),
            portCount = prefs.getInt("portCount", d.portCount),
            autoStartOnBoot = prefs.getBoolean("autoStartOnBoot", d.autoStartOnBoot),
        )
    }
}
