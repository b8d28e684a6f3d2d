/*
 * Keeps one immutable Snapshot of network, WebSocket and heartbeat state in an atomic reference,
 * which each setter replaces whole through update. After each replacement, update calls every
 * registered listener on the caller's thread. Listeners get no argument and read the new state
 * with snapshot() or health().
 */
package com.calvero.printagent.status

import com.calvero.printagent.network.ConnectionState
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicReference

/**
 * Estado agregado en memoria para UI en tiempo casi real (sin depender solo del WebSocket).
 */
object AgentStatusHub {
    /**
     * Defaults describe an agent assumed reachable until a setter reports otherwise.
     */
    data class Snapshot(
        val networkAvailable: Boolean = true,
        val websocket: ConnectionState = ConnectionState.NotConfigured,
        val heartbeatOk: Boolean = true,
        val hint: String = "",
        val updatedAtMs: Long = System.currentTimeMillis(),
        val lastHeartbeatOkAtMs: Long = 0L,
        val lastHeartbeatFailAtMs: Long = 0L,
    )

    enum class Health {
        NOT_LINKED,
        NO_NETWORK,
        RECONNECTING,
        ONLINE,
        PAUSED,
    }

    private val snapshotRef = AtomicReference(Snapshot())
    private val listeners = CopyOnWriteArrayList<() -> Unit>()

    fun snapshot(): Snapshot = snapshotRef.get()

    fun setNetworkAvailable(available: Boolean) {
        update {
            it.copy(
                networkAvailable = available,
                hint = when {
                    !available -> "Sin internet. Revisa el Wi‑Fi o los datos."
                    it.heartbeatOk -> ""
                    else -> it.hint
                },
            )
        }
    }

    fun setWebsocket(state: ConnectionState) {
        update { it.copy(websocket = state) }
    }

    fun setHeartbeatOk(ok: Boolean, detail: String? = null) {
        update {
            val now = System.currentTimeMillis()
            it.copy(
                heartbeatOk = ok,
                hint = when {
                    ok -> ""
                    !detail.isNullOrBlank() -> detail
                    else -> "Calvero no responde. Revisa la conexión a internet."
                },
                lastHeartbeatOkAtMs = if (ok) now else it.lastHeartbeatOkAtMs,
                lastHeartbeatFailAtMs = if (!ok) now else it.lastHeartbeatFailAtMs,
            )
        }
    }

    fun clearHints() {
        update { it.copy(hint = "") }
    }

    /**
     * Stores an equal snapshot with a new updatedAtMs, only so listeners re-read state held
     * elsewhere.
     */
    fun bump() {
        update { it.copy() }
    }

    fun health(
        linked: Boolean,
        queuesEnabled: Boolean,
    ): Health {
        // Checks run in priority order. For example, a linked, enabled agent with network, a
        // failed heartbeat and an Open socket reports ONLINE, not RECONNECTING.
        if (!linked) return Health.NOT_LINKED
        if (!queuesEnabled) return Health.PAUSED
        val s = snapshot()
        if (!s.networkAvailable) return Health.NO_NETWORK
        if (s.heartbeatOk || s.websocket == ConnectionState.Open) return Health.ONLINE
        return Health.RECONNECTING
    }

    fun addListener(listener: () -> Unit) {
        listeners.add(listener)
    }

    fun removeListener(listener: () -> Unit) {
        listeners.remove(listener)
    }

    private fun update(block: (Snapshot) -> Snapshot) {
        // If another thread swapped the snapshot in the meantime, the compare-and-set fails and
        // block runs again on the newer value, so block must have no side effects.
        while (true) {
            val cur = snapshotRef.get()
            val next = block(cur).copy(updatedAtMs = System.currentTimeMillis())
            if (snapshotRef.compareAndSet(cur, next)) break
        }
        // A throwing listener is skipped so the remaining ones still run.
        listeners.forEach { runCatching { it() } }
    }
}
