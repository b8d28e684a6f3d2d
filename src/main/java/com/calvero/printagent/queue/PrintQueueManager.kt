/*
 * Runs a durable print queue on the device. Jobs arrive either as a job id, which is fetched from
 * the server, or as a pushed JSON payload, and each is stored once as a QUEUED row. A single
 * background loop rescues rows stuck in PRINTING, flushes pending status events, purges
 * acknowledged rows every few hours, and then prints the next runnable job through the shared
 * Bluetooth driver. Each status change is written to an outbox table before any network call, so a
 * failed report is retried on later passes. The loop sleeps on a monitor, and wake() ends that
 * sleep early; start() must be called before any job is printed.
 */
package com.calvero.printagent.queue

import android.content.Context
import android.util.Log
import com.calvero.printagent.config.AgentConfig
import com.calvero.printagent.data.DatabaseProvider
import com.calvero.printagent.data.PrintDao
import com.calvero.printagent.data.PrintJobEntity
import com.calvero.printagent.data.StatusOutboxEntity
import com.calvero.printagent.model.PrintPayload
import com.calvero.printagent.network.PrintAgentApi
import com.calvero.printagent.printer.DigitalPosPrinterDriver
import com.calvero.printagent.printer.PrinterContentException
import com.calvero.printagent.printer.PrinterHolder
import com.calvero.printagent.status.DiagnosticLog
import com.calvero.printagent.status.NewTicketNotifier
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.runBlocking

class PrintQueueManager(context: Context) {
    private val appContext = context.applicationContext
    /**
     * Gates the loop. Its compare-and-set in start() ensures that repeated calls submit only one
     * loop.
     */
    private val running = AtomicBoolean(false)
    private val loopExecutor = Executors.newSingleThreadExecutor()
    /**
     * Runs remote fetches off the caller's thread, one at a time. The loop has its own thread in
     * loopExecutor.
     */
    private val ioExecutor = Executors.newSingleThreadExecutor()
    private val printerDriver: DigitalPosPrinterDriver = PrinterHolder.get(appContext)
    private val database = DatabaseProvider.get(appContext)
    private val config = AgentConfig(appContext)
    private val api = PrintAgentApi(config)
    private val jsonAdapter = Moshi.Builder()
        .add(KotlinJsonAdapterFactory())
        .build()
        .adapter(PrintPayload::class.java)
    /**
     * The loop waits on this monitor with a timeout. A notifyAll from wake() cuts the wait short,
     * so a new job does not sit for up to IDLE_SLEEP_MS.
     */
    private val wakeMonitor = Object()
    /**
     * Starts at 0, so the first loop pass always runs a purge.
     */
    private val lastPurgeAt = AtomicLong(0L)

    fun start() {
        if (running.compareAndSet(false, true)) {
            // Lets other components signal this queue through PrintQueueSignals.
            PrintQueueSignals.wake = { wake() }
            loopExecutor.submit { loop() }
        }
    }

    fun stop() {
        running.set(false)
        PrintQueueSignals.wake = null
        // stop() clears running before it notifies. A loop thread that is waiting then wakes, sees
        // false and exits. shutdownNow also interrupts that thread, which ends the loop through
        // the InterruptedException branch.
        wake()
        loopExecutor.shutdownNow()
        ioExecutor.shutdownNow()
    }

    fun wake() {
        synchronized(wakeMonitor) {
            wakeMonitor.notifyAll()
        }
    }

    fun enqueueRemoteJobId(jobId: String) {
        if (!config.isLinked() || jobId.isBlank()) return
        ioExecutor.execute {
            try {
                // Skips the network fetch for a job that is already stored. persistPayload checks
                // again under its lock, so two concurrent enqueues of the same id insert it only
                // once.
                val exists = runBlocking { database.printDao().countJob(jobId) > 0 }
                if (exists) return@execute
                val payload = api.fetchJob(jobId)
                if (persistPayload(payload)) {
                    NewTicketNotifier.notifyIfEnabled(appContext, payload.jobId, payload.format)
                    wake()
                    DiagnosticLog.add(appContext, "Ticket en cola · ${jobId.take(8)}")
                }
            } catch (error: Throwable) {
                // Any fetch or database failure drops this enqueue after logging it. Nothing here
                // retries it.
                Log.w(TAG, "Job $jobId descartado: ${error.message}")
                DiagnosticLog.add(appContext, "No se pudo bajar ticket: ${error.message}")
            }
        }
    }

    fun enqueueRemotePayload(payload: String) {
        // Runs on the caller's thread. A null parse returns silently, while malformed JSON throws
        // to the caller.
        val parsed = jsonAdapter.fromJson(payload) ?: return
        if (persistPayload(parsed)) {
            NewTicketNotifier.notifyIfEnabled(appContext, parsed.jobId, parsed.format)
            wake()
        }
    }

    @Synchronized
    private fun persistPayload(parsed: PrintPayload): Boolean {
        val now = System.currentTimeMillis()
        return runBlocking {
            val dao = database.printDao()
            // Solo se inserta si el job aún no existe; un job ya conocido no se toca.
            if (dao.countJob(parsed.jobId) == 0) {
                dao.insertJob(
                    PrintJobEntity(
                        id = parsed.jobId,
                        targetPrinterId = parsed.targetPrinterId,
                        format = parsed.format,
                        kitchenId = parsed.kitchenId,
                        payloadJson = jsonAdapter.toJson(parsed),
                        status = "QUEUED",
                        attemptCount = 0,
                        nextAttemptAtEpochMs = now,
                        createdAtEpochMs = now,
                        updatedAtEpochMs = now,
                    ),
                )
                return@runBlocking true
            }
            false
        }
    }

    private fun loop() {
        while (running.get()) {
            try {
                recoverStuckPrinting()
                drainOutbox()
                maybePurge()
                // With queues disabled the loop still rescues stuck jobs, drains the outbox and
                // purges, but it prints nothing.
                val worked = if (config.queuesEnabled) runBlocking { processNextJob() } else false
                // After a job is handled, the loop waits only 500 ms so a burst drains quickly.
                // When no job is handled or queues are off, it waits 5 s.
                val sleep = when {
                    !config.queuesEnabled -> IDLE_SLEEP_MS
                    worked -> BURST_SLEEP_MS
                    else -> IDLE_SLEEP_MS
                }
                synchronized(wakeMonitor) {
                    // Checking running inside the monitor avoids a full wait after stop() has
                    // already notified.
                    if (running.get()) wakeMonitor.wait(sleep)
                }
            } catch (e: InterruptedException) {
                // Restores the interrupt flag before leaving the loop for good.
                Thread.currentThread().interrupt()
                break
            } catch (error: Throwable) {
                // Ningún error mata el loop: esperar y seguir.
                synchronized(wakeMonitor) {
                    if (running.get()) wakeMonitor.wait(ERROR_SLEEP_MS)
                }
            }
        }
    }

    /** Jobs que quedaron en printing más de STUCK_PRINTING_MS. */
    private fun recoverStuckPrinting() {
        runCatching {
            val now = System.currentTimeMillis()
            // A row counts as stuck after 90 s in PRINTING.
            val olderThan = now - STUCK_PRINTING_MS
            runBlocking {
                val dao = database.printDao()
                // Jobs cuyos bytes aún no salieron a la impresora: se reintentan.
                val recovered = dao.recoverStuckPrintingSafe(olderThan, now, "Impresion interrumpida; reintentando")
                // Jobs con bytes ya despachados: se fallan con un mensaje accionable.
                val failed = dao.failStuckPrintingDispatched(
                    olderThan,
                    now,
                    Long.MAX_VALUE,
                    PARTIAL_PRINT_MSG,
                )
                if (recovered > 0) {
                    DiagnosticLog.add(appContext, "Rescate cola: $recovered en reintento")
                }
                if (failed > 0) {
                    DiagnosticLog.add(appContext, "Jobs con posible impresión parcial: $failed")
                    // Reportar y notificar el fallo para que se reimprima desde el POS.
                    val failedJobs = dao.recentlyFailedPartial(now, PARTIAL_PRINT_MSG)
                    for (job in failedJobs) {
                        enqueueOutbox(job.id, "failed", PARTIAL_PRINT_MSG, job.attemptCount)
                        NewTicketNotifier.notifyFailureIfEnabled(
                            appContext,
                            job.id,
                            job.format,
                            PARTIAL_PRINT_MSG,
                        )
                    }
                }
            }
        }
    }

    /** Reintenta mandar al servidor los eventos pendientes; se detiene en el primer error. */
    private fun drainOutbox() {
        if (!config.isLinked()) return
        runCatching {
            runBlocking {
                val dao = database.printDao()
                // Sends at most 15 events per call. On the first error the rest of the batch waits
                // for a later pass.
                dao.pendingOutbox(OUTBOX_BATCH).forEach { item ->
                    try {
                        api.reportEvent(item.jobId, item.status, item.message, item.attempt)
                        // The event is deleted only after the report succeeds, so a crash between
                        // the two steps resends it. Delivery is at least once.
                        dao.deleteOutbox(item.id)
                        // Marks the job acknowledged only for final statuses. The purge step
                        // removes acknowledged rows.
                        if (item.status in TERMINAL_STATUSES) {
                            dao.markStatusAcked(item.jobId, System.currentTimeMillis())
                        }
                    } catch (error: Throwable) {
                        Log.w(TAG, "Outbox ${item.jobId}/${item.status}: ${error.message}")
                        return@runBlocking
                    }
                }
            }
        }
    }

    /** Poda tickets ya confirmados por el server. */
    private fun maybePurge() {
        val now = System.currentTimeMillis()
        if (now - lastPurgeAt.get() < PURGE_EVERY_MS) return
        // The timestamp is taken before the purge runs, so a purge that throws is not retried
        // until the next 6-hour window.
        lastPurgeAt.set(now)
        runCatching {
            runBlocking {
                val dao = database.printDao()
                // First removes acknowledged rows finished more than 3 days ago, then trims the
                // excess over the cap. For example, 620 rows left means purgeOldestAcked(120).
                var removed = dao.purgeOlderAcked(now - KEEP_FINISHED_MS)
                val total = dao.countAllJobs()
                if (total > MAX_JOBS_CAP) {
                    removed += dao.purgeOldestAcked(total - MAX_JOBS_CAP)
                }
                if (removed > 0) {
                    DiagnosticLog.add(appContext, "Limpieza: $removed tickets ACK")
                }
            }
        }
    }

    private suspend fun processNextJob(): Boolean {
        val dao = database.printDao()
        val now = System.currentTimeMillis()
        // Returning false makes the loop sleep the idle interval.
        val job = dao.nextRunnableJob(now) ?: return false
        val payload = jsonAdapter.fromJson(job.payloadJson)
        if (payload == null) {
            // A stored payload that no longer parses fails at once, and its attempt count is not
            // changed.
            dao.updateJobStatus(job.id, "FAILED", job.attemptCount, Long.MAX_VALUE, now, "Payload invalido")
            reportSafely(job.id, "failed", "Payload invalido", job.attemptCount)
            NewTicketNotifier.notifyFailureIfEnabled(appContext, job.id, job.format, "Payload invalido")
            return true
        }
        val printerMac = resolvePrinterMac(dao, payload, job)
        if (printerMac.isNullOrBlank()) {
            // A missing printer counts as an attempt and retries after a fixed 30 s. For example,
            // attemptCount 7 gives nextAttempt 8, which reaches MAX_ATTEMPTS, so the job becomes
            // FAILED.
            val nextAttempt = job.attemptCount + 1
            val status = if (nextAttempt >= MAX_ATTEMPTS) "failed" else "retrying"
            val nextAt = if (status == "failed") Long.MAX_VALUE else now + 30_000
            val err = "Sin impresora Bluetooth"
            dao.updateJobStatus(job.id, if (status == "failed") "FAILED" else "FAILED_RETRYABLE", nextAttempt, nextAt, now, err)
            reportSafely(job.id, status, err, nextAttempt)
            if (status == "failed") {
                NewTicketNotifier.notifyFailureIfEnabled(appContext, job.id, job.format, err)
            }
            return true
        }

        // Marks the job PRINTING with its attempt count unchanged. If the process dies after this,
        // recoverStuckPrinting handles the row once 90 s have passed.
        dao.updateJobStatus(job.id, "PRINTING", job.attemptCount, now, now, null)
        reportSafely(job.id, "printing", null, job.attemptCount)

        try {
            // The callback runs after the driver has sent the bytes. It uses runBlocking because
            // it is not a suspend function. The dispatched mark makes recovery fail the job
            // instead of printing it again.
            printerDriver.printTicket(printerMac, payload) {
                // Los bytes ya salieron a la impresora.
                runBlocking { dao.markBytesDispatched(job.id, System.currentTimeMillis()) }
            }
            val finishedAt = System.currentTimeMillis()
            // A success also counts as an attempt, so a first-try print is stored with 1.
            dao.updateJobStatus(job.id, "SUCCEEDED", job.attemptCount + 1, Long.MAX_VALUE, finishedAt, null)
            reportSafely(job.id, "printed", "OK", job.attemptCount + 1)
            config.recordPrinterSuccess()
            DiagnosticLog.add(appContext, "Enviado · ${formatLabel(job.format)}")
            return true
        } catch (error: Throwable) {
            // Resets the connection and then pauses this loop thread for 300–799 ms before the
            // failure is recorded.
            printerDriver.forceReconnect()
            Thread.sleep(reconnectDelayMs())

            val nextAttempt = job.attemptCount + 1
            // Content errors fail immediately, whatever the attempt count.
            val nonRetryable = error is PrinterContentException || isNonRetryableMessage(error.message)
            val status: String
            val nextAt: Long
            if (nonRetryable) {
                status = "failed"
                nextAt = Long.MAX_VALUE
            } else {
                status = if (nextAttempt >= MAX_ATTEMPTS) "failed" else "retrying"
                // The backoff is measured from `now`, which was taken when the job was picked. For
                // example, nextAttempt 3 schedules the retry 30 s after pick-up, not 30 s after
                // the failure.
                nextAt = if (status == "failed") Long.MAX_VALUE else now + retryDelayMs(nextAttempt)
            }
            dao.updateJobStatus(
                id = job.id,
                status = if (status == "failed") "FAILED" else "FAILED_RETRYABLE",
                attempts = nextAttempt,
                nextAttemptAt = nextAt,
                updatedAt = System.currentTimeMillis(),
                lastError = error.message,
            )
            reportSafely(job.id, status, error.message, nextAttempt)
            config.recordPrinterFailure(error.message)
            DiagnosticLog.add(
                appContext,
                if (status == "failed") "Falló (sin reintento): ${error.message}" else "Error impresión: ${error.message}",
            )
            if (status == "failed") {
                NewTicketNotifier.notifyFailureIfEnabled(appContext, job.id, job.format, error.message)
            }
            return true
        }
    }

    /** Fallos que no deben reintentarse porque no cambian solos. */
    private fun isNonRetryableMessage(message: String?): Boolean {
        // Matches substrings case-insensitively. A null or blank message is always treated as
        // retryable.
        val m = message?.lowercase().orEmpty()
        return m.isNotBlank() && (
            m.contains("casi en blanco") ||
                m.contains("base64") ||
                m.contains("sin imagen imprimible") ||
                m.contains("payload invalido") ||
                m.contains("como texto")
            )
    }

    private suspend fun resolvePrinterMac(
        dao: PrintDao,
        payload: PrintPayload,
        entity: PrintJobEntity,
    ): String? {
        // Resolution order is: the payload's own printerMac; then the target id, looked up by id,
        // then by MAC, then accepted as a literal MAC; then a printer enabled for the job's
        // format; then the first active printer; and last the configured default. A target id that
        // matches nothing returns null and never reaches the format fallback.
        payload.printerMac?.trim()?.takeIf { it.isNotBlank() }?.let { return it }
        // El targetPrinterId del payload tiene prioridad sobre el de la entidad.
        val targetId = payload.targetPrinterId?.trim()?.takeIf { it.isNotBlank() }
            ?: entity.targetPrinterId?.trim()?.takeIf { it.isNotBlank() }
        if (targetId != null) {
            dao.printerById(targetId)?.macAddress?.takeIf { it.isNotBlank() }?.let { return it }
            dao.printerByMac(targetId)?.macAddress?.takeIf { it.isNotBlank() }?.let { return it }
            // El targetId puede ser directamente la MAC.
            val macRegex = Regex("(?:[0-9A-Fa-f]{2}:){5}[0-9A-Fa-f]{2}")
            return if (macRegex.matches(targetId)) targetId else null
        }

        // Falls back to the entity's format when the payload's format is blank.
        val format = (payload.format.takeIf { it.isNotBlank() } ?: entity.format).trim().lowercase()
        if (format.isNotBlank()) {
            val printers = dao.activePrinters()
            val matched = printers.firstOrNull { printer ->
                val formats = printer.enabledFormatsCsv.split(',')
                    .map { it.trim().lowercase() }
                // "*" and "all" work as wildcards. The first matching printer in the order the DAO
                // returns wins.
                formats.any { it == format || it == "*" || it == "all" }
            }
            matched?.macAddress?.takeIf { it.isNotBlank() }?.let { return it }
        }

        dao.firstActivePrinter()?.macAddress?.takeIf { it.isNotBlank() }?.let { return it }
        // A blank default returns null, which processNextJob treats as having no printer.
        return config.defaultPrinterMac.takeIf { it.isNotBlank() }
    }

    private fun formatLabel(format: String): String {
        // Maps English and Spanish aliases to one Spanish label. Unknown formats are shown as
        // given, with their original case.
        return when (format.lowercase()) {
            "account", "cuenta" -> "cuenta"
            "receipt", "recibo" -> "recibo"
            "comanda" -> "comanda"
            else -> format
        }
    }

    private fun reportSafely(
        jobId: String,
        status: String,
        message: String?,
        attempt: Int,
    ) {
        // Siempre se persiste como pendiente (+ mejor esfuerzo); drainOutbox reintenta
        // en cada pasada del loop, así un fallo transitorio no silencia el rastreo.
        enqueueOutbox(jobId, status, message, attempt)
        // Drains the whole outbox, not just this event, so each call does network I/O on the loop
        // thread. While the device is unlinked, events only accumulate.
        drainOutbox()
    }

    private fun enqueueOutbox(
        jobId: String,
        status: String,
        message: String?,
        attempt: Int,
    ) {
        // Insert failures are swallowed. An event that fails to insert is lost, not retried.
        runCatching {
            runBlocking {
                database.printDao().insertOutbox(
                    StatusOutboxEntity(
                        jobId = jobId,
                        status = status,
                        message = message,
                        attempt = attempt,
                        createdAtEpochMs = System.currentTimeMillis(),
                    ),
                )
            }
        }
    }

    private fun retryDelayMs(attempts: Int): Long {
        // Backoff by attempt number: 1→5 s, 2→15 s, 3→30 s, 4→60 s, and 5 or more→120 s.
        val seconds = when (attempts) {
            1 -> 5
            2 -> 15
            3 -> 30
            4 -> 60
            else -> 120
        }
        return seconds * 1000L
    }

    /**
     * Math.random() is in [0,1), so this yields 300–799 ms.
     */
    private fun reconnectDelayMs(): Long =
        300L + (Math.random() * 500L).toLong()

    companion object {
        private const val TAG = "PrintQueueManager"
        // Applies to retryable failures and to missing printers. A job becomes terminal when its
        // attempt count reaches 8.
        private const val MAX_ATTEMPTS = 8
        private const val BURST_SLEEP_MS = 500L
        private const val IDLE_SLEEP_MS = 5_000L
        private const val ERROR_SLEEP_MS = 5_000L
        private const val STUCK_PRINTING_MS = 90_000L
        private const val PURGE_EVERY_MS = 6L * 60L * 60L * 1000L
        private const val KEEP_FINISHED_MS = 3L * 24L * 60L * 60L * 1000L
        private const val MAX_JOBS_CAP = 500
        private const val OUTBOX_BATCH = 15
        // These use the lowercase server vocabulary, not the uppercase row statuses such as
        // SUCCEEDED or FAILED.
        private val TERMINAL_STATUSES = setOf("printed", "failed", "cancelled")
        // Mensaje para jobs cuyos bytes ya salieron a la impresora; se reimprime desde el POS.
        private const val PARTIAL_PRINT_MSG = "Posible impresion parcial; reimprime desde el POS"
    }
}
