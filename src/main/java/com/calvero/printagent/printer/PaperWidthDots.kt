package com.calvero.printagent.printer

/** Ancho de papel en mm a puntos: hasta 58→384, hasta 70→512, mayor→576. */
fun paperWidthMmToDots(mm: Int): Int = when {
    // For example, 80 mm paper maps to 576 dots.
    mm <= 58 -> 384
    mm <= 70 -> 512
    else -> 576
}
