package com.calvero.printagent

import com.calvero.printagent.data.DatabaseProvider

/**
 * Marca el trabajo [id] para reintento en la base local y devuelve el resultado del DAO.
 */
suspend fun MainActivity.retryJob(id: String): Int {
    val dao = DatabaseProvider.get(this).printDao()
    // Passes wall-clock epoch milliseconds, not a monotonic time.
    return dao.retryJob(id, System.currentTimeMillis())
}
