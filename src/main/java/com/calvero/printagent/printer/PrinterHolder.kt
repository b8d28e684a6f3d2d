package com.calvero.printagent.printer

import android.content.Context

/**
 * Instancia única del driver, creada con el contexto de la aplicación.
 */
object PrinterHolder {
    @Volatile private var instance: DigitalPosPrinterDriver? = null

    fun get(context: Context): DigitalPosPrinterDriver = instance ?: synchronized(this) {
        instance ?: DigitalPosPrinterDriver(context.applicationContext).also { instance = it }
    }
}
