package com.calvero.printagent.printer

/**
 * Base de los errores de impresora.
 */
open class PrinterException(message: String, cause: Throwable? = null) :
    RuntimeException(message, cause)
