package com.calvero.printagent.printer

/** Falla de conexión con la impresora. */
class PrinterConnectionException(message: String, cause: Throwable? = null) :
    PrinterException(message, cause)
