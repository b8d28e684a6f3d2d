/*
 * Checks how DigitalPosPrinterDriver turns PrintPayload lines into printer bytes, which are read
 * back from PrinterTape under the printer's MAC, either as a readable tag string or as raw bytes.
 * Each case goes through print(), which clears that MAC's tape, sends one ticket and decodes what
 * was written, so each assertion sees only that ticket. The remote print mode and the paper width
 * are set through AgentConfig before printing, and they change the output.
 */
package com.calvero.printagent

import android.graphics.Bitmap
import android.graphics.Color
import android.util.Base64
import com.calvero.printagent.config.AgentConfig
import com.calvero.printagent.model.PrintLine
import com.calvero.printagent.model.PrintPayload
import com.calvero.printagent.printer.DigitalPosPrinterDriver
import com.calvero.printagent.printer.PrinterContentException
import com.calvero.printagent.printer.paperWidthMmToDots
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.GraphicsMode
import standin.PrinterTape

/** shared/JOBS.md 9: ticket rendering by DigitalPosPrinterDriver onto the printer stand-in. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PrinterDriverTest : AgentTestBase() {
    private val mac = "11:22:33:44:55:66"
    /**
     * Lazy, so the driver is built on first use from the app the base class provides.
     */
    private val driver by lazy { DigitalPosPrinterDriver(app) }

    private fun print(vararg lines: PrintLine): String {
        PrinterTape.clear(mac)
        driver.printTicket(mac, PrintPayload(jobId = "j", content = lines.toList()))
        return PrinterTape.readable(PrinterTape.bytes(mac))
    }

    /**
     * Encodes a solid-colour bitmap of the given size as Base64 PNG. NO_WRAP keeps line breaks out
     * of the string, so it fits in a PrintLine value.
     */
    private fun png(width: Int, height: Int, color: Int): String {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        val out = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }

    @Test
    fun textLinesBecomeEscPos() {
        val printed = print(
            PrintLine(value = "Mesa 4", align = "center", height = "large"),
            PrintLine(type = "separator"),
            PrintLine(value = "Total", align = "right", bold = true),
        )
        // A large height prints at double size and bold even though bold isn't set. Each line
        // restores bold and size after its text, and the separator is 32 dashes.
        assertEquals(
            "[INIT][CODEPAGE 16][ALIGN C][SIZE 2x2][BOLD ON]Mesa 4\n[BOLD OFF][SIZE 1x1]" +
                "[ALIGN C]--------------------------------\n" +
                "[ALIGN R][SIZE 1x1][BOLD ON]Total\n[BOLD OFF][FEED 2][CUT]",
            printed,
        )
        AgentConfig(app).remotePrintMode = AgentConfig.REMOTE_PRINT_MODE_TEXT
        // In text mode a plain line ends with a three-line feed and no cut after it, and the
        // accented text reaches the tape intact.
        assertTrue(print(PrintLine(value = "Café")).endsWith("Café\n[BOLD OFF][FEED 3]"))
    }

    @Test
    fun testPrint() {
        PrinterTape.clear(mac)
        driver.printTest(mac)
        assertTrue(PrinterTape.readable(PrinterTape.bytes(mac)).contains("[SIZE 2x2][BOLD ON]PRUEBA NORTEX\n"))
    }

    @Test
    fun imageModeSendsRasterRows() {
        print(PrintLine(type = "image", value = png(200, 50, Color.BLACK)))
        // 200 black pixels make 25 bytes a row (200 / 8). The 50 rows split into slices of 24, 24
        // and 2, so the total is 3 + 3 × 4 + 25 × 50 = 1265 bytes.
        val bytes = PrinterTape.bytes(mac)
        // Alignment, then 3 slices (24 + 24 + 2 rows) of 25 bytes a row, each with its 4-byte size.
        assertEquals(3 + 3 * 4 + 25 * 50, bytes.size)
        // Bytes 3 to 6 are the first slice's size, low byte first: 25 bytes wide and 24 rows high.
        assertEquals(listOf(25, 0, 24, 0), bytes.slice(3..6).map { it.toInt() })
        // Black pixels set every bit, so each of the first row's 25 bytes is 0xFF.
        assertTrue(bytes.drop(7).take(25).all { it == 0xFF.toByte() })
    }

    @Test
    fun textModeImagesAreRasterScaledToThePaper() {
        val config = AgentConfig(app)
        config.remotePrintMode = AgentConfig.REMOTE_PRINT_MODE_TEXT
        config.paperWidthMm = 58
        val raster = print(PrintLine(type = "image", value = png(600, 100, Color.BLACK)))
        // A 600 by 100 image is scaled to the 384 dots of 58 mm paper and keeps its ratio: 100 ×
        // 384 / 600 = 64 rows.
        assertEquals("[INIT][CODEPAGE 16][ALIGN L][RASTER 384x64][FEED 2][CUT]", raster)
        // An all-white image is refused with a content error instead of being printed as a blank
        // strip.
        val error = assertThrows(PrinterContentException::class.java) { print(PrintLine(type = "image", value = png(200, 50, Color.WHITE))) }
        assertTrue(error.message!!.startsWith("Imagen casi en blanco"))
        // The widths map to 384, 512 and 576 dots, and 112 mm paper is held at the same 576 as 80
        // mm.
        assertEquals(listOf(384, 512, 576, 576), listOf(58, 70, 80, 112).map(::paperWidthMmToDots))
    }
}
