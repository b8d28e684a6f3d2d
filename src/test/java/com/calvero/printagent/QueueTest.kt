/*
 * Drives PrintQueueManager, obtained through the base class's queue(), with JSON payloads. Results
 * are read back from the job table, the printer tape, the event outbox and the posted
 * notifications. The queue works in the background, so each test enqueues a job and then polls
 * with waitUntil.
 */
package com.calvero.printagent

import com.calvero.printagent.data.PrintJobEntity
import com.calvero.printagent.data.PrinterEntity
import com.calvero.printagent.data.PrinterFleetFields
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import android.app.NotificationManager
import standin.PrinterTape

/** shared/JOBS.md 8: the print queue, through PrintQueueManager as the service creates it. */
class QueueTest : AgentTestBase() {
    private val mac = "AA:BB:CC:00:11:22"

    /**
     * Builds a comanda payload for the given id. Extra pairs are put last, so they can add fields
     * or replace jobId, format or content.
     */
    private fun payload(id: String, vararg fields: Pair<String, Any>) = JSONObject()
        .put("jobId", id).put("format", "comanda").put("content", text("Mesa 4", "1x Café"))
        .apply { fields.forEach { (k, v) -> put(k, v) } }.toString()

    private fun notifications() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        .map { it.extras.getCharSequence("android.title").toString() }

    @Test
    fun textTicketPrintsAndReportsInOrder() {
        config.defaultPrinterMac = mac
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        val id = server.queueTicket("loc-1", "comanda", text("Mesa 4"))
        val manager = queue()
        // While the agent is unlinked, the printing and printed events stay in the outbox, so two
        // entries there mean the ticket has printed.
        manager.enqueueRemotePayload(payload(id))
        waitUntil(what = "printed event") { outbox().size == 2 }
        assertEquals("SUCCEEDED", job(id)!!.status)
        assertTrue(PrinterTape.readable(PrinterTape.bytes(mac)).contains("Mesa 4\n"))
        assertEquals(listOf("$id:printing", "$id:printed"), outbox())
        assertTrue("Comanda nueva" in notifications())

        // Once the agent is linked and the queue is woken, the outbox is sent. The server gets
        // both events in order, each one is acked, and the outbox empties.
        link()
        manager.wake()
        waitUntil(what = "acked") { job(id)!!.statusAcked }
        assertEquals(listOf("printing", "printed"), server.eventsOf(id).map { it.status })
        assertEquals(emptyList<String>(), outbox())
    }

    @Test
    fun printerThatCannotOpenBacksOffThenFails() {
        val manager = queue()
        // A printerMac that isn't a valid address makes the connection fail, and that failure is
        // retryable.
        manager.enqueueRemotePayload(payload("job-2", "printerMac" to "no-es-una-mac"))
        waitUntil(what = "retryable") { job("job-2")?.status == "FAILED_RETRYABLE" }
        val first = job("job-2")!!
        assertEquals(1, first.attemptCount)
        // The first retry is scheduled 3 to 6 seconds after the failure was recorded.
        assertTrue(first.nextAttemptAtEpochMs - first.updatedAtEpochMs in 3_000..6_000)
        assertTrue(first.lastError!!.contains("No se pudo conectar"))

        // Sets the attempt count to 7 and the next attempt time to 0, so the job is due now. The
        // next failure brings the count to 8, and the job is then failed for good.
        runBlocking { dao.updateJobStatus("job-2", "FAILED_RETRYABLE", 7, 0, System.currentTimeMillis(), null) }
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        manager.wake()
        waitUntil(what = "failed") { job("job-2")?.status == "FAILED" }
        waitUntil(what = "failure notification") { "Comanda falló" in notifications() }
        assertEquals(8, job("job-2")!!.attemptCount)
        assertEquals("job-2:failed", outbox().last())
    }

    @Test
    fun noPrinterAtAllIsRetried() {
        // With no printer set up there is nowhere to print. The job is retried rather than failed,
        // and only a retrying event is sent.
        queue().enqueueRemotePayload(payload("job-3"))
        waitUntil(what = "retrying event") { outbox().isNotEmpty() }
        assertEquals("FAILED_RETRYABLE", job("job-3")!!.status)
        assertEquals("Sin impresora Bluetooth", job("job-3")!!.lastError)
        assertEquals(listOf("job-3:retrying"), outbox())
    }

    @Test
    fun contentErrorFailsAtOnce() {
        config.defaultPrinterMac = mac
        val blank = JSONObject().put("type", "image").put("value", "")
        // Replaces the content with a single image line whose value is empty.
        queue().enqueueRemotePayload(payload("job-4").let { JSONObject(it).put("content", org.json.JSONArray().put(blank)).toString() })
        // A content error isn't retried: the job fails after its first attempt.
        waitUntil(what = "failed") { job("job-4")?.status == "FAILED" }
        assertEquals(1, job("job-4")!!.attemptCount)
        assertEquals("Imagen vacia", job("job-4")!!.lastError)
    }

    /**
     * Stores an active printer whose id and name are both id, with the given MAC and format list.
     */
    private fun printer(id: String, mac: String, formats: String) = runBlocking {
        dao.upsertPrinter(PrinterEntity(id, id, mac, formats, "", 80, true, PrinterFleetFields.CONNECTION_BT, PrinterFleetFields.PAPER_WIDTH_DEFAULT))
    }

    /**
     * Clears the expected MAC's tape first, so any bytes found there once the job succeeds came
     * from this job.
     */
    private fun printsOn(id: String, payload: String, expectedMac: String) {
        PrinterTape.clear(expectedMac)
        queue().enqueueRemotePayload(payload)
        waitUntil(what = "$id printed") { job(id)?.status == "SUCCEEDED" }
        assertTrue("$id on $expectedMac", PrinterTape.bytes(expectedMac).isNotEmpty())
    }

    @Test
    fun printerResolutionOrder() {
        config.defaultPrinterMac = "00:00:00:00:00:09"
        printsOn("default", payload("default"), "00:00:00:00:00:09")
        printer("bar", "00:00:00:00:00:01", "bebidas")
        // bar doesn't list comanda, yet it wins over the default MAC as the first active printer.
        printsOn("first-active", payload("first-active"), "00:00:00:00:00:01")
        printer("kitchen", "00:00:00:00:00:02", "comanda, cuenta")
        // A printer that lists comanda wins over the first active one, and the space after the
        // comma doesn't stop the match.
        printsOn("format", payload("format"), "00:00:00:00:00:02")
        printer("all", "00:00:00:00:00:03", "*")
        // A targetPrinterId that matches a printer id wins over the format match.
        printsOn("target-id", payload("target-id", "targetPrinterId" to "bar"), "00:00:00:00:00:01")
        // A targetPrinterId that is a MAC with no printer row is printed on that MAC directly.
        printsOn("target-mac", payload("target-mac", "targetPrinterId" to "00:00:00:00:00:07"), "00:00:00:00:00:07")
        // A printerMac in the payload wins over targetPrinterId.
        printsOn("payload-mac", payload("payload-mac", "printerMac" to "00:00:00:00:00:08", "targetPrinterId" to "bar"), "00:00:00:00:00:08")

        // A target that is neither a known id nor a MAC leaves the job retryable and doesn't fall
        // back to another printer.
        queue().enqueueRemotePayload(payload("unknown-target", "targetPrinterId" to "nada"))
        waitUntil(what = "unknown target retried") { job("unknown-target")?.status == "FAILED_RETRYABLE" }
    }

    /**
     * Inserts a job already in PRINTING, with one attempt and all timestamps two minutes old. The
     * flag records whether its bytes reached the printer.
     */
    private fun stuck(id: String, dispatched: Boolean) = runBlocking {
        val old = System.currentTimeMillis() - 120_000
        dao.insertJob(PrintJobEntity(id, null, "comanda", null, payload(id), "PRINTING", 1, old, old, old, bytesDispatched = dispatched))
    }

    @Test
    fun stuckPrintingIsRecoveredOrFailed() {
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        config.defaultPrinterMac = mac
        stuck("no-bytes", dispatched = false)
        stuck("partial", dispatched = true)
        // Creating the queue is all it takes: on start, it resolves jobs left in PRINTING.
        queue()
        // A job whose bytes were never sent is printed again, while one that may have printed in
        // part is failed and reported.
        waitUntil(what = "recovered") { job("partial")?.status == "FAILED" && job("no-bytes")?.status == "SUCCEEDED" }
        assertEquals("Posible impresion parcial; reimprime desde el POS", job("partial")!!.lastError)
        waitUntil(what = "failure notification") { "Comanda falló" in notifications() }
        assertTrue("partial:failed" in outbox())
    }
}
