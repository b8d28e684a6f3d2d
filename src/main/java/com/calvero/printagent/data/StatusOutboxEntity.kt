/*
 * Room row in the status_outbox table holding a job's status, optional message, attempt count and
 * creation time; id 0 lets Room assign the key.
 */
package com.calvero.printagent.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "status_outbox")
data class StatusOutboxEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val jobId: String,
    val status: String,
    val message: String?,
    val attempt: Int,
    val createdAtEpochMs: Long
)
