/*
 * Maintains one Bearer-authenticated WebSocket, subscribes to PrintJobsChannel once it opens, and
 * passes job ids from print_job.available messages to onJobAvailable. connect and ensureConnected
 * schedule openSocket on the single timer thread. openSocket starts a new generation and binds its
 * listener to it, so callbacks from older sockets are ignored. When a close or failure was not
 * requested, the listener calls scheduleReconnect, which waits with exponential backoff. close
 * sets stopped and intentionalClose, cancels the pending timer and moves to a new generation.
 */
package com.calvero.printagent.network

import android.util.Log
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * Conexión WebSocket con Bearer y suscripción a PrintJobsChannel; al recibir
 * `print_job.available` avisa con el id del trabajo.
 */
class PrintRealtimeClient(
  private val websocketUrlProvider: () -> String,
  private val agentTokenProvider: () -> String,
  private val onJobAvailable: (jobId: String) -> Unit,
  internal val onConnectionState: (ConnectionState) -> Unit,
  private val onDiagnostic: ((String) -> Unit)? = null,
) {
  /**
   * A read timeout of 0 disables it, so an idle socket is not dropped; the 25 s ping detects dead
   * connections instead.
   */
  private val client: OkHttpClient =
    OkHttpClient.Builder()
      .pingInterval(25, TimeUnit.SECONDS)
      .connectTimeout(20, TimeUnit.SECONDS)
      .readTimeout(0, TimeUnit.MILLISECONDS)
      .writeTimeout(20, TimeUnit.SECONDS)
      .retryOnConnectionFailure(true)
      .build()

  /** Un solo hilo de timers para las reconexiones. */
  private val reconnectExecutor: ScheduledExecutorService =
    Executors.newSingleThreadScheduledExecutor()

  /**
   * scheduleConnect cancels this before replacing it, so only the latest scheduled connect is
   * kept.
   */
  private var reconnectFuture: ScheduledFuture<*>? = null

  /**
   * Counts consecutive reconnects for backoffMs. It is reset by connect, by ensureConnected's
   * immediate connect and by a successful onOpen.
   */
  internal val reconnectAttempt = AtomicInteger(0)
  /**
   * Time of the last diagnostic actually delivered, used by diag's throttle.
   */
  private val lastDiagAtMs = AtomicLong(0L)

  internal var socket: WebSocket? = null

  /** Una conexión lógica: incrementar invalida listeners de sockets viejos. */
  internal val generation = AtomicLong(0L)

  @Volatile
  internal var stopped: Boolean = false

  @Volatile
  internal var intentionalClose: Boolean = false

  @Volatile
  internal var open: Boolean = false

  /**
   * Resets every flag and the attempt counter, so this also restarts a client that close()
   * stopped.
   */
  fun connect() {
    stopped = false
    intentionalClose = false
    open = false
    reconnectAttempt.set(0)
    scheduleConnect(0L)
  }

  /**
   * Reabre la conexión si no está abierta ni hay una reconexión pendiente.
   */
  fun ensureConnected() {
    // After close() sets both flags, ensureConnected does nothing; only connect() restarts the
    // client.
    if (intentionalClose && stopped) return
    // A socket still in its handshake counts as pending, so it is not cancelled for a new one.
    if (open || socket != null) return
    val pending = reconnectFuture
    // A timer that has not fired yet already means a connect is on the way.
    if (!stopped && pending != null && !pending.isDone) return

    // stopped without intentionalClose needs the full reset that connect() performs.
    if (stopped) {
      connect()
      return
    }
    reconnectAttempt.set(0)
    scheduleConnect(0L)
  }

  fun close() {
    stopped = true
    intentionalClose = true
    open = false
    reconnectFuture?.cancel(false)
    reconnectFuture = null
    // A new generation makes the old socket's listener ignore its own close and failure callbacks,
    // so no reconnect is scheduled.
    generation.incrementAndGet()
    val current = socket
    socket = null
    // Sends a normal 1000 close and then cancels to release the socket at once; runCatching
    // absorbs errors from either call.
    runCatching { current?.close(1000, "agent stopped") }
    runCatching { current?.cancel() }
  }

  fun isOpen(): Boolean = open && !stopped

  private fun scheduleConnect(delayMs: Long) {
    reconnectFuture?.cancel(false)
    reconnectFuture =
      reconnectExecutor.schedule(
        {
          // Checked when the timer fires, because close() may run after the connect was scheduled.
          if (stopped) return@schedule
          openSocket()
        },
        delayMs,
        TimeUnit.MILLISECONDS,
      )
  }

  private fun openSocket() {
    val url = websocketUrlProvider()
    val token = agentTokenProvider()
    // With a blank URL or token nothing is scheduled, so a later connect or ensureConnected is
    // needed to retry.
    if (url.isBlank() || token.isBlank()) {
      onConnectionState(ConnectionState.NotConfigured)
      return
    }

    // The generation is raised before the old socket is cancelled, so that socket's failure
    // callback is ignored and does not trigger a reconnect.
    val gen = generation.incrementAndGet()
    open = false
    onConnectionState(ConnectionState.Connecting)
    runCatching { socket?.cancel() }
    socket = null

    val request =
      Request.Builder()
        .url(url)
        .header("Authorization", "Bearer $token")
        .build()

    socket = client.newWebSocket(request, listener(gen))
  }

  private fun listener(gen: Long): WebSocketListener =
    object : WebSocketListener() {
      override fun onOpen(webSocket: WebSocket, response: Response) {
        // A socket that opens after a newer generation started or after stop is discarded.
        if (gen != generation.get() || stopped) {
          runCatching { webSocket.cancel() }
          return
        }
        open = true
        reconnectAttempt.set(0)
        onConnectionState(ConnectionState.Open)
        diag("WebSocket abierto", force = true)
        // The identifier is sent as a JSON string nested inside the command, not as an object.
        val identifier = JSONObject().put("channel", "PrintJobsChannel").toString()
        val subscribe =
          JSONObject()
            .put("command", "subscribe")
            .put("identifier", identifier)
        webSocket.send(subscribe.toString())
      }

      override fun onMessage(webSocket: WebSocket, text: String) {
        if (gen != generation.get() || stopped) return
        handleMessage(text)
      }

      // Answers the server's close with a normal code so that onClosed follows.
      override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        runCatching { webSocket.close(1000, null) }
      }

      override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
        if (gen != generation.get()) return
        open = false
        if (socket === webSocket) socket = null
        Log.i(TAG, "WS closed code=$code reason=$reason")
        diag("WebSocket cerrado · $code")
        // State is cleared before this check, but a requested close never schedules a reconnect.
        if (intentionalClose || stopped) return
        onConnectionState(ConnectionState.Closed)
        scheduleReconnect()
      }

      override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        if (gen != generation.get()) return
        open = false
        if (socket === webSocket) socket = null
        Log.w(TAG, "WS failure: ${t.message} http=${response?.code}")
        diag("WebSocket fallo · ${t.message?.take(60) ?: "error"}")
        if (intentionalClose || stopped) return
        onConnectionState(ConnectionState.Error)
        scheduleReconnect()
      }
    }

  /** Procesa un mensaje entrante y avisa de los trabajos disponibles. */
  internal fun handleMessage(text: String) {
    // Text that is not JSON is ignored.
    val root = runCatching { JSONObject(text) }.getOrNull() ?: return
    when (root.optString("type")) {
      "welcome" -> return
      "confirm_subscription" -> return
      "ping" -> return
      "reject_subscription" -> {
        diag("Suscripción rechazada", force = true)
        return
      }
      "disconnect" -> {
        diag("Servidor cerró el cable", force = true)
        return
      }
    }
    // The payload may sit under "message" or at the top level. The id comes from jobId, else
    // job_id, and a blank id is dropped.
    val message = root.optJSONObject("message") ?: root
    if (message.optString("type") != "print_job.available") return
    val jobId = message.optString("jobId").ifBlank { message.optString("job_id") }
    if (jobId.isNotBlank()) onJobAvailable(jobId)
  }

  internal fun scheduleReconnect() {
    if (stopped || intentionalClose) return
    val attempt = reconnectAttempt.getAndIncrement()
    scheduleConnect(backoffMs(attempt))
  }

  /**
   * Attempt 0 gives 2000 ms, 1 gives 4000, 2 gives 8000, 3 gives 16000 and 4 gives 32000. Attempt
   * 5 and up gives 64000, which is capped to 45000.
   */
  private fun backoffMs(attempt: Int): Long {
    val clamped = attempt.coerceIn(0, 5)
    val base = 2_000L * (1L shl clamped)
    return base.coerceAtMost(45_000L)
  }

  internal fun diag(message: String, force: Boolean = false) {
    val now = System.currentTimeMillis()
    val last = lastDiagAtMs.get()
    // Forced messages skip the throttle but still reset the timer, so the next unforced message
    // waits 20 s from them.
    if (!force && now - last < DIAG_THROTTLE_MS) return
    lastDiagAtMs.set(now)
    onDiagnostic?.invoke(message)
  }

  companion object {
    private const val TAG = "PrintRealtime"
    private const val DIAG_THROTTLE_MS = 20_000L
  }
}
