// Stand-in for the printer maker's SDK (not served by any registry): builds plain ESC/POS bytes
// for the calls DigitalPosPrinterDriver makes, in call order, written from the ESC/POS command set.
package com.printer.sdk.command

import android.graphics.Bitmap
import android.graphics.Color
import java.nio.charset.Charset
import java.util.Vector

class EscCommand {
    enum class CODEPAGE(val value: Int) { WPC1252(16) }
    enum class JUSTIFICATION(val value: Int) { LEFT(0), CENTER(1), RIGHT(2) }
    enum class WIDTH_ZOOM(val value: Int) { MUL_1(0x00), MUL_2(0x10) }
    enum class HEIGHT_ZOOM(val value: Int) { MUL_1(0x00), MUL_2(0x01) }
    enum class ENABLE(val value: Int) { OFF(0), ON(1) }

    /** Every byte added so far, in order. */
    val command = Vector<Byte>()

    private fun add(vararg bytes: Int) = bytes.forEach { command.add(it.toByte()) }

    private fun add(bytes: ByteArray) = bytes.forEach { command.add(it) }

    fun addInitializePrinter() = add(0x1B, 0x40)

    fun addSelectCodePage(page: CODEPAGE) = add(0x1B, 0x74, page.value)

    fun addSelectJustification(justification: JUSTIFICATION) = add(0x1B, 0x61, justification.value)

    fun addSetCharcterSize(width: WIDTH_ZOOM, height: HEIGHT_ZOOM) = add(0x1D, 0x21, width.value or height.value)

    fun addTurnEmphasizedModeOnOrOff(enable: ENABLE) = add(0x1B, 0x45, enable.value)

    /** Throws for an unknown or blank charset name, as Charset.forName does. */
    fun addText(text: String, charsetName: String) = add(text.toByteArray(Charset.forName(charsetName)))

    fun addText(text: String) = addText(text, "windows-1252")

    fun addPrintAndFeedLines(lines: Byte) = add(0x1B, 0x64, lines.toInt())

    fun addCutAndFeedPaper(feed: Byte) = add(0x1D, 0x56, 66, feed.toInt())

    /** GS v 0: the bitmap scaled to [width] dots, one bit a dot, set for dark pixels. */
    fun addRastBitImage(bitmap: Bitmap, width: Int, mode: Int) {
        val image = if (bitmap.width == width) bitmap else {
            Bitmap.createScaledBitmap(bitmap, width, (bitmap.height * width / bitmap.width).coerceAtLeast(1), false)
        }
        val bytesPerRow = (width + 7) / 8
        val height = image.height
        add(0x1D, 0x76, 0x30, mode, bytesPerRow and 0xFF, bytesPerRow shr 8, height and 0xFF, height shr 8)
        val pixels = IntArray(width * height)
        image.getPixels(pixels, 0, width, 0, 0, width, height)
        for (y in 0 until height) {
            for (xByte in 0 until bytesPerRow) {
                var b = 0
                for (bit in 0 until 8) {
                    val x = xByte * 8 + bit
                    if (x < width && isDark(pixels[y * width + x])) b = b or (0x80 shr bit)
                }
                add(b)
            }
        }
    }

    /** Every conversion method is a plain threshold here. */
    fun addRastBitImageWithMethod(bitmap: Bitmap, width: Int, mode: Int, method: Int) =
        addRastBitImage(bitmap, width, mode)

    private fun isDark(color: Int): Boolean =
        Color.alpha(color) >= 128 && Color.red(color) + Color.green(color) + Color.blue(color) < 384
}
