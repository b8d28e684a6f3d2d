/*
 * Reads the active job count from a DAO the caller supplies.
 */
package com.calvero.printagent

import com.calvero.printagent.data.PrintDao

suspend fun loadActiveCount(dao: PrintDao): Int = dao.countActiveJobs()
