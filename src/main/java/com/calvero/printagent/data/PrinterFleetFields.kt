/*
 * String values for the printers table's connection and paperWidthSource columns. The 2→3
 * migration fills existing rows with the Bluetooth and default values.
 */
package com.calvero.printagent.data

object PrinterFleetFields {
    const val CONNECTION_BT = "bt"
    const val CONNECTION_USB = "usb"
    const val CONNECTION_SYSTEM = "system"

    const val PAPER_WIDTH_DEFAULT = "default"
    const val PAPER_WIDTH_DETECTED = "detected"
    const val PAPER_WIDTH_MANUAL = "manual"
}
