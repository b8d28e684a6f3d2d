package com.calvero.printagent.printer

/** Fallo al escribir en la impresora. */
class PrinterWriteException(message: String, cause: Throwable? = null) :
    PrinterException(message, cause)
