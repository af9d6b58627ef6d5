/*
 * Reacts to the boot broadcast by reading the stored settings on an IO coroutine and starting
 * ProxyService when auto-start is on. goAsync keeps the broadcast open until that coroutine
 * finishes.
 */
package com.galteza.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.galteza.data.SettingsRepository
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

private const val TAG = "BootReceiver"

/** Starts the proxy after a reboot when auto-start is on. */
@AndroidEntryPoint(BroadcastReceiver::class)
class BootReceiver : Hilt_BootReceiver() {

    @Inject lateinit var settingsRepository: SettingsRepository

    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent) // Hilt injects the fields here
        // Any other action delivered here is ignored.
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return
        // goAsync lets onReceive return while the work goes on. finish must be called exactly
        // once, which the finally below ensures on every path.
        val pendingResult = goAsync()
        // A fresh scope per broadcast, tied to no lifecycle. Only pendingResult marks when the
        // work is done.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                if (settingsRepository.getSettings().first().autoStartOnBoot) {
                    Log.i(TAG, "Auto-start on boot")
                    ProxyService.start(context)
                }
            } catch (e: Exception) {
                Log.e(TAG, "Boot start failed: ${e.message}")
            } finally {
                pendingResult.finish()
            }
        }
    }
}
