package com.calvero.printagent.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * DAO queries match status literally against QUEUED, PRINTING, FAILED_RETRYABLE, FAILED, SUCCEEDED
 * and CANCELLED; any other value is invisible to them.
 */
@Entity(tableName = "print_jobs")
data class PrintJobEntity(
    @PrimaryKey val id: String,
    val targetPrinterId: String?,
    val format: String,
    val kitchenId: String?,
    val payloadJson: String,
    val status: String,
    val attemptCount: Int,
    val nextAttemptAtEpochMs: Long,
    val createdAtEpochMs: Long,
    val updatedAtEpochMs: Long,
    // Last failure reason.
    val lastError: String? = null,
    val bytesDispatched: Boolean = false, // set once printing has started
    val statusAcked: Boolean = false,     // a terminal status has been acked by the server
)
