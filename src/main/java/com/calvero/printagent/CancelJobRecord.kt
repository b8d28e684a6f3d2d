/*
 * Cancels one print job and queues a status record for it.
 */
package com.calvero.printagent

import com.calvero.printagent.data.DatabaseProvider
import com.calvero.printagent.data.StatusOutboxEntity

suspend fun cancelJobRecord(activity: MainActivity, id: String) {
    // Queues the outbox row only when cancelJob reports a changed row, so an unknown id adds
    // nothing.
    val dao = DatabaseProvider.get(activity).printDao(); val changed = dao.cancelJob(id, System.currentTimeMillis()); if (changed > 0) { dao.insertOutbox(StatusOutboxEntity(jobId = id, status = "cancelled", message = "Cancelado en dispositivo", attempt = 0, createdAtEpochMs = System.currentTimeMillis())) }
}
