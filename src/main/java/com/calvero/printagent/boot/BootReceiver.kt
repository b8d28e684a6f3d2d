/*
 * Restarts the print agent's foreground service after a device boot, a locked boot or an app
 * update, but only when the stored config shows a complete link. Other broadcasts and unlinked
 * devices do nothing.
 */
package com.calvero.printagent.boot

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

import androidx.core.content.ContextCompat

import com.calvero.printagent.config.AgentConfig
import com.calvero.printagent.service.PrintAgentService
import com.calvero.printagent.status.DiagnosticLog

/**
 * Re-arranca el Foreground Service tras reinicio del terminal o actualización
 * de la app, si el agente está vinculado.
 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        // A null intent or missing action ends here without starting anything.
        val action = intent?.action ?: return
        if (action != Intent.ACTION_BOOT_COMPLETED &&
            action != Intent.ACTION_LOCKED_BOOT_COMPLETED &&
            action != Intent.ACTION_MY_PACKAGE_REPLACED
        ) return

        val appContext = context.applicationContext
        val config = AgentConfig(appContext)
        if (!config.isLinked()) return

        try {
            val serviceIntent = Intent(appContext, PrintAgentService::class.java)
            // Any Throwable from the start, such as the system refusing it, is only logged, so the
            // broadcast never crashes the process.
            ContextCompat.startForegroundService(appContext, serviceIntent)
            DiagnosticLog.add(appContext, "Arranque automático tras reinicio/actualización")
        } catch (e: Throwable) {
            Log.w(TAG, "No se pudo arrancar FGS: ${e.message}")
        }
    }

    companion object {
        private const val TAG = "BootReceiver"
    }
}
