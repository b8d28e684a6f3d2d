package com.calvero.printagent.queue

/**
 * Despierta el worker de cola.
 */
object PrintQueueSignals {
    @Volatile
    var wake: (() -> Unit)? = null

    /**
     * Does nothing until a worker sets wake. The callback runs on the caller's thread.
     */
    fun requestWake() {
        wake?.invoke()
    }
}
