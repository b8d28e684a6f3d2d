/*
 * Builds the whole main screen in code and drives pairing, unlinking, printer setup, sound choice,
 * queue actions and the diagnostic log from it. Each button either changes AgentConfig at once on
 * the main thread or passes work to background(), which runs it on the worker pool. Results come
 * back through main.post, and any exception is shown in messageText. Linking stages the
 * credentials, claims them through PrintAgentApi and then confirms them, and only after that
 * starts PrintAgentService. renderStatus reads AgentConfig and AgentStatusHub again each time it
 * runs, and statusListener calls it whenever the hub reports a change between onStart and onStop.
 */
package com.calvero.printagent

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Typeface
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.calvero.printagent.config.AgentConfig
import com.calvero.printagent.config.PrinterUiState
import com.calvero.printagent.data.DatabaseProvider
import com.calvero.printagent.data.PrintJobEntity
import com.calvero.printagent.data.PrinterEntity
import com.calvero.printagent.data.PrinterFleetFields
import com.calvero.printagent.network.ConnectionState
import com.calvero.printagent.network.PrintAgentApi
import com.calvero.printagent.pairing.BrowserPairing
import com.calvero.printagent.printer.PrinterHolder
import com.calvero.printagent.queue.PrintQueueSignals
import com.calvero.printagent.service.PrintAgentService
import com.calvero.printagent.status.AgentStatusHub
import com.calvero.printagent.status.BatteryOptimizationHelper
import com.calvero.printagent.status.DiagnosticLog
import com.calvero.printagent.status.NewTicketNotifier

import java.util.concurrent.Executors

import kotlinx.coroutines.runBlocking

import org.json.JSONObject

/**
 * Pantalla principal: vinculación, estado, impresora, sonidos, cola y diagnóstico.
 * El trabajo de red y base de datos va en [worker]; los resultados vuelven al hilo principal.
 */
class MainActivity : Activity() {
    private lateinit var config: AgentConfig
    /**
     * Unbounded cached pool, so a slow pairing poll does not hold back queue refreshes or test
     * prints that are started while it runs.
     */
    private val worker = Executors.newCachedThreadPool()
    private val main = Handler(Looper.getMainLooper())
    /**
     * Posts to the main handler, so renderStatus touches views on the UI thread whatever thread
     * AgentStatusHub notifies from.
     */
    private val statusListener: () -> Unit = { main.post { renderStatus() } }

    /**
     * Written on the main thread by the cancel button and read on the worker through the `active`
     * lambda given to BrowserPairing, so it is volatile to make the reset visible across threads.
     */
    @Volatile
    private var pairingActive = false

    private lateinit var root: LinearLayout
    private lateinit var stationText: TextView
    private lateinit var connectionText: TextView
    private lateinit var healthText: TextView
    private lateinit var hintText: TextView
    private lateinit var printerStateText: TextView
    private lateinit var messageText: TextView
    private lateinit var pairingSection: LinearLayout
    private lateinit var pairingCodeText: TextView
    private lateinit var cancelPairingButton: Button
    private lateinit var posCodeField: EditText
    private lateinit var linkedSection: LinearLayout
    private lateinit var queuesSwitch: Switch
    private lateinit var macField: EditText
    private lateinit var nameField: EditText
    private lateinit var widthGroup: RadioGroup
    private lateinit var modeGroup: RadioGroup
    private lateinit var soundSwitch: Switch
    private lateinit var vibrateSwitch: Switch
    private lateinit var failureSoundSwitch: Switch
    private lateinit var soundText: TextView
    private lateinit var queueCountText: TextView
    private lateinit var activeList: LinearLayout
    private lateinit var historyList: LinearLayout
    private lateinit var diagnosticsText: TextView
    private lateinit var batteryButton: Button

    /**
     * Views are added to root in the order these calls run, so the order of statements is the
     * on-screen order. All fields must exist before loadSettings() at the end fills them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        config = AgentConfig(this)
        DiagnosticLog.init(this)
        root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(32, 32, 32, 32)
            setBackgroundColor(color(PrintStyle.BACKGROUND))
        }
        // The ScrollView wraps root, so the long single column can scroll on small screens.
        setContentView(ScrollView(this).apply { addView(root) })

        label(AgentAppInfo.DISPLAY_NAME, 24f, PrintStyle.INK, bold = true)
        label("Versión ${AgentAppInfo.versionName} (${AgentAppInfo.versionCode})", 13f, PrintStyle.MUTED)
        stationText = label("", 15f, PrintStyle.ONLINE_TEXT, bold = true)
        messageText = label("", 14f, PrintStyle.INK).apply { setBackgroundColor(color(PrintStyle.PRIMARY_SOFT)) }

        section("Estado")
        connectionText = label("", 15f, PrintStyle.INK)
        healthText = label("", 15f, PrintStyle.INK, bold = true)
        hintText = label("", 14f, PrintStyle.MUTED)
        printerStateText = label("", 15f, PrintStyle.INK)
        batteryButton = button("Permitir uso en segundo plano") {
            BatteryOptimizationHelper.openBatterySettings(this)
        }

        pairingSection = column()
        section("Vincular", pairingSection)
        button("Vincular con el navegador", pairingSection) { startBrowserPairing() }
        pairingCodeText = label("", 18f, PrintStyle.INK, bold = true, parent = pairingSection)
        // Only clears the flag and hides the code here. The background loop in startBrowserPairing
        // notices through `active` and finishes its own cleanup in its finally block.
        cancelPairingButton = button("Cancelar vinculación", pairingSection) {
            pairingActive = false
            pairingCodeText.text = ""
            cancelPairingButton.visibility = View.GONE
        }
        cancelPairingButton.visibility = View.GONE
        posCodeField = field("Código del POS", pairingSection)
        button("Vincular con código del POS", pairingSection) { linkWithPosCode() }

        linkedSection = column()
        section("Impresión", linkedSection)
        // Saves the choice first, then sends the service a resume or pause action that matches the
        // new value.
        queuesSwitch = switch("Colas activadas", linkedSection) { on ->
            config.queuesEnabled = on
            val action = if (on) PrintAgentService.ACTION_RESUME_QUEUES else PrintAgentService.ACTION_PAUSE_QUEUES
            startService(Intent(this, PrintAgentService::class.java).setAction(action))
        }
        button("Reconectar", linkedSection) {
            startService(Intent(this, PrintAgentService::class.java).setAction(PrintAgentService.ACTION_RECONNECT))
            show("Reconectando…")
        }
        button("Desvincular", linkedSection) { unlink(clearSettings = false) }
        button("Desvincular y borrar ajustes", linkedSection) { unlink(clearSettings = true) }

        section("Impresora")
        macField = field("MAC de la impresora")
        nameField = field("Nombre de la impresora")
        widthGroup = radios(listOf("58 mm", "70 mm", "80 mm"))
        modeGroup = radios(listOf("Imagen", "Texto"))
        button("Guardar impresora") { savePrinter() }
        button("Imprimir prueba") { printTest() }

        section("Sonidos")
        soundSwitch = switch("Sonido de ticket nuevo") { config.newTicketSoundEnabled = it }
        vibrateSwitch = switch("Vibración") { config.newTicketVibrateEnabled = it }
        failureSoundSwitch = switch("Sonido de fallo") { config.failureSoundEnabled = it }
        soundText = label("", 13f, PrintStyle.MUTED)
        button("Elegir sonido") {
            // Opens the system notification-sound picker with the saved URI preselected. The
            // result arrives in onActivityResult under REQUEST_SOUND.
            val picker = Intent(RingtoneManager.ACTION_RINGTONE_PICKER)
                .putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION)
                .putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, config.newTicketSoundUri?.let { Uri.parse(it) })
            startActivityForResult(picker, REQUEST_SOUND)
        }
        button("Probar sonido") { NewTicketNotifier.playPreview(this) }

        section("Cola")
        queueCountText = label("", 14f, PrintStyle.INK)
        button("Actualizar") { refreshQueue() }
        button("Limpiar terminados") {
            queueAction { "Terminados borrados: ${clearFinishedJobs(this)}" }
        }
        label("Activos", 14f, PrintStyle.MUTED, bold = true)
        activeList = column().also { root.addView(it) }
        label("Historial", 14f, PrintStyle.MUTED, bold = true)
        historyList = column().also { root.addView(it) }

        section("Diagnóstico")
        diagnosticsText = label("", 12f, PrintStyle.MUTED)
        button("Borrar registro") {
            DiagnosticLog.clear(this)
            renderDiagnostics()
        }

        // Fills every control from AgentConfig. This also calls renderStatus, so pairingSection
        // and linkedSection start with the right visibility.
        loadSettings()
        // The runtime notification permission exists only from API 33, so on older versions no
        // request is made. No onRequestPermissionsResult handling is shown, so the answer is not
        // acted on here.
        if (!NewTicketNotifier.notificationsAllowed(this) && Build.VERSION.SDK_INT >= 33) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQUEST_NOTIFICATIONS)
        }
    }

    /**
     * Listens only while the activity is visible. onStop removes the same lambda instance, so the
     * hub never keeps a stopped activity.
     */
    override fun onStart() {
        super.onStart()
        AgentStatusHub.addListener(statusListener)
    }

    override fun onResume() {
        super.onResume()
        // Catches anything that changed while the screen was hidden, because no listener was
        // registered then.
        renderStatus()
        refreshQueue()
    }

    override fun onStop() {
        AgentStatusHub.removeListener(statusListener)
        super.onStop()
    }

    override fun onDestroy() {
        pairingActive = false
        // Stops the pool from taking new tasks but lets tasks already submitted run to the end.
        worker.shutdown()
        super.onDestroy()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Ignores other request codes and a cancelled picker, so backing out keeps the previous
        // sound.
        if (requestCode != REQUEST_SOUND || resultCode != RESULT_OK) return
        @Suppress("DEPRECATION")
        val uri = data?.getParcelableExtra<Uri>(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)
        // A result without a picked URI stores null, which loadSettings shows as the default
        // sound.
        config.newTicketSoundUri = uri?.toString()
        loadSettings()
    }

    // ── Vinculación ───────────────────────────────────────────────────
    private fun startBrowserPairing() {
        // Guards against a second tap starting a second pairing loop while one is running.
        if (pairingActive) return
        pairingActive = true
        show("Pidiendo código de vinculación…")
        background {
            try {
                // Blocks the worker until BrowserPairing returns. showCode is called from that
                // worker, so it posts its view updates to the main thread.
                val credentials = BrowserPairing.authorize(
                    "android",
                    parse = { body, key -> runCatching { JSONObject(body).optString(key) }.getOrNull() },
                    showCode = { code, target ->
                        main.post {
                            pairingCodeText.text = "Código: $code\nApruébalo en $target"
                            cancelPairingButton.visibility = View.VISIBLE
                            show("Esperando aprobación en el navegador…")
                        }
                    },
                    active = { pairingActive },
                )
                // A null result means no credentials came back, for example after the user
                // cancelled, and nothing is linked.
                if (credentials != null) link(credentials)
            } finally {
                pairingActive = false
                main.post {
                    pairingCodeText.text = ""
                    cancelPairingButton.visibility = View.GONE
                }
            }
        }
    }

    private fun linkWithPosCode() {
        // Trimmed so stray spaces pasted with the code are not parsed. An empty code shows a
        // prompt and stages nothing.
        val code = posCodeField.text.toString().trim()
        if (code.isEmpty()) {
            show("Escribe el código del POS")
            return
        }
        show("Vinculando…")
        background { link(code) }
    }

    /** Vinculación en dos fases: staging de credenciales, claim y confirmación. */
    private fun link(credentials: String) {
        // Input that is not JSON becomes a readable exception, which background() shows in
        // messageText.
        val json = runCatching { JSONObject(credentials) }.getOrNull()
            ?: throw IllegalArgumentException("El código del POS no es válido")
        // Missing keys become empty strings through optString, so staging itself never fails on a
        // partial code.
        config.stageCredentials(
            agentId = json.optString("agentId"),
            agentToken = json.optString("agentToken"),
            companyId = json.optString("companyId"),
            locationId = json.optString("locationId"),
            apiBaseUrl = json.optString("apiBaseUrl"),
            websocketUrl = json.optString("websocketUrl"),
        )
        // If the claim throws, the staged credentials are cleared before the exception is
        // rethrown. A refused or reused code therefore leaves no half-linked state, and the error
        // text is shown by background().
        val claim = try {
            PrintAgentApi(config).claim(Build.MODEL ?: "Android", AgentAppInfo.versionName)
        } catch (e: Exception) {
            config.clearStagedCredentials()
            throw e
        }
        // Names the server left out are stored as empty strings. agentId and websocketUrl are
        // taken from the claim answer, not from the POS code.
        config.confirmClaim(claim.companyName.orEmpty(), claim.locationName.orEmpty(), claim.agentId, claim.websocketUrl)
        DiagnosticLog.add(this, "Vinculado · ${config.companyName} · ${config.locationName}")
        // Started only after confirmClaim, so the service never starts on staged credentials
        // alone.
        ContextCompat.startForegroundService(this, Intent(this, PrintAgentService::class.java))
        main.post {
            posCodeField.setText("")
            show("Vinculado con ${config.companyName} · ${config.locationName}")
        }
    }

    private fun unlink(clearSettings: Boolean) {
        // The service is stopped before the link data is cleared. clearSettings chooses between
        // clearLink, which keeps printer and sound settings, and clearAllPairingData.
        stopService(Intent(this, PrintAgentService::class.java))
        if (clearSettings) config.clearAllPairingData() else config.clearLink()
        DiagnosticLog.add(this, if (clearSettings) "Desvinculado y ajustes borrados" else "Desvinculado")
        // Resets the connection shown in the status hub, because the stopped service will no
        // longer report it.
        AgentStatusHub.setWebsocket(ConnectionState.NotConfigured)
        // Reloads the fields, so settings that were wiped show up blank at once, and renderStatus
        // swaps linkedSection back to pairingSection.
        loadSettings()
        show("Desvinculado")
    }

    // ── Impresora ─────────────────────────────────────────────────────
    private fun savePrinter() {
        // Normalised before saving. For example, " aa:bb:cc:dd:ee:ff " is stored as
        // "AA:BB:CC:DD:EE:FF".
        val mac = macField.text.toString().trim().uppercase()
        val name = nameField.text.toString().trim()
        config.defaultPrinterMac = mac
        config.defaultPrinterName = name
        // The radio index picks from WIDTHS, so "70 mm" at index 1 saves 70. With nothing checked,
        // checkedIndex falls back to 58.
        config.paperWidthMm = WIDTHS[checkedIndex(widthGroup)]
        config.remotePrintMode =
            if (checkedIndex(modeGroup) == 0) AgentConfig.REMOTE_PRINT_MODE_IMAGE else AgentConfig.REMOTE_PRINT_MODE_TEXT
        // Always uses the same id, so each save upserts one default row instead of adding
        // printers. A blank name falls back to the MAC, and a blank MAC saves the row as inactive.
        val printer = PrinterEntity(
            id = DEFAULT_PRINTER_ID,
            name = name.ifBlank { mac },
            macAddress = mac,
            enabledFormatsCsv = "*",
            kitchenIdsCsv = "",
            paperWidthMm = config.paperWidthMm,
            active = mac.isNotBlank(),
            connection = PrinterFleetFields.CONNECTION_BT,
            paperWidthSource = PrinterFleetFields.PAPER_WIDTH_MANUAL,
        )
        background {
            runBlocking { DatabaseProvider.get(this@MainActivity).printDao().upsertPrinter(printer) }
            // Called only after the upsert has finished, so the queue wakes up to the new printer
            // row.
            PrintQueueSignals.requestWake()
            main.post {
                show("Impresora guardada")
                renderStatus()
            }
        }
    }

    private fun printTest() {
        val mac = config.defaultPrinterMac
        // Checks the saved MAC, not the text field, so a MAC that was typed but not saved is not
        // used.
        if (mac.isBlank()) {
            show("Primero guarda la MAC de la impresora")
            return
        }
        show("Imprimiendo prueba…")
        background {
            try {
                PrinterHolder.get(this).printTest(mac)
                config.recordPrinterSuccess()
                main.post { show("Prueba impresa") }
            } catch (e: Exception) {
                // Records the failure so printerUiState can report it, then rethrows so
                // background() shows the message.
                config.recordPrinterFailure(e.message)
                throw e
            } finally {
                // Runs after both success and failure, so listeners redraw the printer state that
                // was just recorded.
                AgentStatusHub.bump()
            }
        }
    }

    // ── Cola ──────────────────────────────────────────────────────────
    private fun refreshQueue() {
        background {
            val dao = DatabaseProvider.get(this).printDao()
            // All three reads run in one runBlocking on the worker. The main thread only receives
            // the finished lists.
            val (counts, activeJobs, history) = runBlocking {
                Triple(refreshActiveQueueCount(this@MainActivity), loadActiveJobs(dao), loadHistoryJobs(dao))
            }
            // next lists the upcoming jobs. Only the first 8 characters of each id are shown, so a
            // job "0123456789ab" appears as "01234567".
            val (active, printing, next) = counts
            main.post {
                queueCountText.text = "Activos: $active · Imprimiendo: $printing" +
                    if (next.isEmpty()) "" else "\nPróximos: " + next.joinToString(", ") { it.id.take(8) }
                fillJobs(activeList, activeJobs)
                fillJobs(historyList, history)
                renderStatus()
            }
        }
    }

    private fun fillJobs(list: LinearLayout, jobs: List<PrintJobEntity>) {
        // Rebuilds the list from scratch on every refresh. An empty list gets a single "Sin
        // tickets" label instead of rows.
        list.removeAllViews()
        if (jobs.isEmpty()) label("Sin tickets", 13f, PrintStyle.MUTED, parent = list)
        for (job in jobs) {
            val row = column().apply { setBackgroundColor(color(PrintStyle.BORDER)); setPadding(12, 8, 12, 8) }
            list.addView(row)
            val error = job.lastError?.let { " · $it" }.orEmpty()
            label("${job.id.take(8)} · ${job.format} · ${job.status} · intentos ${job.attemptCount}$error", 13f, PrintStyle.INK, parent = row)
            // The buttons depend on the status string: queued or retryable jobs can be cancelled,
            // printing jobs can be retried or marked failed, and failed or cancelled jobs can be
            // retried. Any other status gets no buttons.
            when (job.status) {
                "QUEUED", "FAILED_RETRYABLE" -> button("Cancelar", row) {
                    queueAction { cancelJobRecord(this, job.id); "Cancelar ${job.id.take(8)}: listo" }
                }
                "PRINTING" -> {
                    // forceRetryPrinting returns a row count. changed() turns 0 into a "no
                    // changes" message when the job moved on before the tap.
                    button("Reintentar", row) { queueAction { changed(forceRetryPrinting(this, job.id)) } }
                    button("Marcar fallido", row) {
                        queueAction { forceFailPrinting(this, job.id, "Marcado como fallido en el dispositivo"); "Marcado como fallido" }
                    }
                }
                "FAILED", "CANCELLED" -> button("Reintentar", row) { queueAction { changed(retryJob(job.id)) } }
            }
        }
    }

    /**
     * Turns an affected-row count into feedback. For example, 1 gives "Ticket actualizado" and 0
     * gives the "already changed state" text.
     */
    private fun changed(rows: Int) = if (rows > 0) "Ticket actualizado" else "Sin cambios: el ticket ya cambió de estado"

    /**
     * The action runs on the worker, then the queue is woken and the result is shown. refreshQueue
     * queues a separate worker task, so the lists are rebuilt from the database after the change.
     */
    private fun queueAction(action: suspend () -> String) {
        background {
            val result = runBlocking { action() }
            PrintQueueSignals.requestWake()
            main.post { show(result) }
            refreshQueue()
        }
    }

    // ── Render ────────────────────────────────────────────────────────
    private fun loadSettings() {
        macField.setText(config.defaultPrinterMac)
        nameField.setText(config.defaultPrinterName)
        // An unknown stored width gives indexOf -1, which check() raises to 0. A stored 75
        // therefore shows as 58 mm.
        check(widthGroup, WIDTHS.indexOf(config.paperWidthMm))
        check(modeGroup, if (config.remotePrintMode == AgentConfig.REMOTE_PRINT_MODE_IMAGE) 0 else 1)
        // Setting isChecked from code does not fire the switches' click listeners, so loading does
        // not write the values back to config.
        soundSwitch.isChecked = config.newTicketSoundEnabled
        vibrateSwitch.isChecked = config.newTicketVibrateEnabled
        failureSoundSwitch.isChecked = config.failureSoundEnabled
        soundText.text = "Sonido: " + (config.newTicketSoundUri ?: "predeterminado")
        renderStatus()
    }

    /**
     * Reads everything from AgentConfig and AgentStatusHub, so it is safe to call repeatedly and
     * from any posted callback on the main thread.
     */
    private fun renderStatus() {
        val linked = config.isLinked()
        stationText.text = if (linked) "${config.companyName} · ${config.locationName}" else ""
        pairingSection.visibility = if (linked) View.GONE else View.VISIBLE
        linkedSection.visibility = if (linked) View.VISIBLE else View.GONE
        queuesSwitch.isChecked = config.queuesEnabled
        val snapshot = AgentStatusHub.snapshot()
        connectionText.text = "Conexión: ${snapshot.websocket.label}"
        val health = AgentStatusHub.health(linked, config.queuesEnabled)
        healthText.text = PrintAgentService.healthLabel(health)
        // Only the ONLINE health gets the online colour. Every other state shares the border
        // colour.
        healthText.setBackgroundColor(color(if (health == AgentStatusHub.Health.ONLINE) PrintStyle.ONLINE_BACKGROUND else PrintStyle.BORDER))
        hintText.text = snapshot.hint
        hintText.visibility = if (snapshot.hint.isBlank()) View.GONE else View.VISIBLE
        printerStateText.text = when (config.printerUiState()) {
            PrinterUiState.NO_PRINTER -> "No hay impresora"
            // The last printer error is added only when it is not blank. For example, with
            // "Bluetooth apagado" the text becomes "La impresora no responde: Bluetooth apagado".
            PrinterUiState.NO_RESPONSE -> "La impresora no responde" +
                config.lastPrinterError.takeIf { it.isNotBlank() }?.let { ": $it" }.orEmpty()
            PrinterUiState.UNVERIFIED -> "Impresora sin verificar"
            PrinterUiState.READY -> "Impresora lista"
        }
        batteryButton.visibility =
            if (BatteryOptimizationHelper.isIgnoringBatteryOptimizations(this)) View.GONE else View.VISIBLE
        renderDiagnostics()
    }

    private fun renderDiagnostics() {
        // An empty log shows "Sin eventos" instead of a blank area.
        diagnosticsText.text = DiagnosticLog.lines().joinToString("\n").ifBlank { "Sin eventos" }
    }

    private fun show(message: String) {
        messageText.text = message
    }

    /** Runs [block] on the worker; any failure shows its message. */
    private fun background(block: () -> Unit) {
        worker.execute {
            try {
                block()
            } catch (e: Throwable) {
                main.post {
                    // Falls back to the class name when the exception has no message. renderStatus
                    // also runs, because a failed step may already have changed config.
                    show(e.message ?: e.javaClass.simpleName)
                    renderStatus()
                }
            }
        }
    }

    // ── Vistas ────────────────────────────────────────────────────────
    private fun color(rgb: Int): Int = (0xFF shl 24) or rgb

    private fun column() = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }

    private fun section(title: String, parent: LinearLayout = root) {
        // A separate container is attached to root on first use, and the title goes inside it.
        // Hiding pairingSection or linkedSection then hides its title too.
        if (parent !== root) root.addView(parent)
        label(title, 18f, PrintStyle.INK, bold = true, parent = parent).setPadding(0, 24, 0, 8)
    }

    private fun label(text: String, size: Float, rgb: Int, bold: Boolean = false, parent: LinearLayout = root) =
        TextView(this).apply {
            this.text = text
            textSize = size
            setTextColor(color(rgb))
            if (bold) setTypeface(typeface, Typeface.BOLD)
            // The view is added as soon as it is created, so the order of the calls decides the
            // layout.
            parent.addView(this)
        }

    private fun button(text: String, parent: LinearLayout = root, onClick: () -> Unit) =
        Button(this).apply {
            this.text = text
            setTextColor(color(PrintStyle.INK))
            setBackgroundColor(color(PrintStyle.PRIMARY))
            setOnClickListener { onClick() }
            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so each button spans the full width.
            parent.addView(this, LinearLayout.LayoutParams(-1, -2).apply { setMargins(0, 6, 0, 6) })
        }

    private fun field(hint: String, parent: LinearLayout = root) =
        EditText(this).apply {
            this.hint = hint
            setSingleLine()
            parent.addView(this)
        }

    private fun switch(text: String, parent: LinearLayout = root, onChange: (Boolean) -> Unit) =
        Switch(this).apply {
            this.text = text
            // Uses a click listener instead of a checked-change listener, so only user taps reach
            // onChange, not the isChecked writes in renderStatus and loadSettings.
            setOnClickListener { onChange((it as CompoundButton).isChecked) }
            parent.addView(this)
        }

    private fun radios(labels: List<String>) =
        RadioGroup(this).apply {
            orientation = RadioGroup.HORIZONTAL
            // Each button gets a generated id because RadioGroup.check selects by view id.
            labels.forEach { addView(RadioButton(this@MainActivity).apply { text = it; id = View.generateViewId() }) }
            root.addView(this)
        }

    private fun checkedIndex(group: RadioGroup): Int =
        (0 until group.childCount).firstOrNull { (group.getChildAt(it) as RadioButton).isChecked } ?: 0

    /**
     * Negative indexes are raised to 0. An index past the last child is not clamped.
     */
    private fun check(group: RadioGroup, index: Int) = group.check(group.getChildAt(index.coerceAtLeast(0)).id)

    companion object {
        private const val REQUEST_SOUND = 1
        private const val REQUEST_NOTIFICATIONS = 2
        private const val DEFAULT_PRINTER_ID = "default"
        // Must stay in the same order as the "58 mm", "70 mm", "80 mm" radio labels, because
        // indexes map between them.
        private val WIDTHS = listOf(58, 70, 80)
    }
}
