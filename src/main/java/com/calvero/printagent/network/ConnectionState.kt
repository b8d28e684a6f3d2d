package com.calvero.printagent.network

/**
 * Connection states, each with a user-facing label.
 */
enum class ConnectionState(val label: String) {
    /**
     * Labels are fixed Spanish strings, not localized resources.
     */
    NotConfigured("Sin vincular"),
    Connecting("Conectando…"),
    Open("Conectado a Tarvelo"),
    Closed("Desconectado"),
    Error("Sin conexión con Tarvelo"),
}
