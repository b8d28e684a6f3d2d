/*
 * Declares the Room database over printers, print jobs and a status outbox at schema version 3,
 * exposing a single DAO, and defines the two migrations that bring older files forward. The
 * migrations chain 1→2→3, so a version-1 file runs both of them in order.
 */
package com.calvero.printagent.data

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(
    entities = [PrinterEntity::class, PrintJobEntity::class, StatusOutboxEntity::class],
    version = 3,
    exportSchema = false,
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun printDao(): PrintDao

    companion object {
        val MIGRATION_1_2 =
            object : Migration(1, 2) {
                override fun migrate(db: SupportSQLiteDatabase) {
                    db.execSQL("ALTER TABLE print_jobs ADD COLUMN lastError TEXT")
                    // Existing rows get 0 (false) for bytesDispatched and statusAcked, so old jobs
                    // count as not started and not acked.
                    db.execSQL("ALTER TABLE print_jobs ADD COLUMN bytesDispatched INTEGER NOT NULL DEFAULT 0")
                    db.execSQL("ALTER TABLE print_jobs ADD COLUMN statusAcked INTEGER NOT NULL DEFAULT 0")
                    // IF NOT EXISTS keeps this statement from failing when the status_outbox table
                    // is already present.
                    db.execSQL(
                        """
                        CREATE TABLE IF NOT EXISTS status_outbox (
                          id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                          jobId TEXT NOT NULL,
                          status TEXT NOT NULL,
                          message TEXT,
                          attempt INTEGER NOT NULL,
                          createdAtEpochMs INTEGER NOT NULL
                        )
                        """.trimIndent(),
                    )
                }
            }

        val MIGRATION_2_3 =
            object : Migration(2, 3) {
                override fun migrate(db: SupportSQLiteDatabase) {
                    // Existing printers get the Bluetooth connection and the default paper-width
                    // source; the constants are written into the SQL text, so changing them
                    // changes what this migration stores.
                    db.execSQL("ALTER TABLE printers ADD COLUMN connection TEXT NOT NULL DEFAULT '${PrinterFleetFields.CONNECTION_BT}'")
                    db.execSQL("ALTER TABLE printers ADD COLUMN paperWidthSource TEXT NOT NULL DEFAULT '${PrinterFleetFields.PAPER_WIDTH_DEFAULT}'")
                }
            }
    }
}
