/*
 * Drives MainActivity through the screen to pair by browser code and by POS code, and to unlink
 * with and without clearing settings. Errors from the StoreServer and from a MockWebServer on
 * local port 443 must appear as on-screen text, and a refused link must leave no token staged.
 */
package com.calvero.printagent

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import standin.StoreServer

/** shared/JOBS.md 3, 4 and 5: pairing and unlinking from MainActivity. */
class PairingScreenTest : AgentTestBase() {
    private fun open() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun browserCode(activity: MainActivity): String {
        tap(activity, "Vincular con el navegador")
        waitUntil(what = "code") { screen(activity).contains("Código: ") }
        // Takes the six uppercase hex characters after "Código: " from the visible text.
        return Regex("Código: ([0-9A-F]{6})").find(screen(activity))!!.groupValues[1]
    }

    @Test
    fun browserPairingLinksAndStartsTheService() {
        // Touching `server` starts it before the activity requests a code.
        val activity = open().also { server }
        server.approve(browserCode(activity), "loc-2")
        waitUntil(what = "service") { device.service != null }
        assertTrue(config.isLinked())
        assertTrue(screen(activity).contains("Tienda Demo · Norte"))
    }

    @Test
    fun browserPairingErrorsAreShown() {
        // Linking loc-1 and then clearing only the local link leaves an agent active there, so
        // approving loc-1 again is refused with the "sede ya tiene un agente" message.
        link("loc-1")
        config.clearLink()
        val activity = open()
        server.approve(browserCode(activity), "loc-1")
        waitUntil(what = "409") { screen(activity).contains("La sede ya tiene un agente activo. Elige otra sede.") }
        assertFalse(config.isLinked())
        server.close()

        // The two answers are used in order: the 404 gives the "not enabled" message, and the 201
        // with an id that is not accepted gives the invalid-request message.
        MockWebServer().apply { useHttps(StoreServer.tlsSocketFactory(), false) }.use { pairing ->
            pairing.enqueue(MockResponse().setResponseCode(404))
            pairing.enqueue(MockResponse().setResponseCode(201).setBody("""{"id":"../x","code":"ABC123"}"""))
            pairing.start(java.net.InetAddress.getByName("127.0.0.1"), 443)
            tap(activity, "Vincular con el navegador")
            waitUntil(what = "unavailable") { screen(activity).contains("El inicio por navegador aún no está habilitado en este entorno.") }
            // After the failure the POS pairing button is still shown, so the screen stays in its
            // unlinked state.
            assertTrue(screen(activity).contains("Vincular con código del POS"))
            tap(activity, "Vincular con el navegador")
            waitUntil(what = "bad answer") { screen(activity).contains("Tiendaria no devolvió una solicitud válida") }
        }
    }

    @Test
    fun posCodeLinksOnceAndEmptyCodeStagesNothing() {
        val activity = open()
        tap(activity, "Vincular con código del POS")
        assertTrue(screen(activity).contains("Escribe el código del POS"))
        // An empty code stages nothing, so the token is still empty.
        assertEquals("", config.agentToken)

        val code = server.issuePosCode("loc-1")
        type(activity, "Código del POS", code)
        tap(activity, "Vincular con código del POS")
        waitUntil(what = "service") { device.service != null }
        assertTrue(screen(activity).contains("Vinculado con Tienda Demo · Centro"))

        tap(activity, "Desvincular")
        // Reusing a spent code is refused. link() then clears the staged token, which the next two
        // assertions check.
        type(activity, "Código del POS", code)
        tap(activity, "Vincular con código del POS")
        waitUntil(what = "refused") { screen(activity).contains("Este código ya se usó") }
        assertEquals("", config.agentToken)
        assertFalse(config.isLinked())
    }

    @Test
    fun unlinkKeepsOrClearsTheSettings() {
        link()
        config.defaultPrinterMac = "AA:00:00:00:00:03"
        app.startService(android.content.Intent(app, com.calvero.printagent.service.PrintAgentService::class.java))
        device.pump()
        val activity = open()
        tap(activity, "Desvincular")
        // Tapping "Desvincular" stops the service and keeps the saved printer MAC. "Desvincular y
        // borrar ajustes" below also clears that MAC.
        assertEquals(null, device.service)
        assertFalse(config.isLinked())
        assertEquals("AA:00:00:00:00:03", config.defaultPrinterMac)
        assertTrue(screen(activity).contains("Vincular con el navegador"))

        link("loc-2")
        tap(open(), "Desvincular y borrar ajustes")
        assertFalse(config.isLinked())
        assertEquals("", config.defaultPrinterMac)
    }
}
