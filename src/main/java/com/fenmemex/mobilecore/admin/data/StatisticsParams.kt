package com.fenmemex.mobilecore.admin.data

/**
 * A snapshot of the statistics request settings: the chosen report type among the offered ones,
 * the date range in millis, the grouping (totalBy, null where the request has none) among its
 * options, and the top-N number. graphType and tsType are the values the URLs carry.
 */
data class StatisticsParams(val reportType: ReportType,
                            val reportTypes: List<ReportType>,
                            val startDate: Long,
                            val endDate: Long,
                            val totalBy: DataPair? = null,
                            val totalByOptions: List<DataPair> = emptyList(),
                            val number: Int = BaseRTStatisticsAPI.DEFAULT_TOP_N_NUMBER) {
    val graphType: String
        get() = reportType.id

    val tsType: String?
        get() = totalBy?.value
}
