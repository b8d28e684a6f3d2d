// Stand-in for the store's server, which can't be had here: a small working replacement built on
// OkHttp's MockWebServer. It serves what the agent's clients call: browser pairing over TLS at
// https://tiendaria.example (127.0.0.1:443, certificate trusted through javax.net.ssl.trustStore,
// the name mapped by -Djdk.net.hosts.file=stubs/host/hosts), and the agent API with its Action Cable
// socket over plain http on 127.0.0.1. The operator's side (approve a code, issue a POS code, queue a
// ticket, read events and heartbeats) is called by the launcher and the tests.
package standin

import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.SSLSocketFactory
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.json.JSONArray
import org.json.JSONObject

class StoreServer : AutoCloseable {
    data class Location(val companyId: String, val locationId: String, val companyName: String, val locationName: String)

    class Agent(val id: String, val token: String, val location: Location) {
        @Volatile var claimed = false
    }

    private class Pairing(val id: String, val code: String, val challenge: String) {
        @Volatile var location: Location? = null
        @Volatile var used = false
    }

    class Job(val id: String, val location: Location, val kind: String, val payload: JSONObject)

    data class Event(val jobId: String, val status: String, val attempt: Int, val message: String?)

    private class Socket(val agent: Agent, val webSocket: WebSocket) {
        @Volatile var identifier: String? = null
    }

    val locations = listOf(
        Location("company-1", "loc-1", "Tienda Demo", "Centro"),
        Location("company-1", "loc-2", "Tienda Demo", "Norte"),
        Location("company-2", "loc-9", "Otra Tienda", "Sur"),
    )
    private val api = MockWebServer()
    private val pairingServer = MockWebServer()
    private val random = SecureRandom()
    private val agents = CopyOnWriteArrayList<Agent>()
    private val pairings = CopyOnWriteArrayList<Pairing>()
    private val jobs = CopyOnWriteArrayList<Job>()
    private val sockets = CopyOnWriteArrayList<Socket>()
    val events = CopyOnWriteArrayList<Event>()
    @Volatile var lastHeartbeat: JSONObject? = null
        private set

    val apiBaseUrl: String get() = "http://127.0.0.1:${api.port}"
    private val websocketUrl: String get() = "ws://127.0.0.1:${api.port}/cable"

    fun start(): StoreServer {
        pairingServer.useHttps(tlsSocketFactory(), false)
        pairingServer.dispatcher = dispatcher
        api.dispatcher = dispatcher
        val loopback = InetAddress.getByName("127.0.0.1")
        pairingServer.start(loopback, 443)
        api.start(loopback, 0)
        return this
    }

    override fun close() {
        sockets.forEach { runCatching { it.webSocket.close(1001, "server stopped") } }
        runCatching { api.shutdown() }
        runCatching { pairingServer.shutdown() }
    }

    fun location(id: String): Location =
        locations.firstOrNull { it.locationId == id } ?: throw IllegalArgumentException("Sede desconocida: $id")

    /** Operator: approves the browser code shown by the agent for [locationId]. */
    fun approve(code: String, locationId: String) {
        val pairing = pairings.firstOrNull { it.code.equals(code, true) && !it.used }
            ?: throw IllegalArgumentException("Código desconocido: $code")
        pairing.location = location(locationId)
    }

    /** Operator: a POS one-time code for [locationId]: the agent's credentials as text. */
    fun issuePosCode(locationId: String): String = credentials(newAgent(location(locationId))).toString()

    /** Operator: queues a ticket for [locationId] and announces it on that location's sockets. */
    fun queueTicket(locationId: String, kind: String, lines: JSONArray): String {
        val payload = JSONObject().put("content", lines)
        val job = Job(UUID.randomUUID().toString(), location(locationId), kind, payload)
        jobs.add(job)
        val message = JSONObject().put("type", "print_job.available").put("jobId", job.id)
        sockets.filter { it.agent.location == job.location && it.identifier != null }
            .forEach { it.webSocket.send(JSONObject().put("identifier", it.identifier).put("message", message).toString()) }
        return job.id
    }

    /** The location of the agent that claimed last, or null when none has. */
    fun linkedLocation(): Location? = agents.lastOrNull { it.claimed }?.location

    fun eventsOf(jobId: String): List<Event> = events.filter { it.jobId == jobId }

    private fun newAgent(location: Location): Agent =
        Agent("agent-" + hex(4), hex(24), location).also { agents.add(it) }

    private fun credentials(agent: Agent) = JSONObject()
        .put("agentId", agent.id)
        .put("agentToken", agent.token)
        .put("companyId", agent.location.companyId)
        .put("locationId", agent.location.locationId)
        .put("apiBaseUrl", apiBaseUrl)
        .put("websocketUrl", websocketUrl)

    private fun hex(bytes: Int): String = ByteArray(bytes).also { random.nextBytes(it) }.hex()

    private fun ByteArray.hex() = joinToString("") { "%02x".format(it.toInt() and 0xff) }

    private val dispatcher = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse =
            try {
                route(request)
            } catch (e: Exception) {
                error(400, e.message ?: "Solicitud inválida")
            }
    }

    private fun route(request: RecordedRequest): MockResponse {
        val path = request.requestUrl?.encodedPath.orEmpty()
        val body = request.body.readUtf8().ifBlank { "{}" }
        if (path == "/api/v1/print_agent_pairings" && request.method == "POST") {
            val json = JSONObject(body)
            val challenge = json.getString("challenge")
            require(json.optString("platform") in setOf("android", "windows")) { "Plataforma no soportada" }
            val pairing = Pairing(hex(16), hex(3).uppercase(), challenge)
            pairings.add(pairing)
            return ok(JSONObject().put("id", pairing.id).put("code", pairing.code), 201)
        }
        PAIRING_REDEEM.matchEntire(path)?.let { match ->
            val pairing = pairings.firstOrNull { it.id == match.groupValues[1] && !it.used }
                ?: return error(410, "Solicitud desconocida o ya usada")
            val verifier = JSONObject(body).optString("verifier")
            val digest = MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()).hex()
            if (digest != pairing.challenge) return error(403, "Verificador inválido")
            val location = pairing.location ?: return ok(JSONObject().put("status", "pending"), 202)
            if (agents.any { it.claimed && it.location == location }) return error(409, "La sede ya tiene un agente activo")
            pairing.used = true
            return ok(credentials(newAgent(location)))
        }
        val token = request.getHeader("Authorization")?.removePrefix("Bearer ")?.trim().orEmpty()
        val agent = agents.firstOrNull { it.token == token } ?: return error(401, "Token inválido")
        if (path == "/api/v1/print_agent/claim") {
            if (agent.claimed) return error(409, "Este código ya se usó")
            agent.claimed = true
            val l = agent.location
            return ok(
                JSONObject().put("companyId", l.companyId).put("locationId", l.locationId)
                    .put("companyName", l.companyName).put("locationName", l.locationName)
                    .put("websocketUrl", websocketUrl).put("agent", JSONObject().put("id", agent.id)),
            )
        }
        if (!agent.claimed) return error(403, "Agente sin reclamar")
        if (path == "/cable") {
            return MockResponse().withWebSocketUpgrade(cable(agent))
        }
        if (path == "/api/v1/print_agent/heartbeat") {
            lastHeartbeat = JSONObject(body).put("agentId", agent.id).put("receivedAt", System.currentTimeMillis())
            val pending = jobs.filter { job ->
                job.location == agent.location && eventsOf(job.id).none { it.status in TERMINAL }
            }
            return ok(JSONObject().put("pendingJobIds", JSONArray(pending.map { it.id })))
        }
        JOB.matchEntire(path)?.let { match ->
            val job = jobs.firstOrNull { it.id == match.groupValues[1] } ?: return error(404, "Ticket desconocido")
            if (match.groupValues[2].isEmpty()) {
                return ok(
                    JSONObject().put("jobId", job.id).put("companyId", job.location.companyId)
                        .put("locationId", job.location.locationId).put("kind", job.kind).put("payload", job.payload),
                )
            }
            val json = JSONObject(body)
            events.add(Event(job.id, json.getString("status"), json.optInt("attempt"), json.optString("message").ifBlank { null }))
            return ok(JSONObject().put("ok", true))
        }
        return error(404, "Ruta desconocida")
    }

    private fun cable(agent: Agent) = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            sockets.add(Socket(agent, webSocket))
            webSocket.send(JSONObject().put("type", "welcome").toString())
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val command = JSONObject(text)
            val identifier = command.optString("identifier")
            if (command.optString("command") != "subscribe") return
            val socket = sockets.firstOrNull { it.webSocket === webSocket } ?: return
            if (JSONObject(identifier).optString("channel") != "PrintJobsChannel") {
                webSocket.send(JSONObject().put("type", "reject_subscription").put("identifier", identifier).toString())
                return
            }
            socket.identifier = identifier
            webSocket.send(JSONObject().put("type", "confirm_subscription").put("identifier", identifier).toString())
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            sockets.removeAll { it.webSocket === webSocket }
            webSocket.close(1000, null)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            sockets.removeAll { it.webSocket === webSocket }
        }
    }

    private fun ok(json: JSONObject, code: Int = 200) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(json.toString())

    private fun error(code: Int, message: String) = ok(JSONObject().put("error", message), code)

    companion object {
        /**
         * One certificate for the whole JVM, kept in its system properties, since HttpURLConnection's
         * default TLS context reads the trust store only once.
         */
        fun tlsSocketFactory(): SSLSocketFactory = synchronized(System.getProperties()) {
            System.getProperties().getOrPut("standin.tls") {
                val root = HeldCertificate.Builder().certificateAuthority(0).commonName("Stand-in root").build()
                val server = HeldCertificate.Builder().addSubjectAlternativeName(PAIRING_HOST).commonName(PAIRING_HOST).signedBy(root).build()
                val trustStore = File.createTempFile("standin-trust", ".p12").apply { deleteOnExit() }
                KeyStore.getInstance("PKCS12").apply {
                    load(null, null)
                    setCertificateEntry("standin-root", root.certificate)
                    trustStore.outputStream().use { store(it, TRUST_PASSWORD.toCharArray()) }
                }
                System.setProperty("javax.net.ssl.trustStore", trustStore.path)
                System.setProperty("javax.net.ssl.trustStorePassword", TRUST_PASSWORD)
                System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
                HandshakeCertificates.Builder().heldCertificate(server, root.certificate).build().sslSocketFactory()
            } as SSLSocketFactory
        }

        const val PAIRING_HOST = "tiendaria.example"
        private const val TRUST_PASSWORD = "standin"
        private val TERMINAL = setOf("printed", "failed", "cancelled")
        private val PAIRING_REDEEM = Regex("/api/v1/print_agent_pairings/([a-f0-9]{32})/redeem")
        private val JOB = Regex("/api/v1/print_agent/jobs/([^/]+)(/events)?")
    }
}
