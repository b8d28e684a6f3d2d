/*
 * Returns the active job count from the DAO of the activity's database.
 */
package com.calvero.printagent

import com.calvero.printagent.data.DatabaseProvider

suspend fun countActiveJobs(activity: MainActivity): Int {
    val dao = DatabaseProvider.get(activity).printDao(); return dao.countActiveJobs()
}
