/*
 * Collects three queue figures from the activity's database for one refresh.
 */
package com.calvero.printagent

import com.calvero.printagent.data.DatabaseProvider
import com.calvero.printagent.data.PrintJobEntity

suspend fun refreshActiveQueueCount(activity: MainActivity): Triple<Int, Int, List<PrintJobEntity>> {
    val dao = DatabaseProvider.get(activity).printDao()
    // Triple order is active count, then the count of jobs in PRINTING status, then activeJobs
    // called with 5.
    return Triple(dao.countActiveJobs(), dao.countByStatus("PRINTING"), dao.activeJobs(5))
}
