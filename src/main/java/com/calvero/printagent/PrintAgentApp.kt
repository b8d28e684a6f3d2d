package com.calvero.printagent

import android.app.Application
import android.content.Intent
import android.util.Log

import androidx.core.content.ContextCompat

import com.calvero.printagent.config.AgentConfig
import com.calvero.printagent.service.PrintAgentService
import com.calvero.printagent.status.DiagnosticLog

/**
 * Arranca el Foreground Service al iniciar el proceso si el agente está
 * vinculado, aunque la UI no esté visible todavía.
 */
class PrintAgentApp : Application() {
    override fun onCreate() {
        super.onCreate()
        val config = AgentConfig(this)
        // An unlinked agent starts no service here.
        if (!config.isLinked()) return
        try {
            // Any Throwable is caught and only logged, so a refused foreground start never crashes
            // process startup.
            ContextCompat.startForegroundService(this, Intent(this, PrintAgentService::class.java))
            DiagnosticLog.add(this, "FGS arrancado desde Application")
        } catch (e: Throwable) {
            Log.w(TAG, "No se pudo arrancar FGS: ${e.message}")
        }
    }

    companion object {
        private const val TAG = "PrintAgentApp"
    }
}
