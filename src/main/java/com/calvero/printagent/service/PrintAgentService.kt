/*
 * Runs a foreground service that keeps the print agent linked to its backend and feeds remote
 * print jobs into the local queue. On creation it builds the config, API, network monitor and
 * queue manager, then opens a realtime socket. The socket's state callbacks record when the link
 * went down and reset the heartbeat timer. A single-thread scheduler runs one heartbeat cycle at a
 * time. Each cycle reports printer state, enqueues the pending job ids the server returns, may
 * nudge a stalled socket, and schedules the next cycle sooner while the socket has been down long
 * enough. Intent actions pause, resume or force a reconnect, and every path ends by refreshing the
 * ongoing notification, which is rebuilt only when its text changes.
 */
package com.calvero.printagent.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import com.calvero.printagent.AgentAppInfo
import com.calvero.printagent.R
import com.calvero.printagent.config.AgentConfig
import com.calvero.printagent.data.DatabaseProvider
import com.calvero.printagent.network.ConnectionState
import com.calvero.printagent.network.PrintAgentApi
import com.calvero.printagent.network.PrintAgentApi.PrinterSnapshot
import com.calvero.printagent.network.PrintRealtimeClient
import com.calvero.printagent.printer.PrinterHolder
import com.calvero.printagent.queue.PrintQueueManager
import com.calvero.printagent.status.AgentStatusHub
import com.calvero.printagent.status.BluetoothLinkMonitor
import com.calvero.printagent.status.DiagnosticLog
import com.calvero.printagent.status.NetworkMonitor
import kotlinx.coroutines.runBlocking
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

class PrintAgentService : Service() {
    companion object {
        private const val CHANNEL_ID = "calvero-print"
        private const val NOTIFICATION_ID = 42

        // Intervalos del heartbeat según el estado del WebSocket.
        private const val HEARTBEAT_HEALTHY_SEC = 55L
        /**
         * Used once the socket has been down at least WS_DEGRADED_AFTER_MS; for example, a socket
         * closed 10 s ago gives an 18 s wait instead of 55 s.
         */
        private const val HEARTBEAT_DEGRADED_SEC = 18L
        /**
         * Delay before the first cycle after linking or a manual reconnect, shorter than the
         * healthy interval.
         */
        private const val FIRST_HEARTBEAT_SEC = 12L
        /**
         * Measured from wsDownSinceMs; below this, heartbeats keep the healthy interval.
         */
        private const val WS_DEGRADED_AFTER_MS = 8_000L
        /**
         * Longer than the degraded threshold, so between 8 s and 12 s of downtime heartbeats speed
         * up but the socket is not yet nudged.
         */
        private const val WS_NUDGE_AFTER_MS = 12_000L

        /**
         * Handled in onStartCommand; the pause and resume actions come from the notification
         * button.
         */
        const val ACTION_PAUSE_QUEUES = "com.calvero.printagent.PAUSE_QUEUES"
        const val ACTION_RESUME_QUEUES = "com.calvero.printagent.RESUME_QUEUES"
        const val ACTION_RECONNECT = "com.calvero.printagent.RECONNECT"

        /** Health as the notification words it; the main screen shows the same words. */
        fun healthLabel(health: AgentStatusHub.Health): String = when (health) {
            // NOT_LINKED reuses the connection state label, so it matches the text
            // currentStatusText returns when unlinked.
            AgentStatusHub.Health.NOT_LINKED -> ConnectionState.NotConfigured.label
            AgentStatusHub.Health.PAUSED -> "Impresión pausada"
            AgentStatusHub.Health.NO_NETWORK -> "Sin internet"
            AgentStatusHub.Health.RECONNECTING -> "Reconectando…"
            AgentStatusHub.Health.ONLINE -> "En línea"
        }
    }

    private lateinit var config: AgentConfig
    private lateinit var api: PrintAgentApi
    private lateinit var networkMonitor: NetworkMonitor
    /**
     * A single thread means cycles never overlap; each cycle schedules the next one itself rather
     * than running at a fixed rate.
     */
    private val heartbeatExecutor: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
    /**
     * Holds only the latest scheduled cycle; scheduleHeartbeat cancels it before replacing it.
     */
    private var heartbeatFuture: ScheduledFuture<*>? = null
    /**
     * Compared in refreshNotification to skip rebuilding the notification when the text is
     * identical.
     */
    @Volatile private var lastNotificationText: String? = null
    /**
     * Written by the socket callback and read on the heartbeat thread by maybeNudgeWebsocket.
     */
    private val connectionState = AtomicReference(ConnectionState.NotConfigured)
    /**
     * Epoch millis of the first Closed or Error report; 0 means the socket is open or a reconnect
     * was just requested.
     */
    private val wsDownSinceMs = AtomicLong(0L)
    private val mainHandler = Handler(Looper.getMainLooper())

    private lateinit var queueManager: PrintQueueManager
    private lateinit var realtimeClient: PrintRealtimeClient

    override fun onCreate() {
        super.onCreate()
        config = AgentConfig(this)
        api = PrintAgentApi(config)
        networkMonitor = NetworkMonitor(this).also { it.start() }
        createNotificationChannel()
        // Posted before the queue and socket exist, so the first text reflects only config and the
        // status hub.
        startForeground(NOTIFICATION_ID, notification(currentStatusText()))

        queueManager = PrintQueueManager(applicationContext)
        // The URL and token are passed as lambdas, so each connect reads current config values
        // instead of values captured here.
        realtimeClient = PrintRealtimeClient(
            websocketUrlProvider = { config.websocketUrl },
            agentTokenProvider = { config.agentToken },
            onJobAvailable = { jobId -> queueManager.enqueueRemoteJobId(jobId) },
            onConnectionState = { state ->
                connectionState.set(state)
                AgentStatusHub.setWebsocket(state)
                when (state) {
                    // An open socket clears the down time and restarts the countdown at the
                    // healthy interval, replacing any pending faster cycle.
                    ConnectionState.Open -> {
                        wsDownSinceMs.set(0L)
                        AgentStatusHub.setHeartbeatOk(true)
                        rescheduleHeartbeat(HEARTBEAT_HEALTHY_SEC)
                    }
                    ConnectionState.Closed, ConnectionState.Error -> {
                        // Only the first failure sets the time, so repeated Closed or Error events
                        // don't push back the degraded and nudge thresholds.
                        if (wsDownSinceMs.get() == 0L) {
                            wsDownSinceMs.set(System.currentTimeMillis())
                        }
                    }
                    else -> Unit
                }
                mainHandler.post { refreshNotification() }
            },
            onDiagnostic = { message -> DiagnosticLog.add(this, message) },
        )
        // The queue and Bluetooth monitor start whether or not the agent is linked; only the
        // socket and heartbeat need a link.
        queueManager.start()
        BluetoothLinkMonitor.start(this)

        if (config.isLinked()) {
            // Marks the heartbeat as ok before any cycle runs; it turns false only when a cycle
            // throws.
            AgentStatusHub.setHeartbeatOk(true)
            realtimeClient.connect()
            startHeartbeat()
        } else {
            AgentStatusHub.setWebsocket(ConnectionState.NotConfigured)
            refreshNotification()
        }
    }

    // Pausar/reanudar colas o reconectar transporte; siempre refresca la notificación
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent matches no action and only refreshes the notification.
        when (intent?.action) {
            ACTION_PAUSE_QUEUES -> {
                // Only the flag changes here; the next heartbeat reports it to the server as
                // queuesPaused.
                config.queuesEnabled = false
                AgentStatusHub.bump()
            }
            ACTION_RESUME_QUEUES -> {
                config.queuesEnabled = true
                AgentStatusHub.bump()
            }
            ACTION_RECONNECT -> {
                networkMonitor.refresh()
                // A failed printer reconnect is swallowed so the socket reconnect below still
                // runs.
                runCatching { PrinterHolder.get(applicationContext).forceReconnect() }
                // The socket is closed even if it was open; when the agent is unlinked it stays
                // closed.
                realtimeClient.close()
                if (config.isLinked()) {
                    // Resets the down time so the degraded and nudge timers start over after this
                    // manual reconnect.
                    wsDownSinceMs.set(0L)
                    AgentStatusHub.setWebsocket(ConnectionState.Connecting)
                    AgentStatusHub.setHeartbeatOk(true)
                    realtimeClient.connect()
                    startHeartbeat()
                }
            }
        }
        refreshNotification()
        // START_STICKY lets the system recreate the service after it is killed.
        return START_STICKY
    }

    override fun onDestroy() {
        heartbeatFuture?.cancel(true)
        heartbeatExecutor.shutdownNow()
        networkMonitor.stop()
        BluetoothLinkMonitor.stop(this)
        realtimeClient.close()
        queueManager.stop()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun startHeartbeat() {
        scheduleHeartbeat(initialDelaySec = FIRST_HEARTBEAT_SEC)
    }

    private fun rescheduleHeartbeat(delaySec: Long) {
        scheduleHeartbeat(initialDelaySec = delaySec)
    }

    /**
     * Called from the heartbeat thread, the socket callback and the main thread; the lock keeps
     * cancel-and-replace together so only one future stays pending.
     */
    @Synchronized
    private fun scheduleHeartbeat(initialDelaySec: Long) {
        heartbeatFuture?.cancel(false)
        // The delay is clamped to at least one second.
        heartbeatFuture = heartbeatExecutor.schedule(
            { runHeartbeatCycle() },
            initialDelaySec.coerceAtLeast(1L),
            TimeUnit.SECONDS,
        )
    }

    private fun runHeartbeatCycle() {
        // When unlinked, the cycle returns without rescheduling, so heartbeats stop until
        // startHeartbeat runs again.
        if (!config.isLinked()) return
        try {
            val lastError = resolveLastError()
            val printers = resolvePrinterSnapshots()
            val printerOk = config.printerOkForHeartbeat()
            // The server's pendingJobIds go through the same enqueue path as socket pushes, so
            // jobs the socket missed still get queued.
            val result = api.heartbeat(
                printerOk = printerOk,
                queuesPaused = !config.queuesEnabled,
                appVersion = AgentAppInfo.versionName,
                lastError = lastError,
                printers = printers,
            )
            AgentStatusHub.setHeartbeatOk(true)
            result.pendingJobIds.forEach { jobId -> queueManager.enqueueRemoteJobId(jobId) }
            maybeNudgeWebsocket()
        } catch (error: Throwable) {
            AgentStatusHub.setHeartbeatOk(false, humanHeartbeatError(error.message))
        }
        mainHandler.post { refreshNotification() }
        // The next delay counts from the end of this cycle, not from its start.
        scheduleHeartbeat(nextHeartbeatDelaySec())
    }

    private fun resolveLastError(): String? {
        val fromConfig = config.lastPrinterError.takeIf { it.isNotBlank() }
        val fromDb = runCatching {
            val dao = DatabaseProvider.get(applicationContext).printDao()
            runBlocking { dao.latestJobError() }
        }.getOrNull()
        // A job error from the database wins over the saved printer error. If the query fails or
        // returns null, the config value is used, with blank treated as null.
        return fromDb ?: fromConfig
    }

    private fun resolvePrinterSnapshots(): List<PrinterSnapshot> =
        runCatching {
            val dao = DatabaseProvider.get(applicationContext).printDao()
            runBlocking {
                dao.activePrinters().map { printer ->
                    PrinterSnapshot(
                        id = printer.id,
                        name = printer.name,
                        macAddress = printer.macAddress,
                        paperWidthMm = printer.paperWidthMm,
                        active = printer.active,
                        enabledFormatsCsv = printer.enabledFormatsCsv,
                        connection = printer.connection,
                        paperWidthSource = printer.paperWidthSource,
                    )
                }
            }
        }.getOrDefault(emptyList())

    private fun nextHeartbeatDelaySec(): Long {
        // For example, a socket down for 5 s gives 55, and one down for 20 s gives 18.
        if (realtimeClient.isOpen()) return HEARTBEAT_HEALTHY_SEC
        val downSince = wsDownSinceMs.get()
        if (downSince == 0L) return HEARTBEAT_HEALTHY_SEC
        return if (System.currentTimeMillis() - downSince >= WS_DEGRADED_AFTER_MS) {
            HEARTBEAT_DEGRADED_SEC
        } else {
            HEARTBEAT_HEALTHY_SEC
        }
    }

    private fun maybeNudgeWebsocket() {
        // Runs only after a successful heartbeat. It reconnects only when the socket has been down
        // at least 12 s and last reported Closed or Error, so a Connecting state is left alone.
        if (realtimeClient.isOpen()) return
        val downSince = wsDownSinceMs.get()
        if (downSince == 0L) return
        if (System.currentTimeMillis() - downSince < WS_NUDGE_AFTER_MS) return
        val state = connectionState.get()
        if (state == ConnectionState.Closed || state == ConnectionState.Error) {
            realtimeClient.ensureConnected()
        }
    }

    private fun humanHeartbeatError(raw: String?): String {
        // Substrings are checked in order on the lowercased message, so one containing both
        // "timeout" and "401" gets the Wi‑Fi text. A null message gets the generic text.
        val msg = (raw ?: "").lowercase()
        return when {
            msg.contains("unable to resolve") ||
                msg.contains("failed to connect") ||
                msg.contains("timeout") ->
                "Sin conexión con Calvero. Revisa el Wi\u2011Fi."
            msg.contains("401") || msg.contains("403") || msg.contains("inválido") || msg.contains("invalido") ->
                "La sesión ya no es válida. Desconecta y vuelve a escanear el código del POS."
            else -> "Calvero no responde. Revisa la conexión a internet."
        }
    }

    private fun createNotificationChannel() {
        val manager = getSystemService(NotificationManager::class.java)!!
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Calvero Print", NotificationManager.IMPORTANCE_LOW),
        )
    }

    private fun refreshNotification() {
        val text = currentStatusText()
        // Each notification action reaches here, but the notification is rebuilt only when the
        // text changes.
        if (text == lastNotificationText) return
        lastNotificationText = text
        updateNotification(text)
    }

    private fun updateNotification(text: String) {
        val manager = getSystemService(NotificationManager::class.java)!!
        manager.notify(NOTIFICATION_ID, notification(text))
    }

    private fun notification(text: String): Notification {
        val openApp = packageManager.getLaunchIntentForPackage(packageName)
        val contentIntent = PendingIntent.getActivity(
            this,
            0,
            openApp,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // The button toggles: while queues run it sends pause, otherwise resume, and the intent
        // goes back to this service's onStartCommand. Request codes 0 and 1 keep the two
        // PendingIntents apart.
        val queueAction = if (config.queuesEnabled) ACTION_PAUSE_QUEUES else ACTION_RESUME_QUEUES
        val queueLabel = if (config.queuesEnabled) "Pausar" else "Reanudar"
        val actionIntent = PendingIntent.getService(
            this,
            1,
            Intent(this, PrintAgentService::class.java).setAction(queueAction),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_print)
            .setContentTitle("Calvero Print")
            .setContentText(text)
            .setContentIntent(contentIntent)
            .addAction(R.drawable.ic_print, queueLabel, actionIntent)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()
    }

    private fun currentStatusText(): String {
        if (!config.isLinked()) {
            return ConnectionState.NotConfigured.label
        }
        // Blank parts are dropped, so company "A" with location "B" gives "A · B", and a blank
        // location gives just "A". That string is then added after the health label.
        val station = listOf(config.companyName, config.locationName)
            .filter { it.isNotBlank() }
            .joinToString(" · ")
        val health = AgentStatusHub.health(
            linked = true,
            queuesEnabled = config.queuesEnabled,
        )
        val base = healthLabel(health)
        return if (station.isBlank()) base else "$base · $station"
    }
}
