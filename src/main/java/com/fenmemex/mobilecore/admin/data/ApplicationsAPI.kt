/*
 * Supplies the application-statistics variant of the shared statistics loader: the report types it
 * offers and the URL pattern for its requests. The base class calls initReportTypes to build its
 * visible list and calls constructUrl before each header or data load, then appends filter
 * parameters to the result.
 */
package com.fenmemex.mobilecore.admin.data

class ApplicationsAPI: BaseRTStatisticsAPI() {

    /**
     * Order matters: the base class takes the first surviving entry, ACCESS here, as its initial
     * reportType. The two namespace entries are flagged forGlobalODAdminOnly, so the base class
     * drops them unless globalODAdmin is true.
     */
    override fun initReportTypes(): List<ReportType> {
        return listOf(
                ReportType(
                        id = ACCESS,
                        name = "Total access count",
                        graphLabel = GRAPH_LABEL_COUNT),
                ReportType(
                        id = DURATION,
                        name = "Total usage duration",
                        graphLabel = GRAPH_LABEL_MINUTES),
                ReportType(
                        id = USERS,
                        name = "Total active users count",
                        graphLabel = GRAPH_LABEL_COUNT),
                ReportType(
                        id = TOP_N_APPS_BY_ACCESS,
                        name = "Most active applications by access count",
                        graphLabel = GRAPH_LABEL_COUNT,
                        showNumber = true,
                        numberLabel = nApplications),
                ReportType(
                        id = TOP_N_APPS_BY_DURATION,
                        name = "Most active applications by usage duration",
                        graphLabel = GRAPH_LABEL_MINUTES,
                        showNumber = true,
                        numberLabel = nApplications)
                ,
                ReportType(
                        id = TOP_N_USERS_BY_ACCESS,
                        name = "Most active users by access count",
                        graphLabel = GRAPH_LABEL_COUNT,
                        showNumber = true,
                        numberLabel = nUsers),
                ReportType(
                        id = TOP_N_USERS_BY_DURATION,
                        name = "Most active users by usage duration",
                        graphLabel = GRAPH_LABEL_MINUTES,
                        showNumber = true,
                        numberLabel = nUsers),
                ReportType(
                        id = TOP_N_NAMESPACES_BY_ACCESS,
                        name = "Most active namespaces by access count",
                        graphLabel = GRAPH_LABEL_COUNT,
                        showNumber = true,
                        numberLabel = nNamespaces,
                        forGlobalODAdminOnly = true),
                ReportType(
                        id = TOP_N_NAMESPACES_BY_DURATION,
                        name = "Most active namespaces by usage duration",
                        graphLabel = GRAPH_LABEL_MINUTES,
                        showNumber = true,
                        numberLabel = nNamespaces,
                        forGlobalODAdminOnly = true)
        )
    }

    /**
     * Dates, graphType and tsType come from params, while nNumber is read from this object's own
     * field; accessType and fetchSize are fixed. Example: request "header" with dates 100 and 200
     * starts "/commonsvc/statistics/app/header?startDate=100&endDate=200&accessType=0", and the
     * base class then appends the filter parameters.
     */
    override fun constructUrl(request: String, params: StatisticsParams): String =
            "/commonsvc/statistics/app/$request?startDate=${params.startDate}&endDate=${params.endDate}&accessType=0" +
                    "&graphType=${params.graphType}&nNumber=$nNumber&tsType=${params.tsType}&fetchSize=99999"
}
