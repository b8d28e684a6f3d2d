/*
 * Lazily builds one process-wide database instance using double-checked locking, registers both
 * migrations, and recreates the file on a schema downgrade.
 */
package com.calvero.printagent.data

import android.content.Context
import androidx.room.Room

object DatabaseProvider {
    @Volatile
    private var database: AppDatabase? = null

    fun get(context: Context): AppDatabase =
        database ?: synchronized(this) {
            // Checked again inside the lock so that threads racing past the first null check build
            // only one instance; the application context avoids holding a shorter-lived context.
            database ?: Room.databaseBuilder(
                context.applicationContext,
                AppDatabase::class.java,
                "calvero-print-agent.db",
            )
                .addMigrations(
                    AppDatabase.MIGRATION_1_2,
                    AppDatabase.MIGRATION_2_3,
                )
                // Recreate the database on a downgrade instead of failing.
                .fallbackToDestructiveMigrationOnDowngrade()
                .build()
                .also { database = it }
        }
}
