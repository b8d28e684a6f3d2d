/*
 * Gives Robolectric tests a process-like reset before each test, using reflection to clear the
 * database, printer holder, Bluetooth registration, status snapshot, listeners and in-memory log.
 * The StoreServer starts lazily on first use of `server`, and queues created through queue() are
 * tracked. endProcess tears down the service, the queues and the server after the test. Helpers
 * link the agent through the same stage, claim and confirm sequence as MainActivity, poll
 * conditions while pumping the Device, read jobs and outbox rows from the DAO, and drive the
 * activity by visible text or hint.
 */
package com.calvero.printagent

import android.app.Activity
import android.app.Application
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.calvero.printagent.config.AgentConfig
import com.calvero.printagent.data.DatabaseProvider
import com.calvero.printagent.data.PrintJobEntity
import com.calvero.printagent.network.PrintAgentApi
import com.calvero.printagent.printer.PrinterHolder
import com.calvero.printagent.queue.PrintQueueManager
import com.calvero.printagent.status.AgentStatusHub
import com.calvero.printagent.status.BluetoothLinkMonitor
import com.calvero.printagent.status.DiagnosticLog
import java.nio.file.Files
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.Device
import standin.StoreServer

/** The app's process-wide singletons start afresh for each test, as in a new process. */
@RunWith(RobolectricTestRunner::class)
abstract class AgentTestBase {
    val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * Lazy and per test instance, so each test gets its own Device built on the current
     * application.
     */
    val device by lazy { Device(app) }
    val config by lazy { AgentConfig(app) }
    val dao get() = DatabaseProvider.get(app).printDao()
    /**
     * Stays null unless a test touches `server`, so endProcess closes only a server that was
     * actually started.
     */
    private var started: StoreServer? = null
    private val queues = mutableListOf<PrintQueueManager>()

    val server: StoreServer get() = started ?: StoreServer().start().also { started = it }

    @Before
    fun freshProcess() {
        // Clearing these singletons makes the next use build them again, as it would in a new
        // process.
        field(DatabaseProvider, "database").set(DatabaseProvider, null)
        field(PrinterHolder, "instance").set(PrinterHolder, null)
        field(BluetoothLinkMonitor, "registered").set(BluetoothLinkMonitor, false)
        @Suppress("UNCHECKED_CAST")
        (field(AgentStatusHub, "snapshotRef").get(AgentStatusHub) as AtomicReference<AgentStatusHub.Snapshot>).set(AgentStatusHub.Snapshot())
        (field(AgentStatusHub, "listeners").get(AgentStatusHub) as MutableList<*>).clear()
        (field(DiagnosticLog, "memory").get(DiagnosticLog) as MutableList<*>).clear()
        // Each test gets a new temporary directory under this system property, so files from one
        // test are not seen by the next.
        System.setProperty("printer.standin.dir", Files.createTempDirectory("printer").toString())
    }

    @After
    fun endProcess() {
        device.service?.destroy()
        queues.forEach { it.stop() }
        started?.close()
    }

    /**
     * Reads a declared field on the object's own class and makes it accessible, so private fields
     * of Kotlin objects can be reset.
     */
    private fun field(owner: Any, name: String) = owner.javaClass.getDeclaredField(name).apply { isAccessible = true }

    /**
     * Registered before start(), so endProcess stops every queue a test created.
     */
    fun queue(): PrintQueueManager = PrintQueueManager(app).also { queues.add(it); it.start() }

    /** Links the agent with a POS code of the stand-in, through the two-step claim. */
    fun link(locationId: String = "loc-1") {
        val credentials = JSONObject(server.issuePosCode(locationId))
        config.stageCredentials(
            credentials.getString("agentId"), credentials.getString("agentToken"), credentials.getString("companyId"),
            credentials.getString("locationId"), credentials.getString("apiBaseUrl"), credentials.getString("websocketUrl"),
        )
        val claim = PrintAgentApi(config).claim("test", AgentAppInfo.versionName)
        // Uses !! so a claim answer without names fails the test instead of storing empty strings
        // as MainActivity does.
        config.confirmClaim(claim.companyName!!, claim.locationName!!, claim.agentId, claim.websocketUrl)
    }

    fun waitUntil(timeoutMs: Long = 15_000, what: String = "condition", condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        // Pumps the Device between checks so queued work and callbacks can run. Once the deadline
        // passes it throws, naming `what`.
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "Timed out waiting for $what" }
            device.pump()
            Thread.sleep(50)
        }
    }

    /**
     * Searches only the first 100 history rows, so a job outside them reads as null.
     */
    fun job(id: String): PrintJobEntity? = runBlocking { dao.historyJobs(100) }.firstOrNull { it.id == id }

    /**
     * Each pending outbox row is shown as "jobId:status" so tests can compare plain strings.
     */
    fun outbox(): List<String> = runBlocking { dao.pendingOutbox(100) }.map { "${it.jobId}:${it.status}" }

    fun text(vararg lines: String) = JSONArray(lines.map { JSONObject().put("value", it) })

    private fun texts(root: View): List<String> =
        views(root).filterIsInstance<TextView>().filter { it.isShown }.map { it.text.toString() }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Matches the first visible TextView with exactly this text. Buttons are TextViews, so this
     * covers them, and the device is pumped after the click.
     */
    fun tap(activity: Activity, label: String) {
        views(activity.window.decorView).filterIsInstance<TextView>().first { it.text.toString() == label && it.isShown }.performClick()
        device.pump(activity)
    }

    fun type(activity: Activity, hint: String, value: String) {
        // Matches by hint only and does not check visibility.
        views(activity.window.decorView).filterIsInstance<EditText>().first { it.hint == hint }.setText(value)
    }

    fun screen(activity: Activity): String {
        device.pump(activity)
        return texts(activity.window.decorView).joinToString("\n")
    }

    /**
     * Flattens the tree depth-first, with each parent listed before its children.
     */
    fun views(root: View): List<View> =
        listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else emptyList()
}
