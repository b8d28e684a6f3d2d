/*
 * Checks what the service's watches do once it is running on a linked agent with a saved printer.
 * With Bluetooth off, or with a disconnect of the saved printer, a printer failure is recorded
 * with a message, while a disconnect of another MAC is ignored. When the network is lost, health
 * becomes NO_NETWORK with a hint, and health returns to ONLINE when the network comes back.
 */
package com.calvero.printagent

import android.content.Intent
import com.calvero.printagent.config.PrinterUiState
import com.calvero.printagent.service.PrintAgentService
import com.calvero.printagent.status.AgentStatusHub
import org.junit.Assert.assertEquals
import org.junit.Test

/** shared/JOBS.md 18 and 19: the watches the service registers. */
class MonitorTest : AgentTestBase() {
    private val mac = "AA:00:00:00:00:02"

    private fun startService() {
        link()
        config.defaultPrinterMac = mac
        // The network is up before the service starts, so the first health check can be ONLINE.
        device.network(true)
        app.startService(Intent(app, PrintAgentService::class.java))
        device.pump()
    }

    @Test
    fun bluetoothOffOrPrinterGoneRecordsAPrinterFailure() {
        startService()
        config.recordPrinterSuccess()
        device.bluetoothOff()
        idle()
        assertEquals(PrinterUiState.NO_RESPONSE, config.printerUiState())
        assertEquals("Bluetooth apagado", config.lastPrinterError)

        // Reset to READY first so the next assertion shows that a disconnect of another MAC leaves
        // the state unchanged.
        config.recordPrinterSuccess()
        device.printerDisconnected("AA:00:00:00:00:99")
        idle()
        assertEquals(PrinterUiState.READY, config.printerUiState())
        device.printerDisconnected(mac)
        idle()
        assertEquals("Impresora desconectada", config.lastPrinterError)
    }

    @Test
    fun losingTheNetworkShowsNoInternet() {
        startService()
        assertEquals(AgentStatusHub.Health.ONLINE, AgentStatusHub.health(linked = true, queuesEnabled = true))
        device.network(false)
        assertEquals(AgentStatusHub.Health.NO_NETWORK, AgentStatusHub.health(linked = true, queuesEnabled = true))
        assertEquals("Sin internet. Revisa el Wi‑Fi o los datos.", AgentStatusHub.snapshot().hint)
        device.network(true)
        assertEquals(AgentStatusHub.Health.ONLINE, AgentStatusHub.health(linked = true, queuesEnabled = true))
    }
}
