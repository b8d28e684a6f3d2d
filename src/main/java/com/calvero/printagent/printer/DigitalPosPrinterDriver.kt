/*
 * Drives a Bluetooth ESC/POS receipt printer through the printer SDK's port and command builder,
 * keeping at most one open port keyed by MAC address. A ticket becomes bytes in one of two ways:
 * hand-built raster bytes for the first image line when image mode is configured, or an EscCommand
 * holding an image or text lines plus a final feed and cut. Images are decoded from base64, scaled
 * to a byte-aligned width within the paper, thresholded to black and white, and rejected when
 * almost blank, with the reason kept in a shared hint for logs and exceptions. Bytes are then sent
 * in paced chunks, and any write IOException closes the port so the next call reconnects. Each
 * public instance method is synchronized, so a connect and its writes never interleave with
 * another caller's.
 */
package com.calvero.printagent.printer

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.util.Base64
import android.util.Log
import com.calvero.printagent.config.AgentConfig
import com.calvero.printagent.model.PrintLine
import com.calvero.printagent.model.PrintPayload
import com.printer.sdk.command.EscCommand
import com.printer.sdk.command.PrinterUtils
import com.printer.sdk.io.BluetoothPort
import com.printer.sdk.io.PortManager
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.Vector

/**
 * Owns the Bluetooth port; closing it, directly or through use, releases the port and forgets the
 * MAC.
 */
class DigitalPosPrinterDriver(private val context: Context) : AutoCloseable {
    /**
     * Read while building each ticket for the print mode and paper width, so a setting change
     * affects the next ticket.
     */
    private val config = AgentConfig(context.applicationContext)
    /**
     * Together with activeMac this is either both set for an open connection or both null after
     * close.
     */
    private var port: PortManager? = null
    private var activeMac: String? = null

    @Synchronized
    fun connect(printerMac: String) {
        // Reuse happens only for the same MAC with a port still held; forceReconnect clears both
        // so the next call reopens.
        if (activeMac == printerMac && port != null) return
        // Closing first releases a port opened for another MAC, and if openPort then fails the
        // driver stays closed before the throw.
        close()
        val bt = BluetoothPort(printerMac)
        if (!bt.openPort()) {
            throw PrinterConnectionException("No se pudo conectar por Bluetooth a $printerMac")
        }
        port = bt
        activeMac = printerMac
    }

    @Synchronized
    fun printEscPos(printerMac: String, bytes: ByteArray, onBeforeWrite: (() -> Unit)? = null) {
        // Sends caller-built bytes in a single unpaced write, unlike printTicket.
        connect(printerMac)
        val data = bytes.toVector()
        try {
            // The callback runs after connecting and inside the try, so an IOException it throws
            // is also wrapped and closes the port.
            onBeforeWrite?.invoke()
            // The lock is reentrant, so a callback that called close leaves port null and the
            // write is skipped without error.
            val p = port ?: return
            p.writeDataImmediately(data, 0, data.size)
        } catch (e: IOException) {
            close()
            throw PrinterWriteException("Fallo enviando datos a $printerMac", e)
        }
    }

    @Synchronized
    @Throws(IOException::class)
    fun printTicket(printerMac: String, payload: PrintPayload, onBeforeWrite: (() -> Unit)? = null) {
        connect(printerMac)
        // Built outside the try, so a PrinterContentException reaches the caller without closing
        // the port.
        val data = buildPrintData(payload)
        try {
            onBeforeWrite?.invoke()
            writeDataPaced(data)
        } catch (e: IOException) {
            close()
            throw PrinterWriteException("Fallo imprimiendo ${payload.jobId}", e)
        }
    }

    @Synchronized
    fun forceReconnect() {
        close()
    }

    @Synchronized
    @Throws(IOException::class)
    fun printTest(printerMac: String) {
        // The "local-test" job id makes buildPrintData and buildEscCommand ignore the configured
        // mode, so the test always goes through the EscCommand path that ends in a feed and cut.
        val payload = PrintPayload(
            jobId = "local-test",
            content = listOf(
                PrintLine(value = "PRUEBA NORTEX", align = "center", bold = true, height = "large"),
                PrintLine(value = "DIG-E200I Bluetooth", align = "center"),
                PrintLine(type = "separator"),
                PrintLine(value = "Conexion OK", align = "left"),
            ),
        )
        printTicket(printerMac, payload)
    }

    @Synchronized
    override fun close() {
        port?.closePort()
        port = null
        activeMac = null
    }

    /**
     * Ok carries finished raster bytes from the image-mode path, while ImagePrintResult.Ok means
     * the image was already appended to an EscCommand.
     */
    private sealed class ImageBytesResult {
        data class Ok(val bytes: ByteArray) : ImageBytesResult()
        data class BlankOrBad(val reason: String) : ImageBytesResult()
    }

    private sealed class ImagePrintResult {
        data object Ok : ImagePrintResult()
        data class BlankOrBad(val reason: String) : ImagePrintResult()
    }

    /**
     * Clearing the hint first makes any skip reason refer to this ticket. Only the first image
     * line is tried as raw raster; its bytes are sent as-is without the initialize, feed and cut
     * that buildEscCommand adds. If it fails, buildEscCommand may decode that same image again.
     */
    private fun buildPrintData(payload: PrintPayload): Vector<Byte> {
        val isTest = payload.jobId == "local-test"
        DiagnosticHint.lastImageSkip = null

        if (!isTest && config.remotePrintMode == AgentConfig.REMOTE_PRINT_MODE_IMAGE) {
            val rasterLine = payload.content.firstOrNull { isImageType(it.type) }
            if (rasterLine != null) {
                when (val res = tryBuildRasterBytes(rasterLine)) {
                    is ImageBytesResult.Ok -> return res.bytes.toVector()
                    is ImageBytesResult.BlankOrBad -> {
                        Log.w(
                            TAG,
                            "Imagen omitida (${res.reason}); fallback a texto si hay.",
                        )
                        DiagnosticHint.lastImageSkip = res.reason
                    }
                }
            }
        }

        return buildEscCommand(payload).command
    }

    /**
     * Text-compat mode prints only text lines and ignores images. Otherwise the first image that
     * renders wins and text is dropped; text prints only when no image did, and a ticket with
     * neither throws. For example, one nearly blank image plus two text lines logs the skip,
     * prints the two lines, then feeds and cuts.
     */
    private fun buildEscCommand(payload: PrintPayload): EscCommand {
        val esc = EscCommand()
        esc.addInitializePrinter()
        esc.addSelectCodePage(EscCommand.CODEPAGE.WPC1252)

        val imageLines = payload.content.filter { isImageType(it.type) }
        val textLines = payload.content.filter { line ->
            val t = line.type.lowercase()
            // Lines whose type is neither an image type nor text, separator or blank fall into
            // neither list and never print.
            t == "text" || t == "separator" || t.isBlank()
        }

        // With text mode but no text lines, this falls to the image branch instead.
        val useTextCompat = payload.jobId != "local-test" && config.remotePrintMode == AgentConfig.REMOTE_PRINT_MODE_TEXT

        when {
            useTextCompat && textLines.isNotEmpty() -> {
                Log.i(
                    TAG,
                    "Texto compatible ${payload.jobId}: ${textLines.size} lineas",
                )
                addTextLines(esc, textLines)
                // Text-compatible mode only feeds paper, without cutting
                esc.addPrintAndFeedLines(3.toByte())
                return esc
            }
            else -> {
                var printedImage = false
                for (imageLine in imageLines) {
                    when (val res = tryAddImageLine(esc, imageLine)) {
                        is ImagePrintResult.Ok -> {
                            printedImage = true
                            break
                        }
                        is ImagePrintResult.BlankOrBad -> {
                            Log.w(
                                TAG,
                                "Imagen omitida (${res.reason}); fallback a texto si hay.",
                            )
                            DiagnosticHint.lastImageSkip = res.reason
                        }
                    }
                }
                if (!printedImage) {
                    if (textLines.isNotEmpty()) {
                        addTextLines(esc, textLines)
                    } else {
                        // The message is the latest skip reason when one was recorded.
                        throw PrinterContentException(
                            DiagnosticHint.lastImageSkip ?: "Ticket sin imagen imprimible ni texto de respaldo",
                        )
                    }
                }
            }
        }

        esc.addPrintAndFeedLines(2.toByte())
        esc.addCutAndFeedPaper(0.toByte())
        return esc
    }

    private fun addTextLines(esc: EscCommand, lines: List<PrintLine>) {
        lines.forEach { line ->
            when (line.type.lowercase()) {
                "separator" -> {
                    esc.addSelectJustification(EscCommand.JUSTIFICATION.CENTER)
                    // A blank separator value prints the default dash rule, centered.
                    addPrinterText(esc, line.value.ifBlank { "--------------------------------" })
                }
                else -> addTextLine(esc, line)
            }
        }
    }

    /**
     * A nested object is one instance for the whole process, so every driver shares this hint and
     * the last write wins; volatile makes that write visible to other threads.
     */
    private object DiagnosticHint {
        @Volatile
        var lastImageSkip: String? = null
    }

    private fun addTextLine(esc: EscCommand, line: PrintLine) {
        val value = line.value
        // The base64 check runs before the length cut, so text caught by it aborts the whole
        // ticket instead of being replaced by the placeholder.
        if (value.length > 400 && looksLikeBase64Image(value)) {
            throw PrinterContentException(
                "Se recibio una imagen en base64 como texto. Actualiza la app Nortex Tickets.",
            )
        }
        if (value.length > 600) {
            esc.addSelectJustification(EscCommand.JUSTIFICATION.CENTER)
            esc.addText("[contenido omitido: demasiado largo]\n")
            return
        }
        val align = when (line.align.lowercase()) {
            "center" -> EscCommand.JUSTIFICATION.CENTER
            "right" -> EscCommand.JUSTIFICATION.RIGHT
            else -> EscCommand.JUSTIFICATION.LEFT
        }
        esc.addSelectJustification(align)

        // "large" and "double" both mean 2x width and height and force bold; size and emphasis are
        // reset afterwards so the next line starts at normal style.
        val large = line.height.equals("large", true) || line.height.equals("double", true)
        if (large) {
            esc.addSetCharcterSize(EscCommand.WIDTH_ZOOM.MUL_2, EscCommand.HEIGHT_ZOOM.MUL_2)
        } else {
            esc.addSetCharcterSize(EscCommand.WIDTH_ZOOM.MUL_1, EscCommand.HEIGHT_ZOOM.MUL_1)
        }
        val bold = line.bold || large
        esc.addTurnEmphasizedModeOnOrOff(if (bold) EscCommand.ENABLE.ON else EscCommand.ENABLE.OFF)
        addPrinterText(esc, value)
        esc.addTurnEmphasizedModeOnOrOff(EscCommand.ENABLE.OFF)
        if (large) {
            esc.addSetCharcterSize(EscCommand.WIDTH_ZOOM.MUL_1, EscCommand.HEIGHT_ZOOM.MUL_1)
        }
    }

    private fun addPrinterText(esc: EscCommand, text: String) {
        // Appending a newline makes every call end its own printed line.
        val payload = if (text.endsWith("\n")) text else "$text\n"
        // Each charset is tried in turn and the first addText that does not throw wins; only if
        // all throw does the transliterated text go out with the builder's default encoding.
        for (charset in listOf("", "windows-1252", "ISO-8859-1")) {
            try {
                esc.addText(payload, charset)
                return
            } catch (_: Throwable) {
            }
        }
        try {
            esc.addText(transliterateEs(payload))
        } catch (_: Throwable) {
            esc.addText(payload)
        }
    }

    private fun transliterateEs(s: String): String {
        val map = charArrayOf()
        val out = StringBuilder(s.length)
        for (c in s) {
            var mapped = c
            for (i in map.indices step 2) {
                if (c == map[i]) {
                    mapped = map[i + 1]
                    break
                }
            }
            out.append(mapped)
        }
        return out.toString()
    }

    /**
     * Both widths are clamped to 128..576 dots, and the requested width is used only when it
     * differs from the raw bitmap width by more than 48. For example, widthDots 384 with a
     * 400-wide image keeps 400; with a 1000-wide image it gives 384; no widthDots and a 100-wide
     * image gives 128.
     */
    private fun resolveTargetWidthDots(metaDots: Int?, bitmapWidth: Int): Int {
        val safeBmp = bitmapWidth.coerceIn(128, 576)

        if (metaDots == null) {
            return safeBmp
        }

        val safeMeta = metaDots.coerceIn(128, 576)

        val tolerance = 48
        return when {
            kotlin.math.abs(safeMeta - bitmapWidth) <= tolerance -> safeBmp
            else -> safeMeta
        }
    }

    /**
     * Keeps the aspect ratio, with height at least 1; for example, 800x1200 to 384 uses ratio 0.48
     * and gives 384x576. At the same width the source is returned, or an ARGB_8888 copy.
     */
    private fun scaleToWidth(src: Bitmap, targetWidth: Int): Bitmap {
        if (src.width == targetWidth) {
            return if (src.config == Bitmap.Config.ARGB_8888) {
                src
            } else {
                src.copy(Bitmap.Config.ARGB_8888, false)
            }
        }
        val ratio = targetWidth.toFloat() / src.width
        val targetHeight = (src.height * ratio).toInt().coerceAtLeast(1)
        return Bitmap.createScaledBitmap(src, targetWidth, targetHeight, true)
    }

    private fun isImageType(type: String): Boolean {
        return when (type.lowercase()) {
            "image", "jpeg", "jpg", "png", "raster" -> true
            else -> false
        }
    }

    /**
     * Returns null at each failure after recording why in the hint. On success every intermediate
     * bitmap is recycled and the caller owns the returned one; both callers recycle it in finally.
     */
    private fun decodeImageLine(line: PrintLine): Bitmap? {
        val b64 = line.value.trim()
        if (b64.isEmpty()) {
            DiagnosticHint.lastImageSkip = "Imagen vacia"
            return null
        }

        val bytes = try {
            Base64.decode(b64, Base64.DEFAULT)
        } catch (e: IllegalArgumentException) {
            DiagnosticHint.lastImageSkip = "Base64 invalido: ${e.message}"
            return null
        }

        val decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: run {
            DiagnosticHint.lastImageSkip = "No se pudo decodificar PNG/JPEG"
            return null
        }

        // Any resolved width wider than the paper's dot width is capped to it.
        val maxDots = paperWidthMmToDots(config.paperWidthMm)
        val requested = resolveTargetWidthDots(line.widthDots, decoded.width)
        val clamped = if (requested > maxDots) {
            Log.w(
                TAG,
                "widthDots=$requested > papel ${config.paperWidthMm}$maxDots dots); downscale",
            )
            maxDots
        } else {
            requested
        }
        // Round up to a whole number of bytes per row
        val targetWidth = (clamped + 7) / 8 * 8

        val resized = scaleToWidth(decoded, targetWidth)
        if (resized != decoded && !decoded.isRecycled) {
            decoded.recycle()
        }

        val result = toHighContrastBw(resized)
        if (resized != result && !resized.isRecycled) {
            resized.recycle()
        }
        return result
    }

    private fun isBlack(color: Int): Boolean {
        val r = Color.red(color)
        val g = Color.green(color)
        val b = Color.blue(color)
        // A channel sum below 384 means an average under 128; alpha is ignored because the input
        // is already pure black or white.
        return (r + g + b) < 384
    }

    private fun buildEscPosRasterBytes(bitmap: Bitmap, align: String): ByteArray {
        val out = ByteArrayOutputStream()
        out.write(byteArrayOf())
        out.write(byteArrayOf())
        val justByte = when (align.lowercase()) {
            "left" -> 0x00
            "right" -> 0x02
            else -> 0x01
        }.toByte()
        // ESC a n sets justification, where n is 0 for left, 1 for center and 2 for right.
        out.write(byteArrayOf(0x1B, 0x61, justByte))

        val width = bitmap.width
        val bytesPerRow = (width + 7) / 8
        // Rows are sent in slices of at most 24, each preceded by the width in bytes and the slice
        // height as low and high bytes. For example, a 384-wide, 50-row image gives 48 bytes per
        // row and slices of 24, 24 and 2.
        val maxSliceHeight = 24

        var y = 0
        while (y < bitmap.height) {
            val sliceHeight = minOf(maxSliceHeight, bitmap.height - y)
            out.write(byteArrayOf())
            out.write(bytesPerRow and 0xFF)
            out.write((bytesPerRow shr 8) and 0xFF)
            out.write(sliceHeight and 0xFF)
            out.write((sliceHeight shr 8) and 0xFF)

            for (row in y until y + sliceHeight) {
                for (xByte in 0 until bytesPerRow) {
                    var b = 0
                    for (bit in 0 until 8) {
                        val x = xByte * 8 + bit
                        if (x >= width) continue
                        if (isBlack(bitmap.getPixel(x, row))) {
                            // Pixels are packed most significant bit first, so x = 8k + 3 sets bit
                            // 0x10 of byte k.
                            b = b or (0x80 shr bit)
                        }
                    }
                    out.write(b)
                }
            }
            y += sliceHeight
        }

        out.write(byteArrayOf())
        out.write(byteArrayOf())
        out.write(byteArrayOf())
        return out.toByteArray()
    }

    private fun tryBuildRasterBytes(line: PrintLine): ImageBytesResult {
        val bmp = decodeImageLine(line) ?: return ImageBytesResult.BlankOrBad(
            DiagnosticHint.lastImageSkip ?: "No se pudo preparar la imagen",
        )

        try {
            val whiteRatio = measureWhiteRatio(bmp)
            Log.i(
                TAG,
                "Raster RAW ${bmp.width}${bmp.height} negro=${"".format((1f - whiteRatio) * 100)}%",
            )
            // More than 97 percent white counts as blank; for example, a ratio of 0.98 is rejected
            // before any bytes are built.
            if (whiteRatio > 0.97f) {
                return ImageBytesResult.BlankOrBad(
                    "Imagen casi en blanco (${"".format(whiteRatio * 100)}% blanco, ${bmp.width}${bmp.height})",
                )
            }
            return ImageBytesResult.Ok(buildEscPosRasterBytes(bmp, line.align))
        } finally {
            if (!bmp.isRecycled) bmp.recycle()
        }
    }

    /**
     * Writes 512-byte chunks with a 35 ms pause between them, then waits for the printer to drain.
     * For example, 10000 bytes go out as 19 full chunks plus 272 bytes with 19 pauses; the wait of
     * 10000/1024 = 9 is raised to the 400 ms floor, and the 2500 cap is reached only at 2,560,000
     * bytes.
     */
    private fun writeDataPaced(data: Vector<Byte>) {
        val p = port ?: throw IOException("Puerto Bluetooth cerrado")
        var offset = 0
        while (offset < data.size) {
            val chunk = minOf(PACED_WRITE_BYTES, data.size - offset)
            p.writeDataImmediately(data, offset, chunk)
            offset += chunk
            if (offset < data.size) {
                try {
                    Thread.sleep(PACED_WRITE_DELAY_MS)
                } catch (e: InterruptedException) {
                    // Restores the interrupt flag and turns it into an IOException so printTicket
                    // closes the port and wraps the error.
                    Thread.currentThread().interrupt()
                    throw IOException("Envio interrumpido")
                }
            }
        }
        val drainMs = (data.size / 1024L)
            .coerceIn(400L, 2500L)
        try {
            Thread.sleep(drainMs)
        } catch (e: InterruptedException) {
            Thread.currentThread().interrupt()
            throw IOException("Espera de impresion interrumpida")
        }
    }

    /**
     * Nothing is added to the EscCommand until decoding and the blank check pass, so a skipped
     * image leaves no partial output before the text fallback.
     */
    private fun tryAddImageLine(esc: EscCommand, line: PrintLine): ImagePrintResult {
        val bmp = decodeImageLine(line) ?: return ImagePrintResult.BlankOrBad(
            DiagnosticHint.lastImageSkip ?: "No se pudo preparar la imagen",
        )
        try {
            val whiteRatio = measureWhiteRatio(bmp)
            val dots = bmp.width
            Log.i(
                TAG,
                "Raster ${bmp.width}${bmp.height} dots=$dots negro=${"".format((1f - whiteRatio) * 100)}%",
            )
            if (whiteRatio > 0.97f) {
                return ImagePrintResult.BlankOrBad(
                    "Imagen casi en blanco (${"".format(whiteRatio * 100)}% blanco, ${bmp.width}${bmp.height})",
                )
            }
            val justify = when (line.align.lowercase()) {
                "left" -> EscCommand.JUSTIFICATION.LEFT
                "right" -> EscCommand.JUSTIFICATION.RIGHT
                else -> EscCommand.JUSTIFICATION.CENTER
            }
            esc.addSelectJustification(justify)

            try {
                // Best effort: a failure is only logged and slicing continues.
                PrinterUtils.setMethod(2)
            } catch (e: Throwable) {
                Log.w(TAG, "PrinterUtils setMethod: ${e.message}")
            }

            // Slices of up to 240 rows are cut as separate bitmaps; for example, 900 rows give
            // 240, 240, 240 and 180. Each slice falls back to the plain raster call if the method
            // variant throws, and is recycled either way.
            val maxSliceHeight = 240
            var y = 0
            while (y < bmp.height) {
                val sliceH = minOf(maxSliceHeight, bmp.height - y)
                val slice = Bitmap.createBitmap(bmp, 0, y, bmp.width, sliceH)
                try {
                    esc.addRastBitImageWithMethod(slice, bmp.width, 0, 2)
                } catch (_: Throwable) {
                    esc.addRastBitImage(slice, bmp.width, 0)
                } finally {
                    if (!slice.isRecycled) slice.recycle()
                }
                y += sliceH
            }
            return ImagePrintResult.Ok
        } finally {
            if (!bmp.isRecycled) bmp.recycle()
        }
    }

    /**
     * Pixels with alpha below 16 become white so transparent backgrounds do not print. Weighted
     * luminance under 200 becomes black, so light greys print dark: (180,180,180) gives 180 and
     * turns black, (220,220,220) stays white.
     */
    private fun toHighContrastBw(src: Bitmap): Bitmap {
        val w = src.width
        val h = src.height
        val out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val pixels = IntArray(w * h)
        src.getPixels(pixels, 0, w, 0, 0, w, h)
        val threshold = 200
        for (i in pixels.indices) {
            val c = pixels[i]
            val alpha = (c ushr 24) and 0xFF
            if (alpha < 16) {
                pixels[i] = Color.WHITE
                continue
            }
            val r = (c shr 16) and 0xFF
            val g = (c shr 8) and 0xFF
            val b = c and 0xFF
            val lum = (r * 30 + g * 59 + b * 11) / 100
            pixels[i] = if (lum < threshold) Color.BLACK else Color.WHITE
        }
        out.setPixels(pixels, 0, w, 0, 0, w, h)
        return out
    }

    /**
     * Samples about a 64 by 64 grid, with steps of at least 1, and counts a channel sum above 600
     * as white; a 384-wide image uses stepX 6, giving 64 samples per row. An empty bitmap counts
     * as fully white, so it is rejected as blank.
     */
    private fun measureWhiteRatio(bmp: Bitmap): Float {
        val w = bmp.width
        val h = bmp.height
        if (w <= 0 || h <= 0) return 1f
        val stepX = (w / 64).coerceAtLeast(1)
        val stepY = (h / 64).coerceAtLeast(1)
        var white = 0
        var total = 0
        var y = 0
        while (y < h) {
            var x = 0
            while (x < w) {
                val c = bmp.getPixel(x, y)
                val r = (c shr 16) and 0xFF
                val g = (c shr 8) and 0xFF
                val b = c and 0xFF
                if ((r + g + b) > 600) white++
                total++
                x += stepX
            }
            y += stepY
        }
        return if (total == 0) 1f else white.toFloat() / total
    }

    /**
     * The SDK write calls take a Vector of boxed bytes, so each byte is copied in.
     */
    private fun ByteArray.toVector(): Vector<Byte> {
        val vector = Vector<Byte>(size)
        forEach { vector.add(it) }
        return vector
    }

    companion object {
        private const val TAG = "DigitalPosPrinter"
        /**
         * Chunk size and inter-chunk pause used by writeDataPaced.
         */
        private const val PACED_WRITE_BYTES = 512
        private const val PACED_WRITE_DELAY_MS = 35L

        fun looksLikeBase64Image(value: String): Boolean {
            val trimmed = value.trim().replace("\n", "")
            // Newlines are removed first so wrapped base64 is measured as one run; anything under
            // 64 characters is never treated as an image.
            if (trimmed.length < 64) return false
            if (trimmed.startsWith("")) return true
            if (trimmed.startsWith("iVBOR")) return true
            if (trimmed.startsWith("")) return true
            if (trimmed.endsWith("=") && trimmed.length > 2000) {
                return trimmed.all { it.isLetterOrDigit() || it == '+' || it == '/' || it == '=' }
            }
            return false
        }
    }
}
