/*
 * Adapts the statistics base class to orchestration reports by overriding two hooks. constructUrl
 * places the request name under the orchestration statistics path and adds the time window,
 * nNumber and the graph parameters. initReportTypes supplies the fixed list of report types, each
 * tagged with one of the title constants below and a unit.
 */
package com.fenmemex.mobilecore.admin.data

class OrchestrationsAPI : BaseRTStatisticsAPI() {
    /**
     * These titles are plain English constants rather than string resources, so they are not
     * localized. Each one is used once below as the second ReportType argument.
     */
    companion object {
        const val orchExecutionCount = "Total execution count"
        const val orchExecutionDuration = "Total execution duration"
        const val orchDistinctUsers = "Total active users count"

        const val topNProductsByAccess = "Top products for orchestrations by execution count"
        const val topNProductsByDuration = "Top products for orchestrations by execution duration"
        const val topNOrchestrationsByAccess = "Most active orchestrations by execution count"
        const val topNOrchestrationsByDuration = "Most active orchestrations by execution duration"
        const val topNOrchUsersByAccess = "Most active users by execution count"
        const val topNOrchUsersByDuration = "Most active users by execution duration"
        const val topNOrchNamespacesByAccess = "Most active namespaces by execution count"
        const val topNOrchNamespacesByDuration = "Most active namespaces by execution duration"
    }

    /**
     * Only startDate, endDate, tsType and graphType are read from params. The request is inserted
     * as-is into the path.
     */
    override fun constructUrl(request: String, params: StatisticsParams) : String {
        // The request is placed as a path segment under /orch/, and nNumber comes from
        // nNumber.
        return "/commonsvc/statistics/orch/$request?startDate=${params.startDate}&endDate=${params.endDate}&nNumber=$nNumber" +
                "&tsType=${params.tsType}&graphType=${params.graphType}"
    }

    /**
     * The first three entries pass false as the fourth argument and give no numberLabel. Every
     * TOP_N entry passes true and a numberLabel. Only the two namespace entries pass true as a
     * fifth positional argument, which the other entries leave at its default.
     */
    override fun initReportTypes(): List<ReportType> {
        return listOf(
                ReportType("ACCESS", orchExecutionCount, "Count", false),
                ReportType("DURATION", orchExecutionDuration, "Seconds", false),
                ReportType("USERS", orchDistinctUsers, "Count", false),
                ReportType("TOP_N_PRODUCTS_BY_ACCESS", topNProductsByAccess, "Count", true, numberLabel = "Number of Products"),
                ReportType("TOP_N_PRODUCTS_BY_DURATION", topNProductsByDuration, "Minutes", true, numberLabel = "Number of Products"),
                ReportType("TOP_N_ORCHESTRATIONS_BY_ACCESS", topNOrchestrationsByAccess, "Count", true, numberLabel = "Number of Orchestrations"),
                ReportType("TOP_N_ORCHESTRATIONS_BY_DURATION", topNOrchestrationsByDuration, "Minutes", true, numberLabel = "Number of Orchestrations"),
                ReportType("TOP_N_USERS_BY_ACCESS", topNOrchUsersByAccess, "Count", true, numberLabel = "Number of Users"),
                ReportType("TOP_N_USERS_BY_DURATION", topNOrchUsersByDuration, "Minutes", true, numberLabel = "Number of Users"),
                ReportType("TOP_N_NS_BY_ACCESS", topNOrchNamespacesByAccess, "Count", true, true, "Number of Namespaces"),
                ReportType("TOP_N_NS_BY_DURATION", topNOrchNamespacesByDuration, "Minutes", true, true, "Number of Namespaces")
        )
    }
}
