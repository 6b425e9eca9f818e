/*
 * Holds one report's summary: identity, author, creation and last-run times, last runner, run
 * count and average execution time.
 */
package com.fenmemex.mobilecore.admin.data

class ReportData(val id: Int,
                 val name: String,
                 val author: String,
                 val createdDate: Long,
                 val lastExecutedDate: Long,
                 val lastExecutedBy: String,
                 val count: Int,
                 val avgExecTime: Double)
