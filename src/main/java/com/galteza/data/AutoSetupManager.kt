/*
 * Registers the device with the dashboard once. It reads the stored settings, POSTs the device
 * model and ANDROID_ID through postJson, and stores the returned phone ID in SettingsRepository,
 * so later calls stop at the first check. The caller tells the outcomes apart by the result: an
 * empty list means already registered, and null means no URL, a bad status or an exception, each
 * of which is logged.
 */
package com.galteza.data

import android.content.Context
import android.os.Build
import android.provider.Settings
import android.util.Log
import com.galteza.model.ProxyPort
import com.google.gson.Gson
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

private const val TAG = "AutoSetupManager"

@Singleton
class AutoSetupManager @Inject constructor(
    @ApplicationContext private val context: Context,
    private val settingsRepository: SettingsRepository
) {
    private val gson = Gson()

    /** Registers when no phone ID is stored: its ports, empty when already registered, null on failure. */
    suspend fun ensureRegistered(): List<ProxyPort>? = withContext(Dispatchers.IO) {
        // first() takes the current snapshot. The repository hands out a StateFlow, which always
        // holds a value, so this does not wait.
        val settings = settingsRepository.getSettings().first()
        // A stored phone ID returns before any network use, so repeated calls cost only one
        // settings read.
        if (settings.phoneId.isNotBlank()) return@withContext emptyList()
        if (settings.dashboardUrl.isBlank()) {
            Log.e(TAG, "Dashboard URL not set; cannot register")
            return@withContext null
        }
        try {
            val request = RegisterRequest(
                name = Build.MODEL,
                deviceId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
            )
            // trimEnd drops any trailing slashes, so the path is joined with exactly one slash
            // whatever the stored URL ends with.
            val url = settings.dashboardUrl.trimEnd('/') + "/api/phones/register"
            val (code, body) = postJson(url, gson.toJson(request))
            // postJson gives a null body outside 2xx, so the status is checked before anything is
            // parsed.
            if (code !in 200..299) {
                Log.e(TAG, "Registration failed: HTTP $code")
                return@withContext null
            }
            // A missing phoneId throws in savePhoneId, caught below.
            val response = gson.fromJson(body, RegisterResponse::class.java)
            // savePhoneId copies the current settings with the new ID and commits them, so the
            // next call returns at the phoneId check.
            settingsRepository.savePhoneId(response.phoneId)
            // Each returned port is mapped field by field into ProxyPort, and a missing ports
            // array becomes an empty list.
            response.ports.orEmpty().map { ProxyPort(it.port, it.socks_username, it.socks_password) }
        } catch (e: Exception) {
            Log.e(TAG, "Registration failed: ${e.message}")
            null
        }
    }
}
