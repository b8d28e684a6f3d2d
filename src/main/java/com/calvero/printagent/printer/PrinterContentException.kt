package com.calvero.printagent.printer

/** Contenido que la impresora no puede procesar. */
class PrinterContentException(message: String, cause: Throwable? = null) :
    PrinterException(message, cause)
