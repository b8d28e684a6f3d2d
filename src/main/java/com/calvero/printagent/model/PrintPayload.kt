/*
 * One print job keyed by jobId, with optional printer targets, a format defaulting to "client" and
 * an ordered list of lines.
 */
package com.calvero.printagent.model

data class PrintPayload(
    val jobId: String,
    val targetPrinterId: String? = null,
    val printerMac: String? = null,
    val format: String = "client",
    val kitchenId: String? = null,
    val content: List<PrintLine> = emptyList()
)
