/*
 * Keeps the last MAX diagnostic messages in memory and mirrors them to shared preferences, one
 * "ms|message" line each. The stored history is loaded back lazily on first use.
 */
package com.calvero.printagent.status

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList

/** Últimos eventos relevantes para diagnóstico. */
object DiagnosticLog {
    private const val MAX = 40
    private const val PREFS = "calvero-print-diag"
    private const val KEY = "lines"

    data class Entry(val atMs: Long, val message: String)

    private val memory = CopyOnWriteArrayList<Entry>()
    private val timeFormat = SimpleDateFormat("HH:mm:ss", Locale.getDefault())

    fun init(context: Context) {
        /**
         * Loads only while memory is empty. add calls this first, so a new entry never overwrites
         * history that has not been loaded yet.
         */
        if (memory.isNotEmpty()) return
        val raw = context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY, "")
            .orEmpty()
        raw.lines()
            .filter { it.isNotBlank() }
            .takeLast(MAX)
            .forEach { line ->
                val parts = line.split('|', limit = 2)
                val at = parts.getOrNull(0)?.toLongOrNull() ?: 0L
                val msg = parts.getOrNull(1) ?: line
                memory.add(Entry(at, msg))
            }
    }

    fun add(context: Context, message: String) {
        init(context)
        val entry = Entry(System.currentTimeMillis(), message.take(200))
        memory.add(entry)
        // The oldest entries drop first, keeping at most 40.
        while (memory.size > MAX) {
            memory.removeAt(0)
        }
        persist(context)
    }

    /**
     * Lists entries newest first, showing only the time of day in the device locale.
     */
    fun lines(): List<String> =
        memory.map { e -> "${timeFormat.format(Date(e.atMs))}  ${e.message}" }.asReversed()

    fun clear(context: Context) {
        memory.clear()
        context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().remove(KEY).apply()
    }

    private fun persist(context: Context) {
        // Line breaks become spaces so each entry stays on one stored line.
        val raw = memory.joinToString("\n") { "${it.atMs}|${it.message.replace(Regex("[\r\n]+"), " ")}" }
        context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY, raw)
            .apply()
    }
}
