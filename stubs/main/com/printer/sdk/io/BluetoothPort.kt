// Stand-in for the printer maker's Bluetooth port (a device): opens for any well-formed MAC and
// appends what is written to one file per MAC in the folder named by the system property
// "printer.standin.dir" (default target/printer-standin), so a run can read what the printer got.
package com.printer.sdk.io

import java.io.File
import java.io.IOException
import java.util.Vector

class BluetoothPort(private val mac: String) : PortManager() {
    private var file: File? = null

    override fun openPort(): Boolean {
        if (!MAC.matches(mac)) return false
        file = fileFor(mac).also { it.parentFile?.mkdirs() }
        return true
    }

    override fun closePort(): Boolean {
        file = null
        return true
    }

    @Throws(IOException::class)
    override fun writeDataImmediately(data: Vector<Byte>, offset: Int, length: Int) {
        val target = file ?: throw IOException("Puerto cerrado")
        target.appendBytes(ByteArray(length) { data[offset + it] })
    }

    companion object {
        private val MAC = Regex("(?:[0-9A-Fa-f]{2}:){5}[0-9A-Fa-f]{2}")

        fun fileFor(mac: String): File =
            File(System.getProperty("printer.standin.dir", "target/printer-standin"), mac.uppercase().replace(':', '-') + ".bin")
    }
}
