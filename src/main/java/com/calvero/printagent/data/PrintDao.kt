package com.calvero.printagent.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface PrintDao {
    /**
     * REPLACE deletes and reinserts on an id conflict, so an upsert overwrites every column of
     * that printer.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertPrinter(printer: PrinterEntity)

    /**
     * ABORT throws on a duplicate job id; countJob can be used to check first.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insertJob(job: PrintJobEntity)

    /**
     * No ORDER BY, so when several printers are active, which one returns is unspecified.
     */
    @Query("SELECT * FROM printers WHERE active = 1 LIMIT 1")
    suspend fun firstActivePrinter(): PrinterEntity?

    @Query("SELECT * FROM printers WHERE active = 1")
    suspend fun activePrinters(): List<PrinterEntity>

    @Query("SELECT * FROM printers WHERE macAddress = :mac LIMIT 1")
    suspend fun printerByMac(mac: String): PrinterEntity?

    @Query("SELECT * FROM printers WHERE id = :id LIMIT 1")
    suspend fun printerById(id: String): PrinterEntity?

    @Query(
        "SELECT * FROM print_jobs " +
            "WHERE status IN ('QUEUED','FAILED_RETRYABLE') " +
            "AND nextAttemptAtEpochMs <= :now " +
            "ORDER BY createdAtEpochMs ASC LIMIT 1",
    )
    /**
     * Oldest due job first; rows whose nextAttemptAtEpochMs is still in the future are skipped.
     * Returns null when nothing is due.
     */
    suspend fun nextRunnableJob(now: Long): PrintJobEntity?

    @Query("UPDATE print_jobs SET status = :status, attemptCount = :attempts, nextAttemptAtEpochMs = :nextAttemptAt, updatedAtEpochMs = :updatedAt, lastError = :lastError WHERE id = :id")
    suspend fun updateJobStatus(
        id: String,
        status: String,
        attempts: Int,
        nextAttemptAt: Long,
        updatedAt: Long,
        lastError: String? = null,
    )

    @Query("SELECT * FROM print_jobs ORDER BY createdAtEpochMs DESC LIMIT :limit")
    suspend fun recentJobs(limit: Int): List<PrintJobEntity>

    /**
     * PRINTING counts as active here even though nextRunnableJob never picks it.
     */
    @Query("SELECT COUNT(*) FROM print_jobs WHERE status IN ('QUEUED','PRINTING','FAILED_RETRYABLE')")
    suspend fun countActiveJobs(): Int

    // Cancels only work that has not started printing. Returns rows affected
    // (0 if the job is already printing or settled).
    @Query(
        "UPDATE print_jobs SET status = 'CANCELLED', updatedAtEpochMs = :now WHERE id = :id " +
            "AND status IN ('QUEUED','FAILED_RETRYABLE')",
    )
    suspend fun cancelJob(id: String, now: Long): Int

    // Makes a stuck PRINTING row retryable, but only when bytesDispatched = 0,
    // i.e. printing never started. Returns rows affected (0 = not forceable).
    @Query(
        "UPDATE print_jobs SET status = 'FAILED_RETRYABLE', nextAttemptAtEpochMs = :now, " +
            "updatedAtEpochMs = :now WHERE id = :id AND status = 'PRINTING' " +
            "AND bytesDispatched = 0",
    )
    suspend fun forceRetryPrintingSafe(id: String, now: Long): Int

    // Marks stale PRINTING rows FAILED_RETRYABLE, but only those with
    // bytesDispatched = 0. Rows with bytesDispatched = 1 are left untouched.
    // Returns the number of rows recovered.
    @Query(
        "UPDATE print_jobs SET status = 'FAILED_RETRYABLE', nextAttemptAtEpochMs = :now, " +
            "lastError = :lastError, updatedAtEpochMs = :now " +
            "WHERE status = 'PRINTING' AND updatedAtEpochMs < :olderThan " +
            "AND bytesDispatched = 0",
    )
    suspend fun recoverStuckPrintingSafe(olderThan: Long, now: Long, lastError: String): Int

    // Fails stale PRINTING rows whose printing already started
    // (bytesDispatched = 1); these are never made retryable here.
    @Query(
        "UPDATE print_jobs SET status = 'FAILED', nextAttemptAtEpochMs = :maxNext, " +
            "lastError = :lastError, updatedAtEpochMs = :now " +
            "WHERE status = 'PRINTING' AND updatedAtEpochMs < :olderThan " +
            "AND bytesDispatched = 1",
    )
    /**
     * With the same olderThan as recoverStuckPrintingSafe, the two split stale PRINTING rows on
     * bytesDispatched, so together they settle every stale row.
     */
    suspend fun failStuckPrintingDispatched(olderThan: Long, now: Long, maxNext: Long, lastError: String): Int

    // Recently failed rows whose lastError matches the given pattern.
    @Query("SELECT * FROM print_jobs WHERE status = 'FAILED' AND updatedAtEpochMs >= :olderThan AND lastError LIKE :lastError")
    suspend fun recentlyFailedPartial(olderThan: Long, lastError: String): List<PrintJobEntity>

    // Force-fails a stuck PRINTING row; it is never re-run.
    @Query(
        "UPDATE print_jobs SET status = 'FAILED', nextAttemptAtEpochMs = :maxNext, " +
            "lastError = :lastError, updatedAtEpochMs = :now WHERE id = :id AND status = 'PRINTING'",
    )
    /**
     * Unlike the safe variants, this ignores bytesDispatched, so a row whose printing already
     * started is failed too. Returns 0 if the row is not PRINTING.
     */
    suspend fun forceFailPrinting(id: String, now: Long, maxNext: Long, lastError: String): Int

    // Latest failure reason of a FAILED job.
    @Query("SELECT lastError FROM print_jobs WHERE status = 'FAILED' ORDER BY updatedAtEpochMs DESC LIMIT 1")
    suspend fun latestJobError(): String?

    // Drops succeeded rows older than [beforeEpochMs] whose status has been acked.
    @Query(
        "DELETE FROM print_jobs WHERE status = 'SUCCEEDED' " +
            "AND statusAcked = 1 AND updatedAtEpochMs < :beforeEpochMs",
    )
    /**
     * Unacked succeeded rows survive regardless of age.
     */
    suspend fun purgeOlderAcked(beforeEpochMs: Long): Int

    // Recent-first history slice; read-only.
    @Query("SELECT * FROM print_jobs ORDER BY createdAtEpochMs DESC LIMIT :limit")
    suspend fun historyJobs(limit: Int): List<PrintJobEntity>

    // Drops up to [limit] of the oldest acked succeeded rows.
    @Query(
        "DELETE FROM print_jobs WHERE id IN (" +
            "SELECT id FROM print_jobs WHERE status = 'SUCCEEDED' " +
            "AND statusAcked = 1 ORDER BY updatedAtEpochMs ASC LIMIT :limit)",
    )
    /**
     * LIMIT sits in a subquery because SQLite accepts DELETE ... LIMIT only when built with a
     * special compile option.
     */
    suspend fun purgeOldestAcked(limit: Int): Int

    @Query("SELECT COUNT(*) FROM print_jobs")
    suspend fun countAllJobs(): Int

    // Requeues a failed or cancelled row with attempts and error cleared.
    @Query(
        "UPDATE print_jobs SET status = 'QUEUED', attemptCount = 0, nextAttemptAtEpochMs = 0, " +
            "lastError = NULL, statusAcked = 0, updatedAtEpochMs = :now " +
            "WHERE id = :id AND status IN ('FAILED','CANCELLED')",
    )
    /**
     * nextAttemptAtEpochMs = 0 makes the row due at once for nextRunnableJob; statusAcked = 0
     * means its next terminal status needs a new ack.
     */
    suspend fun retryJob(id: String, now: Long): Int

    // Drops FAILED/CANCELLED rows whose status has been acked.
    @Query("DELETE FROM print_jobs WHERE status IN ('FAILED','CANCELLED') AND statusAcked = 1")
    suspend fun clearFinishedAckedJobs(): Int

    /**
     * Returns 0 or 1, since id is the primary key.
     */
    @Query("SELECT COUNT(*) FROM print_jobs WHERE id = :id")
    suspend fun countJob(id: String): Int

    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insertOutbox(row: StatusOutboxEntity): Long

    /**
     * Pending rows come back in creation order; rows with equal createdAtEpochMs have no defined
     * order.
     */
    @Query("SELECT * FROM status_outbox ORDER BY createdAtEpochMs ASC LIMIT :limit")
    suspend fun pendingOutbox(limit: Int): List<StatusOutboxEntity>

    /**
     * Deleting an id that no longer exists is a no-op.
     */
    @Query("DELETE FROM status_outbox WHERE id = :id")
    suspend fun deleteOutbox(id: Long)

    @Query("SELECT COUNT(*) FROM status_outbox")
    suspend fun countOutbox(): Int

    // Marks the job's terminal status as acked by the server.
    @Query("UPDATE print_jobs SET statusAcked = 1, updatedAtEpochMs = :updatedAt WHERE id = :id")
    suspend fun markStatusAcked(id: String, updatedAt: Long)

    // Set once printing has started; it does not mean anything reached the paper.
    @Query("UPDATE print_jobs SET bytesDispatched = 1, updatedAtEpochMs = :updatedAt WHERE id = :id")
    suspend fun markBytesDispatched(id: String, updatedAt: Long)

    /**
     * status must match the stored string exactly, e.g. 'QUEUED'; SQLite compares case-sensitively
     * here.
     */
    @Query("SELECT COUNT(*) FROM print_jobs WHERE status = :status")
    suspend fun countByStatus(status: String): Int

    /**
     * Unlike nextRunnableJob, this includes PRINTING rows and ignores nextAttemptAtEpochMs.
     */
    @Query("SELECT * FROM print_jobs WHERE status IN ('QUEUED','FAILED_RETRYABLE','PRINTING') ORDER BY createdAtEpochMs ASC LIMIT :limit")
    suspend fun activeJobs(limit: Int): List<PrintJobEntity>
}
