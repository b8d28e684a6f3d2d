// Part of the printer stand-in: reads back what BluetoothPort's stand-in stored for a printer, as
// text with each ESC/POS command as a short token and each raster image as its size.
package standin

import com.printer.sdk.io.BluetoothPort

object PrinterTape {
    fun bytes(mac: String): ByteArray = BluetoothPort.fileFor(mac).takeIf { it.exists() }?.readBytes() ?: ByteArray(0)

    fun clear(mac: String) {
        BluetoothPort.fileFor(mac).delete()
    }

    fun readable(data: ByteArray): String {
        val out = StringBuilder()
        var i = 0
        fun at(k: Int) = if (i + k < data.size) data[i + k].toInt() and 0xff else 0
        while (i < data.size) {
            val b = at(0)
            val token: String? = when {
                b == 0x1B && at(1) == 0x40 -> "[INIT]".also { i += 2 }
                b == 0x1B && at(1) == 0x74 -> "[CODEPAGE ${at(2)}]".also { i += 3 }
                b == 0x1B && at(1) == 0x61 -> "[ALIGN ${"LCR".getOrElse(at(2)) { '?' }}]".also { i += 3 }
                b == 0x1B && at(1) == 0x45 -> "[BOLD ${if (at(2) == 1) "ON" else "OFF"}]".also { i += 3 }
                b == 0x1B && at(1) == 0x64 -> "[FEED ${at(2)}]".also { i += 3 }
                b == 0x1D && at(1) == 0x21 -> "[SIZE ${(at(2) shr 4) + 1}x${(at(2) and 0x0f) + 1}]".also { i += 3 }
                b == 0x1D && at(1) == 0x56 -> "[CUT]".also { i += 4 }
                b == 0x1D && at(1) == 0x76 && at(2) == 0x30 -> {
                    val bytesPerRow = at(4) or (at(5) shl 8)
                    val rows = at(6) or (at(7) shl 8)
                    i += 8 + bytesPerRow * rows
                    "[RASTER ${bytesPerRow * 8}x$rows]"
                }
                b == 0x0A -> "\n".also { i++ }
                b >= 0x20 -> null
                else -> "[${"%02X".format(b)}]".also { i++ }
            }
            if (token != null) {
                out.append(token)
                continue
            }
            val start = i
            while (i < data.size && (data[i].toInt() and 0xff) >= 0x20) i++
            out.append(String(data, start, i - start, charset("windows-1252")))
        }
        return out.toString()
    }
}
