/*
 * Runs PrintAgentService end to end against the store server. Tickets arrive over the socket or
 * through the heartbeat, are printed to the tape and are reported back to the server as events.
 * startLinkedService links the agent, sets the default printer, grants notifications, turns the
 * network on, starts the service and pumps the device. Tests then poll the server, the job table,
 * the status hub or the diagnostic log.
 */
package com.calvero.printagent

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import com.calvero.printagent.data.PrinterEntity
import com.calvero.printagent.data.PrinterFleetFields
import com.calvero.printagent.network.ConnectionState
import com.calvero.printagent.network.PrintAgentApi
import com.calvero.printagent.service.PrintAgentService
import com.calvero.printagent.status.AgentStatusHub
import com.calvero.printagent.status.DiagnosticLog
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import standin.PrinterTape

/** shared/JOBS.md 6, 7 and 10: the service against the store server stand-in. */
class ServiceTest : AgentTestBase() {
    private val mac = "AA:00:00:00:00:01"

    private fun startLinkedService(socketUrl: String? = null) {
        link()
        socketUrl?.let { config.websocketUrl = it }
        config.defaultPrinterMac = mac
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        device.network(true)
        app.startService(Intent(app, PrintAgentService::class.java))
        device.pump()
    }

    /**
     * Waits for the status hub to report the socket open, then waits another half second before
     * the test goes on to queue tickets.
     */
    private fun awaitSocket() {
        waitUntil(what = "socket") { AgentStatusHub.snapshot().websocket == ConnectionState.Open }
        Thread.sleep(500)
    }

    private fun notification(): Notification = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(42)

    /**
     * True once the server holds a printed event for the job.
     */
    private fun printed(id: String) = server.eventsOf(id).any { it.status == "printed" }

    @Test
    fun ticketArrivesOverTheSocketAndPrints() {
        startLinkedService()
        awaitSocket()
        val id = server.queueTicket("loc-1", "comanda", text("Mesa 7"))
        waitUntil(what = "printed") { printed(id) }
        assertEquals(listOf("printing", "printed"), server.eventsOf(id).map { it.status })
        assertTrue(PrinterTape.readable(PrinterTape.bytes(mac)).contains("Mesa 7\n"))
        assertTrue(shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.any {
            it.extras.getCharSequence(Notification.EXTRA_TITLE) == "Comanda nueva"
        })

        // A ticket for another company's location is rejected when fetched, and the message names
        // that company and location.
        val foreign = server.queueTicket("loc-9", "comanda", text("Ajeno"))
        val error = assertThrows(IllegalStateException::class.java) { PrintAgentApi(config).fetchJob(foreign) }
        assertEquals("Job de otra sede rechazado (company-2/loc-9)", error.message)
    }

    @Test
    fun heartbeatReportsPrintersAndFetchesMissedTickets() {
        val missed = server.queueTicket("loc-1", "cuenta", text("Cuenta 12"))
        runBlocking {
            dao.upsertPrinter(PrinterEntity("p1", "Caja", mac, "*", "", 80, true, PrinterFleetFields.CONNECTION_BT, PrinterFleetFields.PAPER_WIDTH_MANUAL))
        }
        // A socket that can't connect: the ticket's announcement is missed.
        startLinkedService(socketUrl = "ws://127.0.0.1:9/cable")
        // The heartbeat may take up to 20 seconds. It carries the stored printer's MAC, the paused
        // flag, the app version and every capability.
        waitUntil(20_000, "heartbeat") { server.lastHeartbeat != null }
        val beat = server.lastHeartbeat!!
        assertEquals(mac, beat.getJSONArray("printers").getJSONObject(0).getString("macAddress"))
        assertEquals(false, beat.getBoolean("queuesPaused"))
        assertEquals(AgentAppInfo.versionName, beat.getString("appVersion"))
        assertEquals(AgentAppInfo.capabilities.size, beat.getJSONArray("capabilities").length())
        // The ticket prints even though its announcement was missed, so the heartbeat path fetches
        // pending tickets.
        waitUntil(what = "missed ticket printed") { printed(missed) }
    }

    @Test
    fun unreachableServerLeavesTheHeartbeatHint() {
        link()
        // The server is closed and the network is never turned on, so the hint asks the user to
        // check Wi-Fi. The expected text contains a non-breaking hyphen, which the comparison must
        // match exactly.
        server.close()
        app.startService(Intent(app, PrintAgentService::class.java))
        device.pump()
        waitUntil(20_000, "hint") { AgentStatusHub.snapshot().hint.isNotEmpty() }
        assertEquals("Sin conexión con Calvero. Revisa el Wi\u2011Fi.", AgentStatusHub.snapshot().hint)
    }

    @Test
    fun notificationPausesResumesAndReconnects() {
        startLinkedService()
        awaitSocket()
        device.pump()
        assertEquals("En línea · Tienda Demo · Centro", notification().extras.getCharSequence(Notification.EXTRA_TEXT))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        // The notification's Pausar action pauses printing, and both the notification and the open
        // screen show it.
        notification().actions.single { it.title == "Pausar" }.actionIntent.send()
        device.pump()
        assertEquals("Impresión pausada · Tienda Demo · Centro", notification().extras.getCharSequence(Notification.EXTRA_TEXT))
        assertTrue(screen(activity).contains("Impresión pausada"))
        val id = server.queueTicket("loc-1", "comanda", text("Espera"))
        waitUntil(what = "queued") { job(id) != null }
        // A second later the ticket is in the table but still QUEUED, because printing is paused.
        Thread.sleep(1_000)
        assertEquals("QUEUED", job(id)!!.status)

        notification().actions.single { it.title == "Reanudar" }.actionIntent.send()
        device.pump()
        waitUntil(what = "printed after resume") { printed(id) }

        // A reconnect request opens the socket again, which leaves a second open line in the
        // diagnostic log.
        app.startService(Intent(app, PrintAgentService::class.java).setAction(PrintAgentService.ACTION_RECONNECT))
        device.pump()
        waitUntil(what = "reconnected") { DiagnosticLog.lines().count { it.endsWith("WebSocket abierto") } == 2 }
    }
}
