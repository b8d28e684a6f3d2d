/*
 * Loads active jobs from the given DAO, passing 40 to activeJobs.
 */
package com.calvero.printagent

import com.calvero.printagent.data.PrintDao
import com.calvero.printagent.data.PrintJobEntity

suspend fun loadActiveJobs(dao: PrintDao): List<PrintJobEntity> = dao.activeJobs(40)
