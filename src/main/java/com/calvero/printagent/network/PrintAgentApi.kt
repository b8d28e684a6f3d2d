/*
 * Wraps the print agent's HTTP calls, all of them blocking. claim binds the device to a company
 * and location. heartbeat reports printer state and returns the ids of pending jobs. fetchJob
 * loads a job and rejects it unless it belongs to the configured company and location. reportEvent
 * posts job status. Every call goes through execute, which reads the base URL and token from
 * config on each request. It follows redirects itself, attaches the bearer token only where
 * sendsCredentialsTo allows, and turns non-2xx replies into IllegalStateException.
 */
package com.calvero.printagent.network

import com.calvero.printagent.AgentAppInfo
import com.calvero.printagent.config.AgentConfig
import com.calvero.printagent.model.PrintLine
import com.calvero.printagent.model.PrintPayload
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Minimal client for the Print Agent HTTP contract.
 * All methods are blocking — call them off the main thread.
 */
class PrintAgentApi(
    private val config: AgentConfig,
) {
    /**
     * Turning off both plain and TLS redirect following makes every hop return to execute, where
     * sendsCredentialsTo decides per hop whether the token goes along.
     */
    private val client: OkHttpClient =
        OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(90, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            // Redirects are followed manually in execute().
            .followRedirects(false)
            .followSslRedirects(false)
            .build()

    /**
     * The Kotlin reflection adapter lets Moshi build PrintLine instances; only fetchJob uses it.
     */
    private val moshi: Moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()

    /**
     * Although companyName and locationName are nullable, claim throws rather than return null for
     * them; websocketUrl and agentId can be null.
     */
    data class ClaimResult(
        val companyId: String,
        val locationId: String,
        /** Nombre de la sede. */
        val companyName: String?,
        val locationName: String?,
        val websocketUrl: String?,
        val agentId: String?,
    )

    /**
     * Ids are read with opt().toString(), so a numeric companyId of 42 becomes "42" and a missing
     * one becomes "". optString yields "" for absent names, which ifBlank turns into null.
     */
    @Throws(IOException::class, JSONException::class)
    fun claim(
        deviceName: String,
        appVersion: String,
    ): ClaimResult {
        val body =
            JSONObject()
                .put("deviceName", deviceName)
                .put("appVersion", appVersion)
                .toString()
        val json = execute("POST", "/api/v1/print_agent/claim", body)
        val companyId = json.opt("companyId")?.toString().orEmpty()
        val locationId = json.opt("locationId")?.toString().orEmpty()
        val companyName = json.optString("companyName").ifBlank { null }
        val locationName = json.optString("locationName").ifBlank { null }
        // The id check runs before the name check, so a reply missing both reports the
        // sede-confirmation message.
        if (companyId.isBlank() || locationId.isBlank()) {
            throw IllegalArgumentException("El servidor no confirmó la sede. Revisa la conexión e inténtalo de nuevo.")
        }
        if (companyName == null || locationName == null) {
            throw IllegalArgumentException("El servidor no devolvió el nombre de la sede. No se puede vincular.")
        }
        // agentId comes from the nested "agent" object's "id" and is null when that object is
        // absent.
        return ClaimResult(
            companyId = companyId,
            locationId = locationId,
            companyName = companyName,
            locationName = locationName,
            websocketUrl = json.optString("websocketUrl").ifBlank { null },
            agentId = json.optJSONObject("agent")?.opt("id")?.toString(),
        )
    }

    /**
     * Each field is sent under a JSON key of the same name in the heartbeat's printers array.
     */
    data class PrinterSnapshot(
        val id: String,
        val name: String,
        val macAddress: String,
        val paperWidthMm: Int,
        val active: Boolean,
        val enabledFormatsCsv: String,
        val connection: String,
        val paperWidthSource: String,
    )

    data class HeartbeatResult(
        val pendingJobIds: List<String>,
    )

    @Throws(IOException::class, JSONException::class)
    fun heartbeat(
        printerOk: Boolean,
        queuesPaused: Boolean,
        appVersion: String,
        lastError: String?,
        printers: List<PrinterSnapshot>? = null,
    ): HeartbeatResult {
        val caps = JSONArray()
        for (it in AgentAppInfo.capabilities) {
            caps.put(it)
        }
        /**
         * lastError is added only when non-blank, after any printers array.
         */
        val body =
            JSONObject()
                .put("printerOk", printerOk)
                .put("queuesPaused", queuesPaused)
                .put("appVersion", appVersion)
                .put("capabilities", caps)
        /**
         * A null printers argument omits the key entirely, while an empty list sends an empty
         * array.
         */
        if (printers != null) {
            val arr = JSONArray()
            for (p in printers) {
                arr.put(
                    JSONObject()
                        .put("id", p.id)
                        .put("name", p.name)
                        .put("macAddress", p.macAddress)
                        .put("paperWidthMm", p.paperWidthMm)
                        .put("active", p.active)
                        .put("enabledFormatsCsv", p.enabledFormatsCsv)
                        .put("connection", p.connection)
                        .put("paperWidthSource", p.paperWidthSource),
                )
            }
            body.put("printers", arr)
        }
        (lastError?.takeIf { it.isNotBlank() })?.let { body.put("lastError", it) }
        val json = execute("POST", "/api/v1/print_agent/heartbeat", body.toString())
        val pending = mutableListOf<String>()
        /**
         * A missing array yields an empty list; entries are stringified and blanks dropped, so [7,
         * "", "a"] becomes ["7", "a"].
         */
        json.optJSONArray("pendingJobIds")?.let { arr ->
            for (i in 0 until arr.length()) {
                val id = arr.opt(i)?.toString().orEmpty()
                if (id.isNotBlank()) pending.add(id)
            }
        }
        return HeartbeatResult(pendingJobIds = pending)
    }

    /**
     * The comparison is exact string equality on the stringified ids, so server 42 matches config
     * "42". The returned jobId comes from the response, not the argument.
     */
    @Throws(IOException::class, JSONException::class)
    fun fetchJob(jobId: String): PrintPayload {
        val json = execute("GET", "/api/v1/print_agent/jobs/$jobId", null)
        val companyId = json.opt("companyId")?.toString().orEmpty()
        val locationId = json.opt("locationId")?.toString().orEmpty()
        if (companyId != config.companyId || locationId != config.locationId) {
            throw IllegalStateException("Job de otra sede rechazado ($companyId/$locationId)")
        }
        // A missing payload object is treated as empty, so content becomes an empty list and both
        // printer targets become null.
        val payload = json.optJSONObject("payload") ?: JSONObject()
        // The content array is re-serialized to text because Moshi parses strings, not org.json
        // objects.
        val contentJson = payload.optJSONArray("content")?.toString() ?: "[]"
        val listType = Types.newParameterizedType(List::class.java, PrintLine::class.java)
        val adapter = moshi.adapter<List<PrintLine>>(listType)
        val lines = adapter.fromJson(contentJson) ?: emptyList()
        // Printer targets are trimmed and blank ones become null; a blank "kind" defaults the
        // format to "comanda".
        return PrintPayload(
            jobId = json.optString("jobId"),
            targetPrinterId = payload.optString("targetPrinterId").trim().takeIf { it.isNotBlank() },
            printerMac = payload.optString("printerMac").trim().takeIf { it.isNotBlank() },
            format = json.optString("kind").ifBlank { "comanda" },
            content = lines,
        )
    }

    /**
     * The response body is ignored; a blank or null message is left out of the request.
     */
    @Throws(IOException::class, JSONException::class)
    fun reportEvent(
        jobId: String,
        status: String,
        message: String?,
        attempt: Int,
    ) {
        val body =
            JSONObject()
                .put("status", status)
                .put("attempt", attempt)
        message?.takeIf { it.isNotBlank() }?.let { body.put("message", it) }
        execute("POST", "/api/v1/print_agent/jobs/$jobId/events", body.toString())
    }

    /**
     * Missing base URL or token fails through require with IllegalArgumentException before any
     * network call.
     */
    @Throws(IOException::class, JSONException::class)
    private fun execute(
        method: String,
        path: String,
        jsonBody: String?,
    ): JSONObject {
        val normalized = AgentConfig.normalizeApiBaseUrl(config.apiBaseUrl)
        require(normalized.isNotBlank()) { "apiBaseUrl no configurada" }
        require(config.agentToken.isNotBlank()) { "agentToken ausente" }
        val mediaType = "application/json; charset=utf-8".toMediaType()
        var url = normalized + path
        // origin is parsed once from the first URL and stays fixed across hops, so later hops are
        // always judged against the configured server.
        val origin = url.toHttpUrlOrNull()
        // Follow at most 6 redirects by hand, re-sending the same request to the new location.
        // The agent token is only sent to the configured server.
        repeat(6) {
            val builder =
                Request.Builder()
                    .url(url)
                    .header("Accept", "application/json")
            if (sendsCredentialsTo(origin, url.toHttpUrlOrNull())) {
                builder.header("Authorization", "Bearer ${config.agentToken}")
            }

            // A POST with a null body sends "{}". Any other method throws on the first pass before
            // a request is built.
            when (method) {
                "GET" -> builder.get()
                "POST" -> builder.post((jsonBody ?: "{}").toRequestBody(mediaType))
                else -> throw IllegalStateException("Metodo no soportado")
            }

            // use closes each response, including the redirect responses that are abandoned.
            client.newCall(builder.build()).execute().use { response ->
                if (response.isRedirect) {
                    val location = response.header("Location").orEmpty()
                    if (location.isBlank()) {
                        throw IllegalArgumentException("Redirect sin Location (HTTP ${response.code})")
                    }
                    url = response.request.url.resolve(location)?.toString()
                        ?: location.toHttpUrlOrNull()?.toString()
                        ?: location
                    return@repeat
                }
                // The body is read before the status check so error replies can supply a message.
                val text = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    // If an error body parses and has a non-blank "error" field, that text becomes
                    // the message; otherwise it reads, for example, "HTTP 503".
                    val message =
                        runCatching { JSONObject(text).optString("error") }.getOrNull()
                            ?.takeIf { it.isNotBlank() }
                            ?: "HTTP ${response.code}"
                    throw IllegalStateException(message)
                }
                // A successful empty body, such as a 204 reply, yields an empty object.
                return if (text.isBlank()) JSONObject() else JSONObject(text)
            }
        }
        // This is reached only when all six responses were redirects.
        throw IllegalStateException("Demasiados redirects al hablar con el servidor")
    }

    private fun sendsCredentialsTo(
        origin: HttpUrl?,
        target: HttpUrl?,
    ): Boolean {
        if (origin == null || target == null) return false
        if (!target.host.equals(origin.host, ignoreCase = true)) return false
        if (target.scheme == origin.scheme) return target.port == origin.port
        return origin.scheme == "http" && target.scheme == "https"
    }
}
