/*
 * Asks the DAO to retry a job, passing the current time, and returns the DAO's result.
 */
package com.calvero.printagent

import com.calvero.printagent.data.DatabaseProvider

suspend fun forceRetryPrinting(activity: MainActivity, id: String): Int {
    val dao = DatabaseProvider.get(activity).printDao(); return dao.forceRetryPrintingSafe(id, System.currentTimeMillis())
}
