// Stand-in for the printer maker's SDK: keeps the image-conversion method, which EscCommand's
// stand-in converts alike.
package com.printer.sdk.command

object PrinterUtils {
    @Volatile
    var method: Int = 0
        private set

    fun setMethod(value: Int) {
        method = value
    }
}
