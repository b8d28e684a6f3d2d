package com.calvero.printagent.config

import android.content.Context
import android.content.SharedPreferences

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/**
 * All the persistent state the agent needs: where the upstream server lives,
 * who we are, and which local printer to use by default.
 *
 * Stored in EncryptedSharedPreferences backed by an Android Keystore key,
 * falling back to plain prefs if the Keystore is unavailable.
 */
class AgentConfig(context: Context) {

    /**
     * Each AgentConfig opens the prefs on construction, always with the application context.
     */
    private val prefs: SharedPreferences = createPrefs(context.applicationContext)

    // ── Device-level (pre-pair) ───────────────────────────────────────
    /** API base URL, normalized with [normalizeApiBaseUrl] on write. */
    var apiBaseUrl: String
        get() = prefs.getString(KEY_API_BASE_URL, "") ?: ""
        set(value) = prefs.edit().putString(KEY_API_BASE_URL, normalizeApiBaseUrl(value)).apply()

    /** ws(s)://host/cable. Derivada de apiBaseUrl si no llega explícita. */
    var websocketUrl: String
        get() = prefs.getString(KEY_WEBSOCKET_URL, "") ?: ""
        set(value) = prefs.edit().putString(KEY_WEBSOCKET_URL, value).apply()

    /**
     * Empty string means unset; isLinked() treats blank as not linked.
     */
    var agentId: String
        get() = prefs.getString(KEY_AGENT_ID, "") ?: ""
        set(value) = prefs.edit().putString(KEY_AGENT_ID, value).apply()

    var agentToken: String
        get() = prefs.getString(KEY_AGENT_TOKEN, "") ?: ""
        set(value) = prefs.edit().putString(KEY_AGENT_TOKEN, value).apply()

    var companyId: String
        get() = prefs.getString(KEY_COMPANY_ID, "") ?: ""
        set(value) = prefs.edit().putString(KEY_COMPANY_ID, value).apply()

    var locationId: String
        get() = prefs.getString(KEY_LOCATION_ID, "") ?: ""
        set(value) = prefs.edit().putString(KEY_LOCATION_ID, value).apply()

    var companyName: String
        get() = prefs.getString(KEY_COMPANY_NAME, "") ?: ""
        set(value) = prefs.edit().putString(KEY_COMPANY_NAME, value).apply()

    var locationName: String
        get() = prefs.getString(KEY_LOCATION_NAME, "") ?: ""
        set(value) = prefs.edit().putString(KEY_LOCATION_NAME, value).apply()

    /** Epoch ms of last link confirmation. 0 = none. */
    var linkedAtEpochMs: Long
        get() = prefs.getLong(KEY_LINKED_AT, 0L)
        set(value) = prefs.edit().putLong(KEY_LINKED_AT, value).apply()

    // ── Local printer ─────────────────────────────────────────────────
    var defaultPrinterMac: String
        get() = prefs.getString(KEY_DEFAULT_PRINTER_MAC, "") ?: ""
        set(value) = prefs.edit().putString(KEY_DEFAULT_PRINTER_MAC, value).apply()

    var defaultPrinterName: String
        get() = prefs.getString(KEY_DEFAULT_PRINTER_NAME, "") ?: ""
        set(value) = prefs.edit().putString(KEY_DEFAULT_PRINTER_NAME, value).apply()

    /**
     * Ancho de papel en mm, normalizado a 58/70/80. Default 80.
     */
    var paperWidthMm: Int
        get() {
            // Stored values are also bucketed on read: a raw 60 reads as 70 and 100 reads as 80.
            val v = prefs.getInt(KEY_PAPER_WIDTH_MM, 80)
            return when {
                v <= 58 -> 58
                v <= 70 -> 70
                else -> 80
            }
        }
        set(value) {
            // Rounds up to the next supported width: 50→58, 65→70, 72→80. Zero and negatives
            // become 58.
            val normalized = when {
                value <= 58 -> 58
                value <= 70 -> 70
                else -> 80
            }
            prefs.edit().putInt(KEY_PAPER_WIDTH_MM, normalized).apply()
        }

    /** Colas activadas. Default true. */
    var queuesEnabled: Boolean
        get() = prefs.getBoolean(KEY_QUEUES_ENABLED, true)
        set(value) = prefs.edit().putBoolean(KEY_QUEUES_ENABLED, value).apply()

    /** Sonido cuando llega un pedido nuevo. Default true. */
    var newTicketSoundEnabled: Boolean
        get() = prefs.getBoolean(KEY_NEW_TICKET_SOUND_ENABLED, true)
        set(value) = prefs.edit().putBoolean(KEY_NEW_TICKET_SOUND_ENABLED, value).apply()

    /** Custom sound URI for new tickets. Blank is read back as null. */
    var newTicketSoundUri: String?
        get() = prefs.getString(KEY_NEW_TICKET_SOUND_URI, null)?.ifBlank { null }
        set(value) = prefs.edit().putString(KEY_NEW_TICKET_SOUND_URI, value ?: "").apply()

    /** Vibración al llegar un pedido nuevo. Default true. */
    var newTicketVibrateEnabled: Boolean
        get() = prefs.getBoolean(KEY_NEW_TICKET_VIBRATE, true)
        set(value) = prefs.edit().putBoolean(KEY_NEW_TICKET_VIBRATE, value).apply()

    /** Sonido de aviso de fallo. Default true. */
    var failureSoundEnabled: Boolean
        get() = prefs.getBoolean(KEY_FAILURE_SOUND_ENABLED, true)
        set(value) = prefs.edit().putBoolean(KEY_FAILURE_SOUND_ENABLED, value).apply()

    /**
     * Modo de impresión remota. Por defecto IMAGE; cualquier otro valor se
     * guarda como TEXT.
     */
    var remotePrintMode: String
        get() = prefs.getString(KEY_REMOTE_PRINT_MODE, REMOTE_PRINT_MODE_IMAGE) ?: REMOTE_PRINT_MODE_IMAGE
        set(value) = prefs.edit().putString(
            KEY_REMOTE_PRINT_MODE,
            if (value == REMOTE_PRINT_MODE_IMAGE) REMOTE_PRINT_MODE_IMAGE else REMOTE_PRINT_MODE_TEXT
        ).apply()

    // ── Salud de impresora (para el heartbeat) ────────────────────────
    /** Epoch ms del último PRINT exitoso. 0 = nunca impreso. */
    var lastPrinterSuccessAtEpochMs: Long
        get() = prefs.getLong(KEY_LAST_PRINTER_OK_AT, 0L)
        set(value) = prefs.edit().putLong(KEY_LAST_PRINTER_OK_AT, value).apply()

    /**
     * Empty means no error; recordPrinterSuccess removes the key so it reads back empty.
     */
    var lastPrinterError: String
        get() = prefs.getString(KEY_LAST_PRINTER_ERROR, "") ?: ""
        set(value) = prefs.edit().putString(KEY_LAST_PRINTER_ERROR, value).apply()

    /**
     * 0 means no failure since the last success.
     */
    var lastPrinterFailureAtEpochMs: Long
        get() = prefs.getLong(KEY_LAST_PRINTER_FAIL_AT, 0L)
        set(value) = prefs.edit().putLong(KEY_LAST_PRINTER_FAIL_AT, value).apply()

    fun recordPrinterSuccess() {
        val now = System.currentTimeMillis()
        // A single edit keeps the success time and the cleared failure together. With the failure
        // at 0, printerUiState returns READY.
        prefs.edit()
            .putLong(KEY_LAST_PRINTER_OK_AT, now)
            .remove(KEY_LAST_PRINTER_ERROR)
            .remove(KEY_LAST_PRINTER_FAIL_AT)
            .apply()
    }

    /**
     * The last success time is left as is. A null message is stored as "".
     */
    fun recordPrinterFailure(message: String?) {
        prefs
            .edit()
            .putLong(KEY_LAST_PRINTER_FAIL_AT, System.currentTimeMillis())
            .putString(KEY_LAST_PRINTER_ERROR, message ?: "")
            .apply()
    }

    /**
     * Health para el heartbeat: true solo si [printerUiState] con [windowMs]
     * da READY.
     */
    fun printerOkForHeartbeat(windowMs: Long = 5 * 60_000L): Boolean =
        printerUiState(windowMs) == PrinterUiState.READY

    /** Estado de impresora para UI y heartbeat (una sola fuente de verdad). */
    fun printerUiState(windowMs: Long = 5 * 60_000L): PrinterUiState {
        // Matiz único: sin MAC de impresora local → “No hay impresora”.
        if (defaultPrinterMac.isBlank()) return PrinterUiState.NO_PRINTER

        // Example with a 5 min window: lastOk=1000 and lastFail=2000. At now=2000+4 min the state
        // is NO_RESPONSE. At now=2000+6 min it is READY again. Equal timestamps give READY.
        val now = System.currentTimeMillis()
        val lastOk = lastPrinterSuccessAtEpochMs
        val lastFail = lastPrinterFailureAtEpochMs

        if (lastOk > 0 && lastOk >= lastFail) return PrinterUiState.READY
        if (lastFail > 0 && (now - lastFail) <= windowMs) return PrinterUiState.NO_RESPONSE
        // A failure older than the window no longer hides an earlier success.
        if (lastOk > 0) return PrinterUiState.READY
        // Hay MAC pero nunca se logró un PRINT OK.
        return PrinterUiState.UNVERIFIED
    }

    /**
     * All six values must be non-blank. linkedAtEpochMs is not checked.
     */
    fun isLinked(): Boolean =
        agentToken.isNotBlank() &&
            agentId.isNotBlank() &&
            companyId.isNotBlank() &&
            locationId.isNotBlank() &&
            companyName.isNotBlank() &&
            locationName.isNotBlank()

    /**
     * Persist the full set of link credentials, names and server URLs.
     *
     * If [websocketUrl] is null/blank, it's derived from [apiBaseUrl] as
     * `ws(s)://host/cable` (https→wss, otherwise ws).
     */
    fun applyLink(
        agentId: String,
        agentToken: String,
        companyId: String,
        locationId: String,
        companyName: String?,
        locationName: String?,
        apiBaseUrl: String?,
        websocketUrl: String?,
    ) {
        // One edit writes every field together. Null names become "", which keeps isLinked()
        // false.
        prefs.edit()
            .putString(KEY_AGENT_ID, agentId)
            .putString(KEY_AGENT_TOKEN, agentToken)
            .putString(KEY_COMPANY_ID, companyId)
            .putString(KEY_LOCATION_ID, locationId)
            .putString(KEY_COMPANY_NAME, companyName.orEmpty())
            .putString(KEY_LOCATION_NAME, locationName.orEmpty())
            .putString(KEY_API_BASE_URL, normalizeApiBaseUrl(apiBaseUrl))
            .putString(
                KEY_WEBSOCKET_URL,
                websocketUrl?.takeIf { it.isNotBlank() } ?: deriveWebsocketUrl(apiBaseUrl),
            )
            .putLong(KEY_LINKED_AT, System.currentTimeMillis())
            .apply()
    }

    /**
     * Paso 1 del flujo 2 fases: staging de credenciales/URL ANTES del claim.
     * Borra company/location y KEY_LINKED_AT → isLinked() queda en false
     * hasta confirmClaim(). clearStagedCredentials() deshace las credenciales.
     */
    fun stageCredentials(
        agentId: String,
        agentToken: String,
        companyId: String,
        locationId: String,
        apiBaseUrl: String?,
        websocketUrl: String?,
    ) {
        // The names are removed, so isLinked() stays false until confirmClaim stores them.
        prefs.edit()
            .putString(KEY_AGENT_ID, agentId)
            .putString(KEY_AGENT_TOKEN, agentToken)
            .putString(KEY_COMPANY_ID, companyId)
            .putString(KEY_LOCATION_ID, locationId)
            .remove(KEY_COMPANY_NAME)
            .remove(KEY_LOCATION_NAME)
            .remove(KEY_LINKED_AT)
            .apply {
                // This apply is Kotlin's scope function on the editor. The trailing apply() is
                // what writes. A blank apiBaseUrl leaves both stored URLs untouched unless an
                // explicit websocketUrl is given.
                if (!apiBaseUrl.isNullOrBlank()) {
                    val normalized = normalizeApiBaseUrl(apiBaseUrl)
                    putString(KEY_API_BASE_URL, normalized)
                    if (websocketUrl.isNullOrBlank()) {
                        // The derivation applies only when no explicit websocket URL came in.
                        putString(KEY_WEBSOCKET_URL, deriveWebsocketUrl(normalized))
                    }
                }
                // An explicit websocket URL wins. If both arguments are blank, the previous
                // websocket URL is kept.
                if (!websocketUrl.isNullOrBlank()) putString(KEY_WEBSOCKET_URL, websocketUrl)
            }
            .apply()
    }

    /**
     * Paso 2 del flujo 2 fases: tras el PIN correcto. Guarda company/location y
     * KEY_LINKED_AT={now}. Si [agentId] o [websocketUrl] llegan no vacíos se
     * persisten también.
     */
    fun confirmClaim(
        companyName: String,
        locationName: String,
        agentId: String?,
        websocketUrl: String?,
    ) {
        // Nothing checks that credentials were staged first. Blank names are stored as given and
        // keep isLinked() false.
        prefs.edit()
            .putString(KEY_COMPANY_NAME, companyName)
            .putString(KEY_LOCATION_NAME, locationName)
            .putLong(KEY_LINKED_AT, System.currentTimeMillis())
            .apply {
                // A blank agentId keeps the one already staged.
                if (!agentId.isNullOrBlank()) putString(KEY_AGENT_ID, agentId)
                if (!websocketUrl.isNullOrBlank()) putString(KEY_WEBSOCKET_URL, websocketUrl)
            }
            .apply()
    }

    /** Borra la vinculación y las URLs del servidor. */
    fun clearLink() {
        // Printer, paper, sound, queue and printer-health keys survive this call.
        prefs.edit()
            .remove(KEY_AGENT_ID)
            .remove(KEY_AGENT_TOKEN)
            .remove(KEY_COMPANY_ID)
            .remove(KEY_LOCATION_ID)
            .remove(KEY_COMPANY_NAME)
            .remove(KEY_LOCATION_NAME)
            .remove(KEY_LINKED_AT)
            .remove(KEY_API_BASE_URL)
            .remove(KEY_WEBSOCKET_URL)
            .apply()
    }

    /**
     * Remove the link credentials and names, keeping the server URLs and the
     * printer/sound settings.
     */
    fun clearStagedCredentials() {
        // Server URLs, printer, paper and sound settings are kept.
        prefs.edit()
            .remove(KEY_AGENT_ID)
            .remove(KEY_AGENT_TOKEN)
            .remove(KEY_COMPANY_ID)
            .remove(KEY_LOCATION_ID)
            .remove(KEY_COMPANY_NAME)
            .remove(KEY_LOCATION_NAME)
            .remove(KEY_LINKED_AT)
            .apply()
    }

    /**
     * Borrado de los credenciales de vinculación Y de los ajustes de
     * impresora/sonido (vuelven a sus valores por defecto).
     */
    fun clearAllPairingData() {
        // Both edits reach the in-memory prefs in order, so reads right after this see both. Paper
        // width and printer-health keys are not reset.
        clearLink()
        // The values written here match the getters' defaults, so the result reads the same as
        // never set.
        prefs.edit()
            .remove(KEY_DEFAULT_PRINTER_MAC)
            .remove(KEY_DEFAULT_PRINTER_NAME)
            .putBoolean(KEY_QUEUES_ENABLED, true)
            .putBoolean(KEY_NEW_TICKET_SOUND_ENABLED, true)
            .remove(KEY_NEW_TICKET_SOUND_URI)
            .putBoolean(KEY_NEW_TICKET_VIBRATE, true)
            .putBoolean(KEY_FAILURE_SOUND_ENABLED, true)
            .putString(KEY_REMOTE_PRINT_MODE, REMOTE_PRINT_MODE_IMAGE)
            .apply()
    }

    companion object {
        /**
         * Renaming the file or any key below leaves existing stored values unread, and the getters
         * fall back to their defaults.
         */
        private const val PREFS_NAME = "agent-config-secure"
        private const val KEY_API_BASE_URL = "api-base-url"
        /** Modo remoto por defecto: imagen. */
        const val REMOTE_PRINT_MODE_IMAGE = "image"
        /** Modo remoto opcional: texto. */
        const val REMOTE_PRINT_MODE_TEXT = "text"
        private const val KEY_WEBSOCKET_URL = "websocket-url"
        private const val KEY_AGENT_ID = "agent-id"
        private const val KEY_AGENT_TOKEN = "agent-token"
        private const val KEY_COMPANY_ID = "company-id"
        private const val KEY_LOCATION_ID = "location-id"
        private const val KEY_COMPANY_NAME = "company-name"
        private const val KEY_LOCATION_NAME = "location-name"
        private const val KEY_LINKED_AT = "linked-at"
        private const val KEY_DEFAULT_PRINTER_MAC = "default-printer-mac"
        private const val KEY_DEFAULT_PRINTER_NAME = "default-printer-name"
        private const val KEY_PAPER_WIDTH_MM = "paper-width-mm"
        private const val KEY_QUEUES_ENABLED = "queues-enabled"
        private const val KEY_NEW_TICKET_SOUND_ENABLED = "new-ticket-sound-enabled"
        private const val KEY_NEW_TICKET_SOUND_URI = "new-ticket-sound-uri"
        private const val KEY_NEW_TICKET_VIBRATE = "new-ticket-vibrate"
        private const val KEY_FAILURE_SOUND_ENABLED = "failure-sound-enabled"
        private const val KEY_REMOTE_PRINT_MODE = "remote-print-mode"
        private const val KEY_LAST_PRINTER_OK_AT = "last-printer-ok-at"
        private const val KEY_LAST_PRINTER_ERROR = "last-printer-error"
        private const val KEY_LAST_PRINTER_FAIL_AT = "last-printer-fail-at"

        /** Recorta espacios y barras finales; sin esquema antepone http://. */
        fun normalizeApiBaseUrl(raw: String?): String {
            val cleaned = (raw ?: "").trim().trimEnd('/')
            if (cleaned.isBlank()) return ""
            return if (cleaned.contains("://")) cleaned else "http://$cleaned"
        }

        /**
         * Derive "ws(s)://host/cable" from an http(s) API base.
         *
         * - http://x  →  ws://x/cable
         * - https://x →  wss://x/cable
         * - blank     →  ""           (caller handles the empty case)
         */
        fun deriveWebsocketUrl(apiBaseUrl: String?): String {
            val base = normalizeApiBaseUrl(apiBaseUrl)
            if (base.isBlank()) return ""
            val wsBase = base.replace(Regex("^http", RegexOption.IGNORE_CASE), "ws")
            return "$wsBase/cable"
        }

        private fun createPrefs(context: Context): SharedPreferences {
            return try {
                // The master key lives in the Android Keystore.
                val masterKey = MasterKey.Builder(context)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build()
                // Pref names use deterministic AES256_SIV so the same key name always maps to the
                // same stored entry. Values use AES256_GCM. On any Exception, the fallback opens
                // the separate "agent-config" file, so values written to one file are not seen in
                // the other.
                EncryptedSharedPreferences.create(
                    context,
                    PREFS_NAME,
                    masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
                )
            } catch (e: Exception) {
                // Keystore unavailable: fall back to plain prefs rather than crashing.
                context.getSharedPreferences("agent-config", Context.MODE_PRIVATE)
            }
        }
    }
}
