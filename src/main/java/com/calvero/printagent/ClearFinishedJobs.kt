/*
 * Deletes finished, acknowledged jobs through the DAO and returns the count it reports.
 */
package com.calvero.printagent

import com.calvero.printagent.data.DatabaseProvider

suspend fun clearFinishedJobs(activity: MainActivity): Int {
    val dao = DatabaseProvider.get(activity).printDao(); return dao.clearFinishedAckedJobs()
}
