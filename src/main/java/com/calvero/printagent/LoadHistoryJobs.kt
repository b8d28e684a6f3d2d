/*
 * Loads history jobs from the given DAO, passing 20 to historyJobs.
 */
package com.calvero.printagent

import com.calvero.printagent.data.PrintDao
import com.calvero.printagent.data.PrintJobEntity

suspend fun loadHistoryJobs(dao: PrintDao): List<PrintJobEntity> = dao.historyJobs(20)
