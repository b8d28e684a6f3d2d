/*
 * Room row for a configured printer. Formats and kitchen ids are stored as CSV strings, and
 * existing rows get connection and paperWidthSource from the PrinterFleetFields defaults when they
 * migrate from version 2.
 */
package com.calvero.printagent.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "printers")
data class PrinterEntity(
    @PrimaryKey val id: String,
    val name: String,
    val macAddress: String,
    val enabledFormatsCsv: String,
    val kitchenIdsCsv: String,
    val paperWidthMm: Int,
    val active: Boolean,
    val connection: String,
    val paperWidthSource: String,
)
