/*
 * Pairs the agent through a browser flow. A random verifier stays local, and only its SHA-256
 * challenge is posted to create a request. The returned code and link go to the caller for
 * display, and the redeem endpoint is then polled with the verifier until it answers 200. The
 * caller supplies the JSON field reader, the display callback and an active() check, which is
 * consulted before display and around each poll so that cancelling returns null rather than
 * throwing. All HTTP goes through post, which yields the status and body text.
 */
package com.calvero.printagent.pairing

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.security.SecureRandom

/**
 * Vinculación opcional por navegador: si el servidor responde 404/405 se lanza
 * [Unavailable] y queda el código de un solo uso del POS.
 */
object BrowserPairing {
    class Unavailable : IllegalStateException("El inicio por navegador aún no está habilitado en este entorno.")

    /**
     * Returns the body of the 200 redeem response, or null if active() turns false; every other
     * outcome throws.
     */
    fun authorize(
        platform: String,
        parse: (String, String) -> String?,
        showCode: (code: String, target: String) -> Unit,
        active: () -> Boolean,
    ): String? {
        require(platform == "android" || platform == "windows")
        /**
         * 32 random bytes become a 64-character lowercase hex verifier, and the challenge is the
         * hex SHA-256 of that text, so the server can later match the verifier it never received
         * up front.
         */
        val verifierBytes = ByteArray(32)
        SecureRandom().nextBytes(verifierBytes)
        val verifier = verifierBytes.hex()
        val challenge = MessageDigest.getInstance("SHA-256")
            .digest(verifier.toByteArray())
            .hex()
        verifierBytes.fill(0)

        val created = post(
            endpoint,
            """{"platform":"$platform","challenge":"$challenge"}""",
        )
        when (created.first) {
            404, 405 -> throw Unavailable()
            201 -> Unit
            else -> error("No se pudo iniciar la vinculación. Puedes usar el código del POS.")
        }
        /**
         * The id must be exactly 32 lowercase hex characters and the code 6 uppercase hex
         * characters; anything else aborts before the code is shown.
         */
        val id = parse(created.second, "id")?.takeIf { it.matches(Regex("[a-f0-9]{32}")) }
            ?: error("Tiendaria no devolvió una solicitud válida")
        val code = parse(created.second, "code")?.takeIf { it.matches(Regex("[0-9A-F]{6}")) }
            ?: error("Tiendaria no devolvió un código válido")
        if (!active()) return null
        showCode(code, "$origin/pos/configuracion/impresora-remota?pairing=$id")

        /**
         * 10 * 60 * 1_000_000_000 ns is ten minutes, which allows about 200 attempts with 3-second
         * sleeps.
         */
        val deadline = System.nanoTime() + 10 * 60 * 1_000_000_000L
        while (active() && System.nanoTime() < deadline) {
            Thread.sleep(3000)
            if (!active()) return null
            val redeemed = try {
                post("$endpoint/$id/redeem",
                    """{"verifier":"$verifier"}""")
            } catch (_: IOException) {
                // A network failure counts like a pending answer, and polling continues.
                continue
            }
            when (redeemed.first) {
                200 -> return redeemed.second
                // 202, 429 and 5xx keep waiting; 409 and every other status end the flow with an
                // error.
                202, 429, in 500..599 -> Unit
                409 -> error("La sede ya tiene un agente activo. Elige otra sede.")
                else -> error("La solicitud venció o dejó de estar disponible.")
            }
        }
        /**
         * Getting here while still active means the deadline passed.
         */
        if (active()) error("El código de vinculación venció.")
        return null
    }

    private fun post(url: String, body: String): Pair<Int, String> {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            // Redirects are not followed, so a 3xx status reaches the caller's error branch.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 8000
            connection.readTimeout = 10000
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.setRequestProperty("Accept", "application/json")
            connection.outputStream.use { it.write(body.toByteArray()) }
            val status = connection.responseCode
            // Non-2xx bodies come from errorStream, which can be null and then yields empty text.
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { reader ->
                val buffer = CharArray(8193)
                var length = 0
                while (length < buffer.size) {
                    val read = reader.read(buffer, length, buffer.size - length)
                    if (read < 0) break
                    length += read
                }
                if (length >= buffer.size) error("Respuesta de vinculación inválida")
                String(buffer, 0, length)
            }.orEmpty()
            return status to text
        } finally {
            connection.disconnect()
        }
    }

    private const val origin = "https://tiendaria.example"
    private const val endpoint = "$origin/api/v1/print_agent_pairings"
    private fun ByteArray.hex() = joinToString("") { "%02x".format(it.toInt() and 0xff) }
}
