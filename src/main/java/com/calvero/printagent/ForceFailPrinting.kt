/*
 * Forces a job to failed and queues a matching outbox record.
 */
package com.calvero.printagent

import com.calvero.printagent.data.DatabaseProvider
import com.calvero.printagent.data.StatusOutboxEntity

suspend fun forceFailPrinting(activity: MainActivity, id: String, msg: String): Long {
    // The outbox row is queued whatever forceFailPrinting matched, and the value returned is
    // insertOutbox's result.
    val dao = DatabaseProvider.get(activity).printDao(); dao.forceFailPrinting(id, System.currentTimeMillis(), Long.MAX_VALUE, msg); return dao.insertOutbox(StatusOutboxEntity(jobId = id, status = "failed", message = msg, attempt = 0, createdAtEpochMs = System.currentTimeMillis()))
}
