// Stand-in for the printer maker's SDK: the port contract the driver writes through.
package com.printer.sdk.io

import java.io.IOException
import java.util.Vector

abstract class PortManager {
    abstract fun openPort(): Boolean

    abstract fun closePort(): Boolean

    @Throws(IOException::class)
    abstract fun writeDataImmediately(data: Vector<Byte>, offset: Int, length: Int)
}
