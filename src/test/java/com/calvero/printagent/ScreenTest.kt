/*
 * Drives MainActivity the way a user would. It opens the screen with Robolectric, finds views by
 * their text through the base class's helpers, taps or types, and then checks the rendered text.
 * It also checks what lies behind the screen: the config, the job table, the outbox, the printer
 * tape, started intents and system services. Status, printer settings, the queue switch, sound
 * settings, the job list, diagnostics and permission prompts each get their own test.
 */
package com.calvero.printagent

import android.Manifest
import android.media.RingtoneManager
import android.provider.Settings
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.calvero.printagent.config.AgentConfig
import com.calvero.printagent.data.PrintJobEntity
import com.calvero.printagent.network.ConnectionState
import com.calvero.printagent.service.PrintAgentService
import com.calvero.printagent.status.AgentStatusHub
import com.calvero.printagent.status.DiagnosticLog
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import standin.PrinterTape

/** shared/JOBS.md 11 to 17: status, settings, queue, diagnostics and permissions on MainActivity. */
class ScreenTest : AgentTestBase() {
    /**
     * Creates, starts and resumes a fresh activity, so each call reads the saved state anew.
     */
    private fun open() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Test
    fun statusFollowsTheHubAndThePrinter() {
        val activity = open()
        assertTrue(screen(activity).contains("Conexión: Sin vincular\nSin vincular\nNo hay impresora"))
        link()
        config.defaultPrinterMac = "AA:00:00:00:00:04"
        AgentStatusHub.setWebsocket(ConnectionState.Open)
        // A MAC that is set but hasn't printed yet shows as unverified.
        assertTrue(screen(activity).contains("Conexión: Conectado a Tarvelo\nEn línea\nImpresora sin verificar"))
        config.recordPrinterFailure("Sin papel")
        AgentStatusHub.setHeartbeatOk(false, "Calvero no responde. Revisa la conexión a internet.")
        // A failed heartbeat shows its hint, and a recorded printer failure shows together with
        // its reason.
        assertTrue(screen(activity).contains("Calvero no responde. Revisa la conexión a internet.\nLa impresora no responde: Sin papel"))
        config.recordPrinterSuccess()
        // The success recorded in config shows on screen once the hub is bumped.
        AgentStatusHub.bump()
        assertTrue(screen(activity).contains("Impresora lista"))
    }

    @Test
    fun printerSettingsAreSavedAndTested() {
        val activity = open()
        // The MAC is typed in lower case, and it is stored in upper case.
        type(activity, "MAC de la impresora", "aa:00:00:00:00:05")
        type(activity, "Nombre de la impresora", "Caja")
        tap(activity, "58 mm")
        tap(activity, "Texto")
        tap(activity, "Guardar impresora")
        waitUntil(what = "saved") { screen(activity).contains("Impresora guardada") }
        assertEquals(58, config.paperWidthMm)
        assertEquals(AgentConfig.REMOTE_PRINT_MODE_TEXT, config.remotePrintMode)
        // Saving creates exactly one active printer row, which takes every format, stored as *.
        val row = runBlocking { dao.activePrinters() }.single()
        assertEquals(listOf("AA:00:00:00:00:05", "Caja", "*"), listOf(row.macAddress, row.name, row.enabledFormatsCsv))

        // The test print goes to the saved MAC, and once it succeeds the status shows the printer
        // as ready.
        tap(activity, "Imprimir prueba")
        waitUntil(what = "test print") { screen(activity).contains("Prueba impresa") }
        assertTrue(screen(activity).contains("Impresora lista"))
        assertTrue(PrinterTape.readable(PrinterTape.bytes("AA:00:00:00:00:05")).contains("PRUEBA NORTEX"))

        // A new activity shows the saved MAC, name and width, with Texto checked.
        val reopened = screen(open())
        assertTrue(reopened.contains("AA:00:00:00:00:05\nCaja\n58 mm"))
        assertTrue(views(open().window.decorView).any { it is android.widget.RadioButton && it.text == "Texto" && it.isChecked })

        // An invalid MAC is saved as typed. The test print then fails to connect to it, and the
        // status turns to not responding.
        type(activity, "MAC de la impresora", "ZZ")
        tap(activity, "Guardar impresora")
        tap(activity, "Imprimir prueba")
        waitUntil(what = "failure") { screen(activity).contains("No se pudo conectar por Bluetooth a ZZ") }
        assertTrue(screen(activity).contains("La impresora no responde"))
    }

    @Test
    fun queuesSwitchAndReconnectGoThroughTheService() {
        link()
        val activity = open()
        // Tapping the switch starts the service with the pause action, and the service's
        // notification then reads paused.
        tap(activity, "Colas activadas")
        assertEquals(PrintAgentService.ACTION_PAUSE_QUEUES, device.service!!.intent.action)
        assertEquals("Impresión pausada · Tienda Demo · Centro", notificationText())
        tap(activity, "Colas activadas")
        assertEquals(PrintAgentService.ACTION_RESUME_QUEUES, device.service!!.intent.action)
        // Resuming turns the queues back on in config.
        assertTrue(config.queuesEnabled)
        tap(activity, "Reconectar")
        assertEquals(PrintAgentService.ACTION_RECONNECT, device.service!!.intent.action)
    }

    /**
     * Reads the text of notification 42, the one whose text changes with pause and resume.
     */
    private fun notificationText() = shadowOf(app.getSystemService(android.app.NotificationManager::class.java))
        .getNotification(42).extras.getCharSequence(android.app.Notification.EXTRA_TEXT)

    @Test
    fun soundSettings() {
        val activity = open()
        // Each of the three switches starts on, so one tap turns it off.
        tap(activity, "Sonido de ticket nuevo")
        tap(activity, "Vibración")
        tap(activity, "Sonido de fallo")
        assertEquals(listOf(false, false, false), listOf(config.newTicketSoundEnabled, config.newTicketVibrateEnabled, config.failureSoundEnabled))
        // Choosing a sound stores the default alarm tone's URI and shows it on screen.
        tap(activity, "Elegir sonido")
        val alarm = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM).toString()
        assertEquals(alarm, config.newTicketSoundUri)
        assertTrue(screen(activity).contains("Sonido: $alarm"))
        // Vibration is turned back on, so testing the sound also vibrates.
        tap(activity, "Vibración")
        tap(activity, "Probar sonido")
        assertTrue(shadowOf(app.getSystemService(android.os.Vibrator::class.java)).isVibrating)
    }

    /**
     * Finds the row whose first text starts with the job id, clicks that row's button with the
     * action's label, and waits for the result message.
     */
    private fun row(activity: MainActivity, id: String, action: String, result: String) {
        views(activity.window.decorView).filterIsInstance<LinearLayout>()
            .first { (it.getChildAt(0) as? TextView)?.text?.startsWith(id) == true }
            .let { row -> views(row).filterIsInstance<Button>().first { it.text == action }.performClick() }
        waitUntil(what = action) { screen(activity).contains(result) }
    }

    /**
     * Inserts a job with an empty JSON payload, one attempt, current timestamps and the given
     * dispatched and acked flags.
     */
    private fun insert(id: String, status: String, dispatched: Boolean = false, acked: Boolean = false) = runBlocking {
        val now = System.currentTimeMillis()
        dao.insertJob(PrintJobEntity(id, null, "comanda", null, "{}", status, 1, now, now, now, null, dispatched, acked))
    }

    @Test
    fun queueRowsAndTheirActions() {
        insert("queued01", "QUEUED")
        insert("printin1", "PRINTING", dispatched = true)
        insert("failed01", "FAILED", acked = true)
        val activity = open()
        // Queued and printing jobs both count as active. The failed job is listed apart, together
        // with its attempt count.
        waitUntil(what = "rows") { screen(activity).contains("Activos: 2 · Imprimiendo: 1\nPróximos: queued01, printin1") }
        assertTrue(screen(activity).contains("failed01 · comanda · FAILED · intentos 1"))

        row(activity, "queued01", "Cancelar", "Cancelar queued01: listo")
        assertEquals("CANCELLED", job("queued01")!!.status)
        assertEquals(listOf("queued01:cancelled"), outbox())

        // Retry on a printing job changes nothing.
        row(activity, "printin1", "Reintentar", "Sin cambios: el ticket ya cambió de estado")
        // Marking the job failed records the status and queues a failed event.
        row(activity, "printin1", "Marcar fallido", "Marcado como fallido")
        assertEquals("FAILED", job("printin1")!!.status)
        assertEquals("printin1:failed", outbox().last())

        // Retry on a failed job puts it back in the queue.
        row(activity, "failed01", "Reintentar", "Ticket actualizado")
        assertEquals("QUEUED", job("failed01")!!.status)
        runBlocking { dao.markStatusAcked("queued01", 0) }
        // Clearing removes one job: the cancelled queued01, acked just above. printin1 is failed
        // but its event isn't acked, and failed01 is queued again, so both of them stay.
        tap(activity, "Limpiar terminados")
        waitUntil(what = "cleared") { screen(activity).contains("Terminados borrados: 1") }
        assertEquals(null, job("queued01"))
    }

    @Test
    fun diagnosticsListAndClear() {
        DiagnosticLog.add(app, "Evento de prueba")
        val activity = open()
        // Log entries are listed indented by two spaces.
        assertTrue(screen(activity).contains("  Evento de prueba"))
        tap(activity, "Borrar registro")
        assertTrue(screen(activity).contains("Diagnóstico\nSin eventos"))
    }

    @Test
    fun asksForNotificationsAndBatteryExemption() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Opening the screen asks for the notification permission.
        assertTrue(Manifest.permission.POST_NOTIFICATIONS in shadowOf(activity).lastRequestedPermission.requestedPermissions)
        // The background button opens the system's request to exempt the app from battery
        // optimization.
        views(activity.window.decorView).filterIsInstance<Button>().first { it.text == "Permitir uso en segundo plano" }.performClick()
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(app).nextStartedActivity.action)
    }
}
