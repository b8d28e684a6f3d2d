/*
 * Lists four printer states, from no printer at all to ready.
 */
package com.calvero.printagent.config

enum class PrinterUiState {
    NO_PRINTER,
    NO_RESPONSE,
    UNVERIFIED,
    READY,
}
